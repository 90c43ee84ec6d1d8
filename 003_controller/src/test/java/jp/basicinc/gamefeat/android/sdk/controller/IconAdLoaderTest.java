/*
 * Robolectric tests of whether GameFeatIconAdLoader reuses the stored icon list or fetches a new
 * one. Setup stores a uuid, activates the controller, waits for json_icons, clears the loader
 * singleton and registers two icon views. Each test then calls loadAd and checks the names shown
 * in the views' second child and the requests sent to the server.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.Calendar;

import jp.basicinc.gamefeat.android.sdk.GFTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconAdLoaderTest extends GFTestBase {
	private Activity host;
	private GameFeatAppController controller;
	private GameFeatIconAdLoader loader;
	private GameFeatIconView v1;
	private GameFeatIconView v2;

	@Before
	public void views() throws Exception {
		prefs().edit().putString("uuid", "u1").commit();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		controller = new GameFeatAppController();
		controller.activateGF(host, true, true, false);
		until(() -> prefs().contains("json_icons"));
		// Clearing the static instance makes getInstance create a new loader for this test.
		setStatic(GameFeatIconAdLoader.class, "instance", null);
		loader = GameFeatIconAdLoader.getInstance(host);
		v1 = new GameFeatIconView(host);
		v2 = new GameFeatIconView(host);
		for (GameFeatIconView v : new GameFeatIconView[] { v1, v2 }) {
			v.addLoader(controller);
			loader.setIconView(v);
		}
	}

	@After
	public void stop() {
		loader.stopAd();
	}

	private boolean showsNames() {
		return ((TextView) v1.getChildAt(1)).getText().toString().equals("Ninja Run")
				&& ((TextView) v2.getChildAt(1)).getText().toString().equals("Block Town");
	}

	@Test
	public void aFreshListIsRedrawnWithoutARequest() {
		loader.loadAd(host);
		until(this::showsNames);
		settle();
		// The list fetched during setup is still fresh, so loadAd draws it without sending an icon
		// request or an app-list request.
		assertTrue(received().stream().noneMatch(r -> r.contains("requestIconAds") || r.contains("requestAppList")));
	}

	@Test
	public void anOlderListIsFetchedAfterTheInstalledAppsReport() {
		Calendar old = Calendar.getInstance();
		// Moving the receive time 60 seconds back makes the stored list old enough to be fetched
		// again, after the installed apps are reported first. count=2 matches the two views
		// registered in setup.
		old.add(Calendar.SECOND, -60);
		controller.setRecireciveAdsIconCal(old);
		loader.loadAd(host);
		await("GET /api/v1/requestAppList.json?uuid=u1&site_id=1234");
		await("POST /api/v1/reportInstallApps");
		await("GET /api/v1/requestIconAds.json?uuid=u1&site_id=1234&count=2&time=");
		until(this::showsNames);
		// A successful fetch moves the stored receive time forward.
		assertTrue(controller.getRecireciveAdsIconCal().after(old));
	}
}
