/*
 * Hosts the ad wall. It builds a fresh controller from the intent extras, shows a full-screen web
 * view and loads the wall URL for the button ID, but only when the controller reports a UUID.
 * Web-view events come back through a listener: page loads show and hide a progress dialog that
 * swallows Back and Search, and ordinary links open a child activity. Market and browser links
 * first turn the URL into ad info through the controller, which then launches the store or a
 * browser.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

public class GameFeatAppActivity extends GameFeatAppActivityBase {
	private GameFeatAppController appController;
	private GameFeatAppWebView mWebView = null;
	private String btnId;
	private GameFeatProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appController = getAppController(this);
		appController.setSendClickUrl("wall");

		Intent i = getIntent();
		// A missing extra becomes "" because setBtnId turns null into an empty string.
		setBtnId(i.getStringExtra(GameFeatAppController.WALL_BTN_ID_GET_KEY));

		progress = new GameFeatProgressDialog(this);

		// Returning true for Back and Search consumes them, so the dialog cannot be dismissed
		// while a page loads; any other key falls through to the default handling.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ( KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode ) {
					return true;
				}
				return false;
			}
		});

		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		container.setLayoutParams(containerParams);

		mWebView = new GameFeatAppWebView(this,
				new GameFeatAppWebViewListener() {
					// mUrl is empty only before any load, for example when onCreate skipped
					// drawAdList for lack of a UUID; in that case the wall URL is requested fresh
					// instead of retried.
					@Override
					public void onUpdate() {
						// 更新リクエスト
						if (mWebView.mUrl.length() > 0) {
							mWebView.retry();
						} else {
							mWebView.load(appController.getRequestAdsUrl(getBtnId()));
						}
					}

					@Override
					public void onBack() {
						// 戻るリクエスト
						finish();
					}

					@Override
					public void onStart(WebView view, String url, Bitmap favicon) {
						if (!progress.isShowing()) {
							progress.show();
						}
					}

					@Override
					public void onFinish(WebView view, String url) {
						if (progress.isShowing()) {
							progress.dismiss();
						}
					}

					@Override
					public void onError(WebView view, int errorCode,
							String description, String failingUrl) {
					}

					@Override
					public void onClick(WebView view, String url) {
						// Normal URLs open in a child activity that loads them itself; any other
						// URL is treated as an ad link, turned into ad info and handed to
						// startMarket.
						if (appController.isNormalUrl(url)) {
							Intent i = new Intent(GameFeatAppActivity.this,
									GameFeatAppChildActivity.class);
							i.putExtra("url", url);
							startActivity(i);
						} else {
							GameFeatAd adinfo = appController
									.addCpiFromUrl(url);
							appController.startMarket(GameFeatAppActivity.this,
									adinfo);
						}
					}

					@Override
					public void onMarket(String url) {
						GameFeatAd adinfo = appController
								.addCpiFromMarketUrl(url);
						appController.startBrowser(GameFeatAppActivity.this,
								adinfo, url);
					}

					@Override
					public void onBrowser(String url) {
						String dlUrl = appController.getOtherDlUrl(url);
						// An empty download URL turns the browser request into a no-op.
						if (dlUrl.length() > 0) {
							GameFeatAd adinfo = appController
									.addCpiFromMarketUrl(url);
							appController.startBrowser(GameFeatAppActivity.this,
									adinfo, dlUrl);
						}
					}
				});

		container.addView(mWebView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		setContentView(container, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// reSendCpi runs before the first wall load. Without a UUID nothing is loaded here, and
		// the wall can then load only through onUpdate.
		if (appController.isUuid()) {
		appController.log("UUID_INITIALIZED");

			appController.reSendCpi();
			drawAdList();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		
	}

	private void drawAdList() {
		mWebView.load(appController.getRequestAdsUrl(getBtnId()));
	}

	/**
	 * Never returns null, so the request URL is always built from a string.
	 */
	public String getBtnId() {
		return btnId == null ? "" : btnId;
	}

	public void setBtnId(String btnId) {
		this.btnId = btnId == null ? "" : btnId;
	}
}
