package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest extends GFTestBase {

	@Test
	public void freshInstallSavesAndReportsANewUuid() {
		new GameFeatAppController().activateGF(app, true, true, true);
		String report = await("/api/v1/reportUUID.json");
		String uuid = prefs().getString("uuid", "");
		assertEquals(32, uuid.length());
		assertTrue(report, report.contains("uuid=" + uuid + "&site_id=1234&useCustom=1&useIcon=1&usePopup=1&site_ver=1.0.0"));
		assertTrue(prefs().getString("useragent", "").startsWith("Andorid; GameFeatSDK; "));
		until(() -> prefs().contains("json_popups"));
	}
}
