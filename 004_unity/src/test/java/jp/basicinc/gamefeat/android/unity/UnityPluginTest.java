/*
 * Robolectric tests of GameFeatUnityPlugin's static bridge, acting as Unity would on a plain
 * Activity. Setup clears the plugin's static gfController and activates it again, and stop halts
 * icon ads after each test. Icon views are found by ids derived from their position, and wall
 * buttons by scanning the content view. Messages sent to Unity GameObjects are read back, in
 * order, from the log tag Unity as GameObject.method() strings.
 */
package jp.basicinc.gamefeat.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.basicinc.gamefeat.android.sdk.GFTestBase;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest extends GFTestBase {
	private static final int ICON_ID = 0x661AD306;
	private Activity unity;

	@Before
	public void activate() throws Exception {
		// Clearing gfController means each test activates starting from a null controller.
		setStatic(GameFeatUnityPlugin.class, "gfController", null);
		unity = Robolectric.buildActivity(Activity.class).setup().get();
		GameFeatUnityPlugin.activateGF(unity, true, true, true);
	}

	@After
	public void stop() {
		GameFeatUnityPlugin.gfController.stopIconAd();
	}

	/**
	 * Icon ids are ICON_ID + x*2 + y*3. So the icon at x=100, y=0 has id ICON_ID + 200, and the
	 * one at 0,0 has ICON_ID itself. The name is the text of the view's second child.
	 */
	private String name(int x, int y) {
		GameFeatIconView v = unity.findViewById(ICON_ID + x * 2 + y * 3);
		return ((TextView) v.getChildAt(1)).getText().toString();
	}

	private List<String> unityMessages() {
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void iconsArePlacedLoadedAndControlled() {
		GameFeatUnityPlugin.initIconAd(unity);
		// The arguments are width, height, x and y. The second icon sits 100 px to the right,
		// which the layout params read from the icon's parent confirm below.
		GameFeatUnityPlugin.setIconAd(unity, 100, 120, 0, 0);
		GameFeatUnityPlugin.setIconAd(unity, 100, 120, 100, 0);
		GameFeatUnityPlugin.loadIconAd(unity);
		until(() -> name(0, 0).equals("Ninja Run") && name(100, 0).equals("Block Town"));
		View icon = unity.findViewById(ICON_ID + 200);
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ((View) icon.getParent()).getLayoutParams();
		assertEquals(List.of(100, 120, 100, 0), List.of(p.width, p.height, p.leftMargin, p.topMargin));

		// invisibleIconAd hides the icon with GONE, not INVISIBLE.
		GameFeatUnityPlugin.invisibleIconAd(unity);
		assertEquals(View.GONE, icon.getVisibility());
		GameFeatUnityPlugin.visibleIconAd(unity);
		assertEquals(View.VISIBLE, icon.getVisibility());
		GameFeatUnityPlugin.stopIconAd(unity);
		GameFeatUnityPlugin.setIconTextDisplay(unity, false);
		GameFeatUnityPlugin.startIconAd(unity);
		GameFeatUnityPlugin.removeIconAd(unity);
		assertEquals(0, GameFeatUnityPlugin.iconContainer.getChildCount());

		// placed again after removeIconAd, as its comment says
		GameFeatUnityPlugin.setIconAd(unity, 100, 120, 0, 0);
		GameFeatUnityPlugin.loadIconAd(unity);
		// ICON_ID is the id of the icon at 0,0, so a view with that id proves the icon was placed
		// again.
		assertTrue(unity.findViewById(ICON_ID) instanceof GameFeatIconView);
	}

	@Test
	public void popupProbabilityCanFollowActivationOnUnitysThread() throws Exception {
		setStatic(GameFeatUnityPlugin.class, "gfController", null);
		Throwable[] thrown = new Throwable[1];
		// activateGF and setPopupProbability run on a thread other than the main one, as on
		// Unity's thread. Any throwable is kept in thrown, because an exception on another thread
		// would not fail the test by itself.
		Thread game = new Thread(() -> {
			try {
				GameFeatUnityPlugin.activateGF(unity, true, true, true);
				GameFeatUnityPlugin.setPopupProbability(7);
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		game.start();
		game.join();
		// Running the main looper lets any work the plugin posted to the UI thread finish before
		// the static field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(thrown[0]);
		Field probability = GameFeatAppController.class.getDeclaredField("popup_probability");
		probability.setAccessible(true);
		// get(null) works because popup_probability is static. The value 7 shows that the call
		// made after activation was kept.
		assertEquals(7, probability.get(null));
	}

	@Test
	public void wallButtonsArePlacedWithTheirSizeAndTag() {
		// The four overloads are: position only, size and position, tag and position, and tag with
		// size and position.
		GameFeatUnityPlugin.drawGFButton(unity, 1, 2);
		GameFeatUnityPlugin.drawGFButton(unity, 200, 80, 3, 4);
		GameFeatUnityPlugin.drawGFButton(unity, "top", 5, 6);
		GameFeatUnityPlugin.drawGFButton(unity, "side", 150, 60, 7, 8);
		List<GameFeatWallButtonView> buttons = new ArrayList<GameFeatWallButtonView>();
		ViewGroup content = unity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof RelativeLayout && ((RelativeLayout) v).getChildAt(0) instanceof GameFeatWallButtonView) {
				buttons.add((GameFeatWallButtonView) ((RelativeLayout) v).getChildAt(0));
			}
		}
		assertEquals(4, buttons.size());
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, which is used when no size is passed.
		int[][] expected = { { -2, -2, 1, 2 }, { 200, 80, 3, 4 }, { -2, -2, 5, 6 }, { 150, 60, 7, 8 } };
		for (int i = 0; i < 4; i++) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) buttons.get(i).getLayoutParams();
			assertEquals(List.of(expected[i][0], expected[i][1], expected[i][2], expected[i][3]),
					List.of(p.width, p.height, p.leftMargin, p.topMargin));
		}
		// Buttons with a tag send it in their wall-button request.
		await("/api/v1/requestWallBtn.json?uuid=");
		await("&tag=top");
		await("&tag=side");
		// The last button ends up with button id 501 once its request has been answered.
		until(() -> "501".equals(buttons.get(3).getBtnId()));
	}

	@Test
	public void popupEventsReachTheGameObject() {
		// Probability 1 makes loadPopupAd show the popup every time, and the popup list must be
		// stored first.
		until(() -> prefs().contains("json_popups"));
		GameFeatUnityPlugin.setPopupProbability(1);
		GameFeatUnityPlugin.loadPopupAd(unity, "Ads");
		popupView((GameFeatPopupDialog) ShadowDialog.getLatestDialog(), "close").performClick();
		settle();
		GameFeatUnityPlugin.loadExitPopupAd(unity, "Exit");
		popupView((GameFeatPopupDialog) ShadowDialog.getLatestDialog(), "exit").performClick();
		settle();
		ConnectivityManager cm = (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		GameFeatUnityPlugin.loadPopupAd(unity, "Ads");
		// A close reports only didClose, while an exit reports didFinish before didClose. Offline
		// gives failGameFeatPopupData. Each message is prefixed with the GameObject name that was
		// passed in.
		assertEquals(List.of("Ads.didShowGameFeatPopup()", "Ads.didCloseGameFeatPopup()", "Exit.didShowGameFeatPopup()",
				"Exit.didFinishGameFeatPopup()", "Exit.didCloseGameFeatPopup()", "Ads.failGameFeatPopupData()"), unityMessages());
	}
}
