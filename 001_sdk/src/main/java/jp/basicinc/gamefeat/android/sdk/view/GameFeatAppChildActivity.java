/*
 * Shows one page, given by the "url" extra, in a full-screen web view, and reuses the shared
 * controller instance rather than building a new one. It closes itself at once when the URL is
 * missing or the controller has no UUID. Further normal links open another instance of this
 * activity, stacking pages, while ad links go to the market or a browser through the controller,
 * as on the wall.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

public class GameFeatAppChildActivity extends GameFeatAppActivityBase {
	private GameFeatAppController appController;
	private String mUrl;
	private GameFeatAppWebView mWebView = null;
	private GameFeatProgressDialog progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appController = getAppController(this);

		Intent i = getIntent();
		String url = i.getStringExtra("url");
		// Null and empty both collapse to "", so the single length check below covers both cases.
		if (url != null && url.length() > 0) {
			mUrl = url;
		} else {
			mUrl = "";
		}

		// The return is needed because finish() does not stop onCreate; without it drawAd would
		// still build the view and start loading.
		if (!appController.isUuid() || mUrl.length() == 0) {
				finish();
				return;
		}
		// The dialog must exist before drawAd, because the web view's start and finish callbacks
		// use progress directly.
		progress = new GameFeatProgressDialog(this);

		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ( KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode ) {
					return true;
				}
				return false;
			}
		});

		drawAd();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void drawAd() {
		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		container.setLayoutParams(containerParams);

		mWebView = new GameFeatAppWebView(this,
				new GameFeatAppWebViewListener() {
					// Retry needs no check here: mUrl was set by the load in drawAd before any
					// page could send an update request.
					@Override
					public void onUpdate() {
						// 更新リクエスト
						mWebView.retry();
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
						// Each normal link pushes another child activity, so onBack's finish
						// closes only the current page.
						if (appController.isNormalUrl(url)) {
							Intent i = new Intent(GameFeatAppChildActivity.this,
									GameFeatAppChildActivity.class);
							i.putExtra("url", url);
							startActivity(i);
						} else {
							GameFeatAd adinfo = appController
									.addCpiFromUrl(url);
							appController.startMarket(
									GameFeatAppChildActivity.this, adinfo);
						}
					}

					@Override
					public void onMarket(String url) {
						GameFeatAd adinfo = appController
								.addCpiFromMarketUrl(url);
						appController.startBrowser(
								GameFeatAppChildActivity.this, adinfo, url);
					}

					@Override
					public void onBrowser(String url) {
						String dlUrl = appController.getOtherDlUrl(url);
						if (dlUrl.length() > 0) {
							GameFeatAd adinfo = appController
									.addCpiFromMarketUrl(url);
							appController.startBrowser(
									GameFeatAppChildActivity.this, adinfo,
									dlUrl);
						}
					}
				});

		container.addView(mWebView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

		setContentView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// Loading comes last, so the progress callbacks can fire only once the dialog and the view
		// both exist.
		mWebView.load(mUrl);
	}

	/**
	 * Unlike the base method, this ignores the site ID and ad type extras: it returns the shared
	 * instance from getIncetance after reloading its stored site ID.
	 */
	@Override
	protected GameFeatAppController getAppController(Activity activity) {
		GameFeatAppController appController = GameFeatAppController
				.getIncetance(activity);

		appController.loadSiteId();
		return appController;
	}

}
