/*
 * Shows a single ad page, whose URL arrives in the url extra, in a full-screen GameFeatAppWebView
 * with the same progress dialog and link handling as the list activity. onCreate finishes at once
 * when the extra is missing or empty or the controller has no UUID. Otherwise drawAd builds the
 * layout and loads that URL. Ordinary links open further instances of this activity, while market
 * and download links record a CPI and leave through the controller.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

public class GameFeatAppChildActivity extends GameFeatAppActivityBase {

	private GameFeatAppWebView mWebView = null;
	private String mUrl;
	private GameFeatAppController appController;
	private GameFeatProgressDialog progress = null;
    
	/*
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// コントローラ生成
		appController = getAppController(this);
		
		// URL取得
		Intent i = getIntent();
		String url = i.getStringExtra("url");
		
		// Null and empty extras both become an empty string, so the single length check below
		// covers both.
		if (url!=null && url.length()>0) {
			mUrl = url;
		} else {
			mUrl = "";
		}
		//UUID未登録またはURLが空の場合はFinish
		if (!appController.isUuid() || mUrl.length() == 0 ) {
			finish();
			return;
		}
		
		//ProgressDialog生成
		progress = new GameFeatProgressDialog(this);
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (KeyEvent.KEYCODE_SEARCH == keyCode  || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}
				return false;
			}
		});

		// 画面描画
		drawAd();
	}
	
	/*
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/********************************************************************
	 * 画面描画
	 ********************************************************************/
	public void drawAd() {
		
		// レイアウトの生成
		RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// WebViewの生成
		mWebView = new GameFeatAppWebView(this, new GameFeatAppWebViewListener() {
			
			/*** 親をリロード */
			public void onUpdate() {
				// This only ever retries, because mUrl is never empty once drawAd runs;
				// GameFeatAppActivity may instead fall back to the list URL.
				mWebView.retry();
			}
			
			/*** 戻るキーを押下 */
			public void onBack() {
				finish();
			}

			/*** WebViewの読込開始時 */
			public void onStart(WebView view, String url, Bitmap favicon) {
                if(!progress.isShowing()) progress.show();
			}
			
			/*** WebViewの読込終了時 */
			public void onFinish(WebView view, String url) {
				if(progress.isShowing())  progress.dismiss();
			}

			/*** エラーが発生した時 */
			public void onError(WebView view, int errorCode, String description, String failingUrl) {
			}
			
			/*** ツール間のリンクをクリック */
			public void onClick(WebView view, String url) {
				if (appController.isNormalUrl(url)) {
					// Each ordinary link stacks another instance of this activity, and the back
					// callback finishes only the top one.
					Intent i = new Intent(GameFeatAppChildActivity.this, GameFeatAppChildActivity.class);
					i.putExtra("url", url);
					startActivity(i);
				} else {
					GameFeatAd adinfo = appController.addCpiFromUrl(url);
					appController.startMarket(GameFeatAppChildActivity.this, adinfo);
				}
			}

			/*** MarketへのリンクをClick */
			public void onMarket(String url) {
				GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
				appController.startBrowser(GameFeatAppChildActivity.this, adinfo, url);
			}

			/*** BrowserへのリンクをClick */
			public void onBrowser(String url) {
				String dlUrl = appController.getOtherDlUrl(url);
				// An empty download URL means the click is ignored. The CPI uses the clicked url,
				// while the browser opens dlUrl.
				if (dlUrl.length()>0) {
					GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
					appController.startBrowser(GameFeatAppChildActivity.this, adinfo, dlUrl);
				}
			}
		});
		container.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        setContentView(container, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        // 広告ページを読込
        mWebView.load(mUrl);
	}
	
	/***
	 * getAppController
	 */
	@Override
	protected GameFeatAppController getAppController(Activity activity) {
		// Obtains the controller through getIncetance with this activity as context; onCreate
		// needs it before the UUID check.
		return GameFeatAppController.getIncetance(activity);
	}
}
