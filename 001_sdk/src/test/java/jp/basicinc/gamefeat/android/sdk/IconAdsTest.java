/*
 * Tests icon ads. Two GameFeatIconView instances are registered with addLoader on one activated
 * controller and filled by startIconAd, with the icon as child 0 and the name as child 1. The
 * tests cover text color and display, a click that saves an ad_icon_ cpi and opens the store,
 * hiding and showing, icon size taken from the view bounds, and the refresh interval. stopIconAd
 * runs after every test, so no refresh carries over into the next one.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconAdsTest extends GFTestBase {
	private Activity host;
	private GameFeatAppController c;
	private GameFeatIconView v1;
	private GameFeatIconView v2;

	@Before
	public void views() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		c = new GameFeatAppController();
		c.activateGF(host, true, true, true);
		v1 = new GameFeatIconView(host);
		v2 = new GameFeatIconView(host);
		v1.addLoader(c);
		v2.addLoader(c);
	}

	@After
	public void stop() {
		c.stopIconAd();
	}

	private static String name(GameFeatIconView v) {
		return ((TextView) v.getChildAt(1)).getText().toString();
	}

	@Test
	public void iconViewsShowTheIconAdsAndAClickSavesTheIconCpi() {
		// A color set before startIconAd is applied to the name text, as the assertion below
		// checks.
		c.setIconTextColor(Color.RED);
		c.startIconAd();
		until(() -> name(v1).equals("Ninja Run") && name(v2).equals("Block Town"));
		assertEquals(Color.RED, ((TextView) v1.getChildAt(1)).getCurrentTextColor());
		await("/api/v1/reportIconMediaImp.json?site_id=1234");
		await("/img/icon202.png");

		v1.performClick();
		assertTrue(prefs().getString("cpi", "").contains("\"ad_id\":\"ad_icon_201\""));
		assertEquals("market://details?id=com.example.ninjarun", shadowOf(host).getNextStartedActivity().getDataString());

		// invisibleIconAd sets every registered view to GONE, and visibleIconAd brings them back
		// to VISIBLE.
		c.invisibleIconAd();
		assertEquals(View.GONE, v2.getVisibility());
		c.visibleIconAd();
		assertEquals(View.VISIBLE, v2.getVisibility());
	}

	@Test
	public void iconTakesTheViewsWidthAndHeight() {
		// With bounds of 100 by 50 the icon comes out 80 by 40, which is 80 percent of each side.
		v1.layout(0, 0, 100, 50);
		c.startIconAd();
		until(() -> name(v1).equals("Ninja Run"));
		Bitmap icon = ((BitmapDrawable) ((ImageView) v1.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(List.of(80, 40), List.of(icon.getWidth(), icon.getHeight()));
	}

	@Test
	public void namesAreHiddenWhenTextDisplayIsOff() {
		// With text display off, both names stay empty even after the icons load; settle gives
		// late callbacks time to run before the check.
		c.setIconTextDisplay(false);
		c.startIconAd();
		await("/img/icon202.png");
		settle();
		assertEquals("", name(v1));
		assertEquals("", name(v2));
	}

	@Test
	public void iconsRefreshOnTheIntervalOfAtLeastTenSeconds() {
		// An interval of 1 second is raised to at least ten: the second requestAdsAll with the
		// icon ids must come more than 8 seconds after the first.
		c.setRefreshInterval(1);
		c.startIconAd();
		until(() -> name(v1).equals("Ninja Run"));
		await("&icon=201,202,203,204&");
		long start = System.currentTimeMillis();
		until(() -> received().stream().filter(r -> r.contains("requestAdsAll.json") && r.contains("&icon=201")).count() == 2);
		assertTrue(System.currentTimeMillis() - start > 8000);
	}
}
