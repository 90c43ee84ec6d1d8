/*
 * Callbacks from the app web view: page start, finish and error pass the WebView through, while
 * link, store and browser requests carry only the URL to act on.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.EventListener;

/**
 * <pre>
 * GameFeatAppWebViewの操作を通知するリスナー
 * </pre>
 */
public interface GameFeatAppWebViewListener extends EventListener {
	// 更新リクエスト
	public void onUpdate();

	// 戻るリクエスト
	public void onBack();

	public void onStart(WebView view, String url, Bitmap favicon);

	public void onFinish(WebView view, String url);

	/**
	 * Same arguments as the WebViewClient error callback: error code, description and the URL that
	 * failed.
	 */
	public void onError(WebView view, int errorCode, String description, String failingUrl);

	// 指定なしのリンク
	public void onClick(WebView view, String url);

	// マーケットリクエスト
	public void onMarket(String url);

	// ブラウザリクエスト
	public void onBrowser(String url);
}
