/*
 * Robolectric tests of the SDK's full-screen activities: the ad wall GameFeatAppActivity, its
 * child page GameFeatAppChildActivity and GameFeatOverlayActivity. The helpers start a host
 * activity, capture the intent the controller launches, build the target activity from it and dig
 * out its WebView. Link handling is driven by calling the WebView client's
 * shouldOverrideUrlLoading directly. Each case then checks the intent started, the URL last
 * loaded, the stored cpi preference or whether the activity is finishing.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppChildActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatOverlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends GFTestBase {

	/**
	 * Assumes that content holds a ViewGroup whose first child is the WebView. If that layout
	 * changes, this cast fails.
	 */
	private static WebView webView(Activity a) {
		ViewGroup content = a.findViewById(android.R.id.content);
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Passes the URL to the installed WebViewClient as if a page link had been followed. The
	 * boolean result is ignored.
	 */
	private static void link(WebView w, String url) {
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Shows the wall for btnId from a plain host and checks that the launched intent targets
	 * GameFeatAppActivity. The activity is built from that same intent so that its extras reach
	 * it.
	 */
	private GameFeatAppActivity wall(String btnId) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new GameFeatAppController().show(host, btnId);
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(GameFeatAppActivity.class.getName(), i.getComponent().getClassName());
		return open(GameFeatAppActivity.class, i);
	}

	@Test
	public void wallLoadsTheButtonsAdsUrlAndRoutesItsLinks() {
		prefs().edit().putString("uuid", "u1").commit();
		GameFeatAppActivity a = wall("b9");
		WebView w = webView(a);
		// The query carries uuid u1 from the prefs and btn_id b9 from wall("b9").
		String adsUrl = server.baseUrl() + "/api/v1/requestAds/?uuid=u1&site_id=1234&site_ver=1.0.0&btn_id=b9&sdk_ver=3.3.0";
		assertEquals(adsUrl, shadowOf(w).getLastLoadedUrl());

		// A plain http link opens a GameFeatAppChildActivity with the URL in its url extra,
		// instead of loading it in the wall.
		link(w, "http://ads.example/detail?ad_id=5");
		Intent child = shadowOf(a).getNextStartedActivity();
		assertEquals(GameFeatAppChildActivity.class.getName(), child.getComponent().getClassName());
		assertEquals("http://ads.example/detail?ad_id=5", child.getStringExtra("url"));

		link(w, "gamefeat://?id=com.example.puzzlestar&ad_id=101&design_id=3&btn_id=7");
		assertTrue(prefs().getString("cpi", "").contains("com.example.puzzlestar"));
		assertEquals("market://details?id=com.example.puzzlestar", shadowOf(a).getNextStartedActivity().getDataString());
		await("/api/v1/reportClick/?pid=com.example.puzzlestar&uuid=u1&site_id=1234&ad_id=101&design_id=3&btn_id=7");

		link(w, "market://details?id=com.example.roadracer&ad_id=102");
		assertTrue(prefs().getString("cpi", "").contains("com.example.roadracer"));
		assertEquals("market://details?id=com.example.roadracer&ad_id=102", shadowOf(a).getNextStartedActivity().getDataString());

		link(w, "gfbrowser://?url=http%3A%2F%2Fapps.example%2Ffarm&id=com.example.farmdays&ad_id=103");
		assertEquals("http://apps.example/farm", shadowOf(a).getNextStartedActivity().getDataString());
		link(w, "gfbrowser://?id=com.example.farmdays&ad_id=103");
		assertNull(shadowOf(a).getNextStartedActivity());

		w.loadUrl("about:blank");
		link(w, "app://update");
		assertEquals(adsUrl, shadowOf(w).getLastLoadedUrl());
		assertFalse(a.isFinishing());
		link(w, "app://back");
		assertTrue(a.isFinishing());
	}

	@Test
	public void rankingWallUsesItsOwnUrlAndSiteId() {
		prefs().edit().putString("uuid", "u1").commit();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The RANKING type builds its URL from requestAdsRanking, with site_id 10 and an empty
		// btn_id.
		new GameFeatAppController().show(host, GFAdsType.RANKING);
		WebView w = webView(open(GameFeatAppActivity.class, shadowOf(host).getNextStartedActivity()));
		assertEquals(server.baseUrl() + "/api/v1/requestAdsRanking/?uuid=u1&site_id=10&site_ver=1.0.0&btn_id=&sdk_ver=3.3.0",
				shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void wallWithoutUuidLoadsNothing() {
		// With no uuid stored, the wall's WebView is given no URL at all.
		assertNull(shadowOf(webView(wall("b9"))).getLastLoadedUrl());
	}

	@Test
	public void errorPageIsShownOnALoadErrorAndLinksBackAndUpdate() throws Exception {
		prefs().edit().putString("uuid", "u1").commit();
		WebView w = webView(wall(""));
		// A load error makes the wall load the bundled error page. That page's links use the
		// gferror scheme for update and back.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", "http://x");
		assertEquals("file:///android_asset/gamefeat_error.html", shadowOf(w).getLastLoadedUrl());
		InputStream is = app.getAssets().open("gamefeat_error.html");
		String page = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("href=\"gferror://update\"") && page.contains("href=\"gferror://back\""));
	}

	@Test
	public void childPageLoadsItsUrlAndOpensLinksInAnotherChild() {
		prefs().edit().putString("uuid", "u1").commit();
		GameFeatAppChildActivity a = open(GameFeatAppChildActivity.class,
				new Intent(app, GameFeatAppChildActivity.class).putExtra("url", "http://ads.example/detail?ad_id=5"));
		WebView w = webView(a);
		assertEquals("http://ads.example/detail?ad_id=5", shadowOf(w).getLastLoadedUrl());
		link(w, "http://ads.example/more");
		assertEquals("http://ads.example/more", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void childPageWithoutUrlOrUuidCloses() throws Exception {
		prefs().edit().putString("uuid", "u1").commit();
		// An intent without the url extra makes the child activity finish at once.
		assertTrue(open(GameFeatAppChildActivity.class, new Intent(app, GameFeatAppChildActivity.class)).isFinishing());
		prefs().edit().remove("uuid").commit();
		// The static controller instance is cleared after the uuid is removed, so the second open
		// does not use a controller created earlier.
		setStatic(GameFeatAppController.class, "instance", null);
		assertTrue(open(GameFeatAppChildActivity.class,
				new Intent(app, GameFeatAppChildActivity.class).putExtra("url", "http://ads.example/")).isFinishing());
	}

	@Test
	public void overlayFillsTheTemplateForItsOrientationAndAnyLinkCloses() {
		// DISPLAY_LANDSCAPE selects the _l background and a 960 by 640 request. The template's
		// %load_img and %defalut_img markers must all be replaced.
		GameFeatOverlayActivity a = open(GameFeatOverlayActivity.class,
				new Intent(app, GameFeatOverlayActivity.class).putExtra(GameFeatOverlayActivity.DISPLAY_MODE, GameFeatOverlayActivity.DISPLAY_LANDSCAPE));
		WebView w = webView(a);
		String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("url(gamefeat_overlay_l.png)"));
		assertTrue(html, html.contains("src=\"" + server.baseUrl() + "/api/v1/requestOverlay?uuid="));
		assertTrue(html, html.contains("&w=960&h=640&time="));
		assertFalse(html.contains("%load_img") || html.contains("%defalut_img"));
		// A gfoverlay link finishes the overlay.
		link(w, "gfoverlay://click");
		assertTrue(a.isFinishing());

		// Without the display mode extra, the overlay uses the portrait form: the _p background
		// and 640 by 960.
		html = shadowOf(webView(open(GameFeatOverlayActivity.class, new Intent(app, GameFeatOverlayActivity.class))))
				.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("url(gamefeat_overlay_p.png)") && html.contains("&w=640&h=960&time="));
	}
}
