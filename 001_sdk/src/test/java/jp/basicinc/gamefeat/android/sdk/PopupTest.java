/*
 * Robolectric tests of the popup and exit-popup dialogs shown by GameFeatAppController. Each test
 * starts from activate, which activates the controller and waits for a stored popup list. The show
 * helper then builds a host activity, asks for a dialog and returns the newest
 * GameFeatPopupDialog. The anonymous listener appends one word per callback to events, so tests
 * can assert the exact callback order, and find walks the dialog's view tree to count ImageViews
 * and icon views.
 */
package jp.basicinc.gamefeat.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupTest extends GFTestBase {
	private GameFeatAppController controller;
	private Activity activity;
	/**
	 * Records listener callbacks in the order they are called. JUnit creates a new test instance
	 * for each test, so the list starts empty every time.
	 */
	private final List<String> events = new ArrayList<String>();
	private final GameFeatPopupListener listener = new GameFeatPopupListener() {
		public void onViewSuccess() { events.add("shown"); }
		public void onClickClosed() { events.add("closed"); }
		public void onClickFinished() { events.add("finished"); }
		public void onViewError() { events.add("error"); }
		public void onDismiss() { events.add("dismissed"); }
	};

	@Before
	public void activate() {
		controller = new GameFeatAppController();
		controller.activateGF(app, true, true, true);
		// The condition is the stored json_popups preference, which must be in place before any
		// test asks for a dialog.
		until(() -> prefs().contains("json_popups"));
	}

	/**
	 * exit chooses between the exit popup and the plain popup. A fresh Activity is kept in the
	 * activity field so that tests can read the intents it starts.
	 */
	private GameFeatPopupDialog show(boolean exit) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		if (exit) {
			controller.showExitPopupAdDialog(activity, listener);
		} else {
			controller.showPopupAdDialog(activity, listener);
		}
		// Casting only after the newest dialog is a GameFeatPopupDialog keeps the return free of a
		// ClassCastException or a null.
		until(() -> ShadowDialog.getLatestDialog() instanceof GameFeatPopupDialog);
		return (GameFeatPopupDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Collects every view of the given type into out, depth first, including the root. Children of
	 * a GameFeatIconView are not searched, so the images inside icons stay out of the 4, 5 or 6
	 * ImageView counts the tests assert. The icon views themselves are still collected.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup && !(v instanceof GameFeatIconView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
		return out;
	}

	private List<ImageView> images(GameFeatPopupDialog d) {
		return find(d.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>());
	}

	@Test
	public void popupShowsItsImagesBannerAndIconsAndDownloadSavesThePopupCpi() {
		GameFeatPopupDialog d = show(false);
		assertTrue(d.isShowing());
		assertEquals("shown", events.get(0));
		// The banner is attached after the dialog shows. Counting images before it has a parent
		// would give 3, not 4.
		until(() -> popupView(d, "banner").getParent() != null);
		assertEquals(4, images(d).size());  // background, close, download, banner
		for (ImageView iv : images(d)) {
			assertNotNull(iv.getDrawable());
		}
		List<GameFeatIconView> icons = find(d.getWindow().getDecorView(), GameFeatIconView.class, new ArrayList<GameFeatIconView>());
		assertEquals(4, icons.size());
		// The icon image request must be seen before the download click.
		await("/img/icon204.png");
		popupView(d, "dlBtn").performClick();
		// Clicking download stores the popup ad's id in the cpi preference, starts the market
		// intent for its package and closes the dialog. dismissed is reported after that.
		assertTrue(prefs().getString("cpi", "").contains("\"ad_id\":\"ad_popup_301\""));
		assertEquals("market://details?id=com.example.dragonland", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(d.isShowing());
		until(() -> events.contains("dismissed"));
	}

	@Test
	public void closeReportsClosedThenDismiss() {
		GameFeatPopupDialog d = show(false);
		popupView(d, "close").performClick();
		// Three events are expected here: shown, then closed, then dismissed.
		until(() -> events.size() == 3);
		assertEquals(List.of("shown", "closed", "dismissed"), events);
	}

	@Test
	public void exitPopupInPortraitAddsExitAndCancel() {
		GameFeatPopupDialog d = show(true);
		until(() -> popupView(d, "banner").getParent() != null);
		List<ImageView> iv = images(d);
		assertEquals(6, iv.size());  // background, close, exit, cancel, download, banner
		for (ImageView i : iv) {
			assertNotNull(i.getDrawable());
		}
		// Pressing exit reports finished instead of closed, and it is still followed by dismissed.
		popupView(d, "exit").performClick();
		until(() -> events.size() == 3);
		assertEquals(List.of("shown", "finished", "dismissed"), events);
	}

	@Test
	public void exitPopupInLandscapeHasNoCancel() {
		// With the landscape qualifier the exit popup leaves out the cancel image, giving 5 images
		// instead of 6.
		RuntimeEnvironment.setQualifiers("+land");
		GameFeatPopupDialog d = show(true);
		until(() -> popupView(d, "banner").getParent() != null);
		List<ImageView> iv = images(d);
		assertEquals(5, iv.size());  // background, close, exit, download, banner
		for (ImageView i : iv) {
			assertNotNull(i.getDrawable());
		}
	}

	@Test
	public void exitWithoutListenerMovesTheTaskToBack() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This overload takes no listener. A click on exit then moves the host task to the back.
		controller.showExitPopupAdDialog(activity);
		GameFeatPopupDialog d = (GameFeatPopupDialog) ShadowDialog.getLatestDialog();
		popupView(d, "exit").performClick();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void offlineReportsViewError() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each call reports error right away and no dialog is created.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller.showPopupAdDialog(activity, listener);
		controller.showExitPopupAdDialog(activity, listener);
		assertEquals(List.of("error", "error"), events);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void probabilityOutsideItsRangeIsIgnoredAndClosePopupAdDismisses() {
		controller.setPopupProbability(0);
		GameFeatPopupDialog d = show(false);  // still 1: always shown
		controller.closePopupAd();
		assertFalse(d.isShowing());
		controller.setPopupProbability(1000000);  // 1 in 1000000: never drawn from 1..10000
		controller.showPopupAdDialog(activity, listener);
		// The latest dialog is still d, so the second request created no new dialog.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}
}
