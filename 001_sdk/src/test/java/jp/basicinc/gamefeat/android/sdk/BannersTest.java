/*
 * Tests the banner views and the wall button against the server, after activating with a saved
 * uuid. Each banner first shows a bundled placeholder and later the server's image; the tests tell
 * the two apart by bitmap width. The wall button takes its id and image from the server, and a
 * click opens GameFeatAppActivity with that id.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatBannerView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatRectBannerView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannersTest extends GFTestBase {
	private Activity host;
	private GameFeatAppController c;

	@Before
	public void activate() {
		prefs().edit().putString("uuid", "u1").commit();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		c = new GameFeatAppController();
		c.activateGF(host, true, true, true);
	}

	private static int width(ImageView v) {
		// Returns 0 while no drawable is set, so polling on the width never fails before an image
		// arrives.
		return v.getDrawable() == null ? 0 : ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void bannerShowsThePlaceholderThenTheServersBanner() {
		GameFeatBannerView b = new GameFeatBannerView(host);
		// The placeholder is already set when the constructor returns, so it is checked without
		// waiting.
		assertEquals(640, width(b));
		await("/api/v1/requestBanner?uuid=u1&site_id=1234");
		until(() -> width(b) == 320);
	}

	@Test
	public void rectangleBannerShowsThePlaceholderThenTheServersBanner() {
		GameFeatRectBannerView b = new GameFeatRectBannerView(host);
		assertEquals(600, width(b));
		await("/api/v1/requestRectBanner?uuid=u1&site_id=1234");
		until(() -> width(b) == 300);
	}

	@Test
	public void wallButtonTakesItsIdAndImageAndOpensTheWall() {
		GameFeatWallButtonView w = new GameFeatWallButtonView(host);
		// drawGFButton sends the tag top in its request; the answer gives button id 501, whose
		// image is then loaded.
		c.drawGFButton(w, "top");
		await("/api/v1/requestWallBtn.json?uuid=u1&site_id=1234&tag=top");
		await("/img/wallbtn501.png");
		until(() -> width(w.getImageView()) == 114);
		assertEquals("501", w.getBtnId());
		// Clicking the button image starts GameFeatAppActivity with the button id in the btnID
		// extra.
		w.getImageView().performClick();
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(GameFeatAppActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("501", i.getStringExtra("btnID"));
	}
}
