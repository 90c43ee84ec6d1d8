/*
 * Shows the ad list in a full-screen GameFeatAppWebView, with a progress dialog that appears while
 * pages load. onCreate builds the dialog and the view. Only when the controller has a UUID does it
 * then call reSendCpi and load the list URL from getRequestAdsUrl. WebView link callbacks go
 * through the controller: ordinary URLs open GameFeatAppChildActivity, while other links record a
 * CPI and hand off to startMarket or startBrowser.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAd;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;

public class GameFeatAppActivity extends GameFeatAppActivityBase {

	private GameFeatAppWebView mWebView = null;
	private GameFeatAppController appController;
	private GameFeatProgressDialog progress = null;
	
	// メニュー
	private final static int MENU_ID_MENU1 = Menu.FIRST + 1;

	/*
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// コントローラ生成
		appController = getAppController(this);
		
		//ProgressDialog生成
		progress = new GameFeatProgressDialog(this);
		// Consuming the back and search keys stops the user from dismissing the dialog while a
		// page loads; it closes only through the WebView's finish callback.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (KeyEvent.KEYCODE_SEARCH == keyCode  || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}
				return false;
			}
		});
        
		// レイアウトの生成
		RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// WebViewの生成
		mWebView = new GameFeatAppWebView(this, new GameFeatAppWebViewListener() {
			
			/*** 親をリロード */
			public void onUpdate() {
				// A non-empty URL on the WebView means a page was already requested, so it is
				// retried. Otherwise the list URL is loaded, which also covers the case where
				// onCreate skipped loading for lack of a UUID.
				if (mWebView.mUrl.length()>0) {
					mWebView.retry();
				} else {
					mWebView.load(appController.getRequestAdsUrl());
				}
			}
			
			/*** 戻るキーを押下 */
			public void onBack() {
				finish();
			}

			/*** WebViewの読込開始時 */
			public void onStart(WebView view, String url, Bitmap favicon) {
                // The isShowing guards keep repeated start or finish callbacks from showing or
                // dismissing the dialog twice.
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
				// Ordinary URLs open in a child page; any other URL is recorded as a CPI, and the
				// market is opened with the GameFeatAd that call returns.
				if (appController.isNormalUrl(url)) {
					Intent i = new Intent(GameFeatAppActivity.this, GameFeatAppChildActivity.class);
					i.putExtra("url", url);
					startActivity(i);
				} else {
					GameFeatAd adinfo = appController.addCpiFromUrl(url);
					appController.startMarket(GameFeatAppActivity.this, adinfo);
				}
			}

			/*** MarketへのリンクをClick */
			public void onMarket(String url) {
				GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
				appController.startBrowser(GameFeatAppActivity.this, adinfo, url);
			}

			/*** BrowserへのリンクをClick */
			public void onBrowser(String url) {
				String dlUrl = appController.getOtherDlUrl(url);
				// An empty result from getOtherDlUrl means there is no download target, and the
				// click is ignored. The CPI is recorded from the clicked url, while the browser
				// opens dlUrl.
				if (dlUrl.length()>0) {
					GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
					appController.startBrowser(GameFeatAppActivity.this, adinfo, dlUrl);
				}
			}
		});
		container.addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setContentView(container, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        // Without a UUID neither the CPI resend nor the list load happens here, leaving the
        // WebView empty until onUpdate loads it.
        if (appController.isUuid()) {
			appController.log("UUID_INITIALIZED");
			//cpiの遅延送信
			appController.reSendCpi();
	        // 広告一覧を描画
			drawAdList();
        }
	}
	
	/*
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
    /********************************************************
     * 広告一覧を描画する
     *******************************************************/
	private void drawAdList() {
        mWebView.load(appController.getRequestAdsUrl());
	}
	
}
