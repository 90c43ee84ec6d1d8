/*
 * Robolectric tests of GameFeatAppController.activateGF against the server that GFTestBase shares
 * across tests. They check three things. A fresh install saves a 32-character uuid and reports it.
 * A saved uuid skips that report and asks for all ads instead. Custom ads read from saved
 * preferences open the store, save a cpi entry and report the click. Each test starts the
 * controller and then waits with await or until, which idle the main looper so callbacks posted
 * there can run.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest extends GFTestBase {

	@Test
	public void freshInstallSavesAndReportsANewUuid() {
		// The three flags appear in the report as useCustom, useIcon and usePopup, here 1, 1 and
		// 1; in knownUuidAsksForAllAdsInstead, false, true, false gives 0, 1 and 0.
		new GameFeatAppController().activateGF(app, true, true, true);
		String report = await("/api/v1/reportUUID.json");
		// The saved uuid is read after the report has arrived, so the report line can be checked
		// against it.
		String uuid = prefs().getString("uuid", "");
		assertEquals(32, uuid.length());
		assertTrue(report, report.contains("uuid=" + uuid + "&site_id=1234&useCustom=1&useIcon=1&usePopup=1&site_ver=1.0.0"));
		assertTrue(prefs().getString("useragent", "").startsWith("Andorid; GameFeatSDK; "));
		// Popup data arrives after the report, so the test polls for the saved json_popups key
		// instead of checking at once.
		until(() -> prefs().contains("json_popups"));
		assertTrue(prefs().getString("json_imp", "").contains("imp_popup"));
	}

	@Test
	public void activatesInAnAppThatTargetsNewerAndroid() {
		app.getApplicationInfo().targetSdkVersion = 24;
		new GameFeatAppController().activateGF(app, true, true, true);
		await("/api/v1/reportUUID.json");
		until(() -> prefs().contains("json_popups"));
	}

	@Test
	public void knownUuidAsksForAllAdsInstead() {
		// With a uuid already saved, activation goes straight to requestAdsAll; the last assertion
		// checks that no reportUUID request was sent.
		prefs().edit().putString("uuid", "u1").commit();
		new GameFeatAppController().activateGF(app, false, true, false);
		assertTrue(await("/api/v1/requestAdsAll.json").contains("?uuid=u1&site_id=1234&useCustom=0&useIcon=1&usePopup=0&popup="));
		until(() -> prefs().contains("json_icons"));
		assertTrue(received().stream().noneMatch(r -> r.contains("reportUUID")));
	}

	/**
	 * Activates with all three ad kinds and blocks until json_customs is saved, so getCustomAds
	 * has data to read.
	 */
	private GameFeatAppController activated(Activity host) {
		GameFeatAppController c = new GameFeatAppController();
		c.activateGF(host, true, true, true);
		until(() -> prefs().contains("json_customs"));
		return c;
	}

	@Test
	public void customAdsComeFromTheSavedDataAndTheirClicksAreReported() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GameFeatAppController c = activated(host);
		String uuid = prefs().getString("uuid", "");
		ArrayList<HashMap<String, String>> ads = c.getCustomAds();
		assertEquals(1, ads.size());
		HashMap<String, String> ad = ads.get(0);
		assertEquals("Card Hero", ad.get("appTitle"));
		assertEquals("1", ad.get("hasReview"));
		// The review URL is built from the server base, the saved uuid, site_id 1234 and ad_id
		// 401.
		assertEquals(server.baseUrl() + "/api/v1/requestAdDetail/?uuid=" + uuid + "&site_id=1234&ad_id=401", ad.get("urlReview"));
		assertTrue(await("/api/v1/requestAdsAll.json").contains("&custom=401&"));

		// A store click must do three things: start the market intent with ad_id appended, save a
		// cpi entry for the package, and report the click with the same uuid and ad id.
		c.onAdStoreClick(ad);
		assertEquals("market://details?id=com.example.cardhero&ad_id=401", shadowOf(host).getNextStartedActivity().getDataString());
		assertTrue(prefs().getString("cpi", "").contains("com.example.cardhero"));
		await("/api/v1/reportClick/?pid=com.example.cardhero&uuid=" + uuid + "&site_id=1234&ad_id=401");

		c.onAdReviewClick(ad);
		assertEquals(ad.get("urlReview"), shadowOf(host).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void storeUrlOfACustomAdTakesTheUrlAdPath() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GameFeatAppController c = activated(host);
		// openStoreUrl returns true for a package that matches a saved custom ad. It then saves a
		// cpi whose ad_id has the ad_url_ prefix, sends reportUrlClick and opens the URL with
		// ad_id appended.
		assertTrue(c.openStoreUrl("market://details?id=com.example.cardhero"));
		assertTrue(prefs().getString("cpi", "").contains("\"ad_id\":\"ad_url_401\""));
		await("/api/v1/reportUrlClick/?pid=com.example.cardhero");
		assertEquals("market://details?id=com.example.cardhero&ad_id=401", shadowOf(host).getNextStartedActivity().getDataString());

		// A market URL for an unknown package returns false but is still opened unchanged; a plain
		// http URL returns false and starts nothing.
		assertFalse(c.openStoreUrl("market://details?id=com.example.other"));
		assertEquals("market://details?id=com.example.other", shadowOf(host).getNextStartedActivity().getDataString());
		assertFalse(c.openStoreUrl("http://apps.example/other"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
