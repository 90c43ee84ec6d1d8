/*
 * Full-screen activity that shows an overlay ad inside a WebView. onCreate reads an HTML template
 * from assets and replaces its placeholders with a bundled default image name and a
 * controller-supplied image URL sized for the requested orientation. It then loads the page with
 * the asset folder as base URL. Any navigation the page attempts closes the activity. resize keeps
 * the WebView centred at a fixed 3:2 or 2:3 aspect ratio and is run again on resume and on
 * configuration changes.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

/**
 * オーバーレイ広告を表示
 */
public class GameFeatOverlayActivity extends GameFeatAppActivityBase {
	GameFeatAppController appController;
	/**
	 * Intent extra key whose value is DISPLAY_PORTRAIT or DISPLAY_LANDSCAPE; a missing extra means
	 * portrait.
	 */
	public static String DISPLAY_MODE = "display_mode";
	public static int DISPLAY_PORTRAIT = 0;
	public static int DISPLAY_LANDSCAPE = 1;
	private int displayMode;
	private WebView mWv;
	private static String mUserAgent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appController = getAppController(this);
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 横画面表示か？
    	Intent intent = getIntent();
        displayMode = intent.getIntExtra(DISPLAY_MODE, DISPLAY_PORTRAIT);
		// ローカルファイルからhtmlを読み込む
 		String baseHtml = "";
		// Lines are joined without newlines; if reading fails, baseHtml stays empty and the
		// WebView shows an empty page.
		try {
			InputStream is = getResources().getAssets().open("gamefeat_overlay.html");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			baseHtml = sb.toString();
			is.close();
		} catch (Exception e) { }

		RelativeLayout baseView = new RelativeLayout(this);
		mWv = new WebView(this);
		WebViewClient client = new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			public void onPageFinished(WebView view, String url) {
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
			// Every navigation is intercepted; the click and close branches are empty, so any URL
			// finishes the activity, and returning true stops the WebView from loading it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.indexOf("click") >= 0) {
					// クリック
				} else if (url.indexOf("close") >= 0) {
					// 閉じる
				}
				finish();
				return true;
			}

			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			}
		};

		WebChromeClient chrome = new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress){
			}
		};
		mWv.getSettings().setUserAgentString(mUserAgent);
		mWv.setWebViewClient(client);
		mWv.setWebChromeClient(chrome);
		mWv.setVerticalScrollbarOverlay(true);
		mWv.setHorizontalScrollbarOverlay(true);
		mWv.setVerticalScrollBarEnabled(false);
		mWv.setHorizontalScrollBarEnabled(false);
		mWv.getSettings().setSupportZoom(false);
		mWv.getSettings().setJavaScriptEnabled(true);
		mWv.getSettings().setLoadWithOverviewMode(true);
		mWv.setOnTouchListener(new View.OnTouchListener() {
			/**
			 * ドラッグ操作を無効にする
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only move events are consumed, which blocks dragging while taps still reach the
				// page.
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (displayMode == DISPLAY_LANDSCAPE) {
			// replaceAll takes a regular expression, so a placeholder containing regex
			// metacharacters would need escaping; landscape asks for a 960x640 image and portrait
			// for 640x960.
			baseHtml = baseHtml.replaceAll("%defalut_img", "gamefeat_overlay_l.png");
			baseHtml = baseHtml.replaceAll("%load_img", appController.getOverlayUrl(960, 640));
		} else {
			baseHtml = baseHtml.replaceAll("%defalut_img", "gamefeat_overlay_p.png");
			baseHtml = baseHtml.replaceAll("%load_img", appController.getOverlayUrl(640, 960));
		}
		// The asset base URL lets a bare name such as gamefeat_overlay_l.png resolve to a file in
		// the assets folder.
		mWv.loadDataWithBaseURL("file:///android_asset/", baseHtml, "text/html", "utf-8", null);
		baseView.addView(mWv);
		// resize relies on mWv already being created, so it must run after the WebView is set up.
		resize();
		// The content view is set after requestWindowFeature, as Android requires for hiding the
		// title bar.
		setContentView(baseView);

		// 全画面化
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		// Widens the window to the whole screen so the centred WebView can be sized against the
		// full display.
		winParams.width = WindowManager.LayoutParams.FILL_PARENT;
		winParams.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(winParams);
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
    }

    // Activity再開時に呼び出し
	@Override
	protected void onResume() {
		super.onResume();
		resize();
	}
	// 他のActivityが最前面に来たときや、スリープ状態になった時に呼び出し
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	// (破棄)
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When the activity handles a configuration change itself, the WebView is re-fitted to the
		// new display size.
		resize();
    }

	private void resize() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		float scale = getResources().getDisplayMetrics().density;

		// A 25dp margin is kept on each side of the limiting dimension; at density 2 this is 50px,
		// so 100px is subtracted in total.
		int sbHeight = (int)Math.ceil(25 * scale);
		Display disp = wm.getDefaultDisplay();
		int dispWidth = disp.getWidth();
		int dispHeight = disp.getHeight();
		int w, h;

		// The dimension that fits the screen bounds the other; landscape mode on a 1280x720
		// display at density 2 gives h=720-100=620 and w=620*960/640=930.
		if (displayMode == DISPLAY_LANDSCAPE){
			if (dispWidth > dispHeight) {
				h = dispHeight - sbHeight * 2;
				w = h * 960 / 640;
			} else {
				w = dispWidth - sbHeight * 2;
				h = w * 640 / 960;
			}
		} else {
			if (dispWidth > dispHeight) {
				h = dispHeight - sbHeight * 2;
				w = h * 640 / 960;
			} else {
				// Portrait mode on a 720x1280 display at density 2 gives w=720-100=620 and
				// h=620*960/640=930.
				w = dispWidth - sbHeight * 2;
				h = w * 960 / 640;
			}
		}

		RelativeLayout.LayoutParams rel_lp;
		rel_lp = new RelativeLayout.LayoutParams(w, h);
		// Centring leaves the margins equal on both sides of the limiting dimension.
		rel_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mWv.setLayoutParams(rel_lp);
	}

}
