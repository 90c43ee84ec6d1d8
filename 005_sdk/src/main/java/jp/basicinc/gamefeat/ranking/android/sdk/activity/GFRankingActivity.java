/*
 * Hosts a full-screen web view that shows the ranking page for the game id passed in the launching
 * intent. On creation it asks the shared ranking controller for its cached uuid: if one exists the
 * ranking URL is loaded at once, otherwise a uuid is registered over the network and the page
 * loads only on success. Web view load callbacks show and dismiss a spinner dialog. A JavaScript
 * bridge lets the page open an ad screen of the ranking type.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingControllerListener;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingWebViewListener;
import jp.basicinc.gamefeat.ranking.android.sdk.view.GFRankingWebView;

public class GFRankingActivity extends Activity {

	private GFRankingWebView mWebView = null;

	private ProgressDialog progress = null;

	/**
	 * Taken from the intent extra in onCreate and reused each time the ranking URL is rebuilt.
	 */
	private String mGameId = "";

	private static final String PROGRESS_MESSAGE = "Loading...";
	public static final String URL = "url";
	public static final String GAME_FEAT_SITE_ID = "10";

	private GFRankingController appController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Returns the process-wide controller and rebinds it to this activity's application
		// context.
		appController = GFRankingController.getIncetance(this);

		Intent intent = this.getIntent();
		mGameId = intent.getStringExtra(GFRankingController.INTENT_GAME_ID);

		progress = new ProgressDialog(this);

		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(PROGRESS_MESSAGE);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// consume search and back keys so they do not bubble
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				}
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}
				return false;
			}
		});

		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		relativeLayout.setLayoutParams(params);

		// The callbacks below drive the spinner and navigation, so the spinner shows during page
		// loads and hides when a load completes.
		mWebView = new GFRankingWebView(this, new GFRankingWebViewListener() {

			@Override
			public void onError(WebView view, int errorCode, String description, String failingUrl) {

			}

			@Override
			public void onFinish(WebView view, String url) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}

			@Override
			public void onStart(WebView view, String url, Bitmap favicon) {
				if (!progress.isShowing()) {
					progress.show();
				}
			}

			@Override
			public void onClick(WebView view, String url) {

			}

			public void onBack() {
				finish();
			}

			// Reloads the last URL if the web view has one; otherwise builds the ranking URL
			// again, as when the first load never ran because uuid registration failed.
			public void onUpdate(){
				if( mWebView.mUrl.length() > 0 )
					mWebView.retry();
				else
					mWebView.load(appController.getViewRankingUrl(mGameId));
			}

			@Override
			public void onMarket(String url) {

			}

			@Override
			public void onBrowser(String url) {

			}
		});

		// The page reaches this object as "gamefeat" and can call its show() method.
		JsObject jsObj = new JsObject(this);

		//JavaScriptのオブジェクトに登録
		mWebView.addJavascriptInterface(jsObj, "gamefeat");

		relativeLayout.addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		setContentView(relativeLayout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		// The ranking URL embeds the uuid, so without a cached one the load waits for registUuid's
		// success callback.
		if (appController.isUuid()) {
			mWebView.load(appController.getViewRankingUrl(mGameId));
		} else {
			registUuid();
		}
	}

	@Override
	public void onResume(){
		super.onResume();

	}

	/**
	 * The spinner shows when the request starts and stays up on success until the web view's
	 * onFinish hides it. On error it is dismissed here and the web view shows its error view
	 * instead.
	 */
	private void registUuid() {

		appController.registUuid(new GFRankingControllerListener() {

			@Override
			public void onSuccess() {
				mWebView.load(appController.getViewRankingUrl(mGameId));
			}

			@Override
			public void onStart() {
				if (!progress.isShowing()) {
					progress.show();
				}
			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError() {
				if (progress.isShowing()) {
					progress.dismiss();
				}
				mWebView.showError();
			}
		});
	}

	/**
	 * Exposes show() to page scripts. It uses the outer activity, not the stored context.
	 */
	public class JsObject {
		private Context context;

		public JsObject(Context c) {
			context = c;
		}

		/**
		 * Required for the method to be callable from JavaScript on API 17 and later.
		 */
		@JavascriptInterface
		public void show() {
			GameFeatAppController.getIncetance(GFRankingActivity.this).show(GFRankingActivity.this,GFAdsType.RANKING);
		}
	}


	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
}
