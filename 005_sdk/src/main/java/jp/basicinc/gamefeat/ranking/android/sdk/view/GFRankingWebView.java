/*
 * The WebView for the ranking screen. It differs from GameFeatAppWebView only in requiring a
 * ranking listener at construction.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.view;

import android.content.Context;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppWebView;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingWebViewListener;

/**
 * ランキング画面のWebView
 */
public class GFRankingWebView extends GameFeatAppWebView {

	public GFRankingWebView(Context context, GFRankingWebViewListener listener) {
		super(context, listener);
	}
}
