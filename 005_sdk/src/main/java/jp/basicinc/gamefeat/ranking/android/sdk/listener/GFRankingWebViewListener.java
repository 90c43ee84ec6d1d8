package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppWebViewListener;

/**
 * ランキング画面のWebViewの操作を通知するリスナー
 */
public interface GFRankingWebViewListener extends GameFeatAppWebViewListener {
}
