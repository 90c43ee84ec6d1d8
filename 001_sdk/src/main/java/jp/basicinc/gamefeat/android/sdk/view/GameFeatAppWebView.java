/*
 * Wraps a WebView that remembers the last requested URL and intercepts every link the page tries
 * to follow. Each link is sorted by substring into an update, back, market, browser or plain-click
 * callback on the listener. When loading fails, a bundled error page is shown instead.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GameFeatAppWebView extends WebView {
	/**
	 * Holds the last URL given to load, never the error page, so retry goes back to the content
	 * that failed.
	 */
	public String mUrl = "";
	private boolean isError = false;
	private String ERROR_URL = "file:///android_asset/gamefeat_error.html";
	private static String mUserAgent;

	public GameFeatAppWebView(Context context,
			final GameFeatAppWebViewListener listener) {
		super(context);

		WebViewClient client = new WebViewClient() {
			private Message mdontResend;

			public void onPageFinished(WebView view, String url) {
				listener.onFinish(view, url);

			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// While the error page is showing, its start is not reported, so the progress
				// dialog stays hidden; page finish is still reported.
				if (!isError) {
					listener.onStart(view, url, favicon);
				}

			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isError = false;

				// The checks run in order and use indexOf, so a URL containing both "update" and
				// "market" is handled as an update.
				if (url.indexOf("update") >= 0) {
					// 更新リクエスト
					listener.onUpdate();
				} else if (url.indexOf("back") >= 0) {
					// 戻るリクエスト
					listener.onBack();
				} else if (url.indexOf("market") >= 0) {
					// マーケットリクエスト
					listener.onMarket(url);
				} else if (url.indexOf("gfbrowser") >= 0) {
					// ブラウザリクエスト
					listener.onBrowser(url);
				} else {
					// 指定なし
					listener.onClick(view, url);
				}

				// Returning true means the web view never navigates by itself, so every
				// destination, plain clicks included, is left to the listener.
				return true;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// showError sets isError before loading the error page, which is what suppresses
				// that page's onPageStarted report.
				showError();
				listener.onError(view, errorCode, description, failingUrl);
			}

			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			}
			
			public void onFormResubmission(WebView view,
	                Message dontResend, Message resend) {
	            if (mdontResend != null) {
	                // a stored message is pending; send it instead
	                mdontResend.sendToTarget();
	            } else {
	                mdontResend = dontResend;
		            if (resend != null) {
	                    resend.sendToTarget();
	                    mdontResend = null;
	                }
	            }
	        }

		};
		getSettings().setUserAgentString(mUserAgent);
		setWebViewClient(client);
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollbarOverlay(true);
	}

	/**
	 * WebViewにコンテントを読み込みます
	 *
	 * @param url
	 */
	public void load(String url) {
		mUrl = url;
		loadUrl(mUrl);
	}

	/**
	 * 直前のコンテントを読み込み直します
	 */
	public void retry() {
		isError = false;
		this.load(mUrl);
	}

	public void showError() {
		isError = true;
		loadUrl(ERROR_URL);
	}

}
