/*
 * Tests the ads-list path of GameFeatAppController with the saved uuid u1. initAds or updateAds
 * fetch the list, and GameFeatAsyncAdsTaskCheckTask waits for it and reports to a listener.
 * GameFeatAsyncSendImpTask counts impressions, and requestAds or requestPopupAds fetch the list of
 * installed apps. Both anonymous listeners append to the one events list, so each test asserts the
 * exact order of callbacks.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppControllerListener;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestListener;
import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;
import jp.basicinc.gamefeat.android.sdk.task.GameFeatAsyncAdsTaskCheckTask;
import jp.basicinc.gamefeat.android.sdk.task.GameFeatAsyncSendImpTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsListTest extends GFTestBase {
	private GameFeatAppController c;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void activate() {
		prefs().edit().putString("uuid", "u1").commit();
		c = new GameFeatAppController();
		c.activateGF(app, true, true, true);
		// Waiting for json_icons lets the test begin only after activation has saved its icon
		// data.
		until(() -> prefs().contains("json_icons"));
	}

	private GameFeatAsyncAdsTaskCheckTask check() {
		return new GameFeatAsyncAdsTaskCheckTask(new GameFeatAsyncRequestListener() {
			public void onStart() { events.add("start"); }
			public void onSuccess(String response) { events.add("success"); }
			public void onError() { events.add("error"); }
			public void onFinish() { events.add("finish"); }
		});
	}

	private final GameFeatAppControllerListener listener = new GameFeatAppControllerListener() {
		public void onStart() { events.add("start"); }
		public void onSuccess() { events.add("success"); }
		public void onError() { events.add("error"); }
		public void onFinish() { events.add("finish"); }
	};

	@Test
	public void adListIsFetchedWithDetailUrlsAndIconsAndTheCheckTaskWaitsForIt() {
		// Before initAds the list is null, not empty.
		assertNull(c.getAdsList());
		c.initAds();
		check().execute(c);
		until(() -> events.contains("finish"));
		assertEquals(List.of("start", "success", "finish"), events);
		// The list request carries an empty btn_id and sdk_ver 3.3.0 next to the site version.
		assertTrue(received().contains("GET /api/v1/requestAds?uuid=u1&site_id=1234&type=json&site_ver=1.0.0&btn_id=&sdk_ver=3.3.0"));
		List<AdsDto> ads = c.getAdsList();
		assertEquals(3, ads.size());
		assertEquals("101", ads.get(0).getAdId());
		// Icon URLs come back absolute, prefixed with the server's base URL, and each icon is then
		// fetched, as the wait for ad103 shows.
		assertEquals(server.baseUrl() + "/img/ad103.png", ads.get(2).getAppIconUrl());
		await("/img/ad103.png");
	}

	@Test
	public void checkTaskReportsAnErrorAfterItsTimeOut() {
		// With requestAds failing, the check task reports error after its time-out and the list
		// stays null.
		server.fail("/api/v1/requestAds");
		c.updateAds();
		check().execute(c);
		until(() -> events.contains("finish"));
		assertEquals(List.of("start", "error", "finish"), events);
		assertNull(c.getAdsList());
	}

	@Test
	public void impressionsAreCountedForTheListedAdsOnly() {
		c.initAds();
		until(() -> c.getAdsList() != null);
		// The empty list sends no impression; the count below allows exactly one countUpAds call,
		// with the ids 101,102,103 joined by commas.
		new GameFeatAsyncSendImpTask().execute(new ArrayList<AdsDto>());
		new GameFeatAsyncSendImpTask().execute(c.getAdsList());
		await("GET /api/v1/countUpAds/101,102,103");
		assertEquals(1, received().stream().filter(r -> r.contains("countUpAds")).count());
	}

	@Test
	public void installedAppsOfTheListAreReportedBeforeSuccess() {
		// The expected events hold start twice before success, and the installed-apps POST lists
		// the test app's own package.
		c.requestAds(listener);
		await("GET /api/v1/requestAppList.json?uuid=u1&site_id=1234");
		String post = await("POST /api/v1/reportInstallApps");
		assertTrue(post, post.contains("\"packages\":[\"jp.basicinc.gamefeat.test\"]"));
		until(() -> events.contains("finish"));
		assertEquals(List.of("start", "start", "success", "finish"), events);
	}

	@Test
	public void appListErrorReachesTheListener() {
		// When requestAppList fails, the error reaches the listener and no installed-apps report
		// is posted.
		server.fail("requestAppList");
		c.requestPopupAds(listener);
		until(() -> events.contains("finish"));
		assertEquals(List.of("start", "error", "finish"), events);
		assertTrue(received().stream().noneMatch(r -> r.contains("reportInstallApps")));
	}
}
