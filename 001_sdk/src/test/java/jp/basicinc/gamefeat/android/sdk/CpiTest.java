/*
 * Tests how GameFeatAppController keeps conversion records in the cpi preference, as a JSON object
 * keyed by package, and sends them. The saved ad_id prefix picks the report endpoint. A successful
 * send removes the entry, and a failed one keeps it with its cv_time for reSendCpi. An expired
 * entry is removed without any request.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpiTest extends GFTestBase {
	private GameFeatAppController c;

	@Before
	public void init() {
		prefs().edit().putString("uuid", "u1").commit();
		c = new GameFeatAppController();
		c.activateGF(app, true, true, true);
		until(() -> prefs().contains("json_icons"));
	}

	private JSONObject cpi() throws Exception {
		// A missing cpi preference reads as an empty JSON object.
		return new JSONObject(prefs().getString("cpi", "{}"));
	}

	@Test
	public void theSavedPrefixChoosesTheReportAndASentCpiIsForgotten() throws Exception {
		c.addCpi("p.icon", "11", GameFeatAppController.AD_TYPE_ICON);
		c.addCpi("p.popup", "12", GameFeatAppController.AD_TYPE_POPUP);
		// Both URL helpers take the package and ad id from the URL's id and ad_id parameters.
		c.addCpiFromUrlReplaceAd("market://details?id=p.url&ad_id=13");
		c.addCpiFromUrl("gamefeat://?id=p.wall&ad_id=14");
		for (String p : new String[] { "p.icon", "p.popup", "p.url", "p.wall" }) {
			c.sendCpi(p);
		}
		// Traced from the four records: icon goes to reportIconCv, popup to reportPopupCv, the
		// replace-ad URL to reportUrlCv and the plain URL to reportCv.
		await("/api/v1/reportIconCv/?pid=p.icon&uuid=u1&site_id=1234&ad_id=11&cv_time=");
		await("/api/v1/reportPopupCv/?pid=p.popup&uuid=u1&site_id=1234&ad_id=12&cv_time=");
		await("/api/v1/reportUrlCv/?pid=p.url&uuid=u1&site_id=1234&ad_id=13&cv_time=");
		await("/api/v1/reportCv/?pid=p.wall&uuid=u1&site_id=1234&ad_id=14&cv_time=");
		until(() -> prefs().getString("cpi", "").equals("{}"));
	}

	@Test
	public void aFailedReportIsKeptWithItsTimeAndSentAgain() throws Exception {
		c.addCpi("p.icon", "11", GameFeatAppController.AD_TYPE_ICON);
		server.fail("reportIconCv");
		c.sendCpi("p.icon");
		await("/reportIconCv/");
		// Waits until cv_time is no longer 0 but a number starting with 1, as a current
		// millisecond time does.
		until(() -> prefs().getString("cpi", "").contains("\"cv_time\":1"));
		long cvTime = cpi().getJSONObject("p.icon").getLong("cv_time");
		server.fail(null);
		c.reSendCpi();
		// The resend must carry the cv_time saved on the failed attempt, not a new one.
		until(() -> received().size() > 1 && received().get(received().size() - 1).endsWith("&cv_time=" + cvTime));
		until(() -> prefs().getString("cpi", "").equals("{}"));
	}

	@Test
	public void anExpiredCpiIsDroppedUnsent() throws Exception {
		// An expire time one millisecond in the past makes the record already expired when it is
		// sent.
		JSONObject old = new JSONObject().put("ad_id", "ad_icon_11").put("expire", System.currentTimeMillis() - 1).put("cv_time", 0);
		prefs().edit().putString("cpi", new JSONObject().put("p.icon", old).toString()).commit();
		c.sendCpi("p.icon");
		settle();
		assertEquals("{}", prefs().getString("cpi", ""));
		// No path containing Cv/ was requested, so the record was dropped without being sent.
		assertTrue(received().stream().noneMatch(r -> r.contains("Cv/")));
	}

	@Test
	public void onlyTheGivenPackagesCpiIsSent() throws Exception {
		c.addCpi("p.icon", "11", GameFeatAppController.AD_TYPE_ICON);
		c.addCpi("p.other", "12", GameFeatAppController.AD_TYPE_ICON);
		c.sendCpi("p.icon");
		await("pid=p.icon");
		until(() -> !prefs().getString("cpi", "").contains("p.icon"));
		// Sending one package leaves every other record saved and unsent.
		assertTrue(cpi().has("p.other"));
		assertFalse(received().stream().anyMatch(r -> r.contains("pid=p.other")));
	}
}
