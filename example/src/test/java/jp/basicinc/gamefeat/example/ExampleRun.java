/*
 * Runs the example activity and then the Unity host activity under Robolectric against the server
 * that GFTestBase provides, and prints each result through say. It first passes conditions to
 * until so that views whose content arrives over the network are filled before they are read. It
 * then clicks the ads and buttons and reports the intents they start, the score request and the
 * popups. At the end it prints the messages logged under the tag "Unity" and the number of
 * requests the server received.
 */
package jp.basicinc.gamefeat.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.basicinc.gamefeat.android.sdk.GFTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The launcher (README): starts the stand-in server, points the SDK at it, runs the example app
 * and the Unity host under Robolectric and prints what happened. Not a test: run it with
 * -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun extends GFTestBase {
	/**
	 * Base for the ids of the plugin's icon views, which add x * 2 + y * 3 for each place: (20,
	 * 40) gives base + 160 and (160, 40) gives base + 440.
	 */
	private static final int UNITY_ICON_ID = 0x661AD306;

	private static void say(String line) {
		System.out.println("[example] " + line);
	}

	/**
	 * Takes the label from the icon view's second child, read as a TextView; it stays empty until
	 * the ad has loaded, which is why run waits for a non-empty name.
	 */
	private static String name(GameFeatIconView v) {
		return ((TextView) v.getChildAt(1)).getText().toString();
	}

	/**
	 * Takes the next started intent from the shadow queue, so each call reports one start and
	 * should follow its click. An explicit intent prints its class and extras, an implicit one
	 * prints its data string, and no intent prints "nothing".
	 */
	private static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? "nothing" : i.getComponent() != null ? i.getComponent().getShortClassName() + " " + i.getExtras() : i.getDataString();
	}

	@Test
	public void run() {
		say("stand-in server at " + server.baseUrl() + ", gamefeat.server=" + System.getProperty("gamefeat.server"));
		ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The fourth icon view is the one checked, so this wait needs at least four icon views.
		until(() -> name(a.icons[3]).length() > 0 && a.wallButton.getBtnId() != null);
		for (GameFeatIconView v : a.icons) {
			say("icon view shows: " + name(v));
		}
		say("wall button id: " + a.wallButton.getBtnId());
		a.wallButton.getImageView().performClick();
		say("wall button click started: " + started(a));
		a.icons[0].performClick();
		say("icon click started: " + started(a));
		a.rankingButton.performClick();
		say("ranking button started: " + started(a));
		a.scoreButton.performClick();
		say("score sent: " + await("registerScore.json"));
		a.onBackPressed();
		// The cast holds only if the back press opened a GameFeatPopupDialog as the latest dialog.
		GameFeatPopupDialog exit = (GameFeatPopupDialog) ShadowDialog.getLatestDialog();
		say("back shows the exit popup: " + exit.isShowing());
		popupView(exit, "exit").performClick();
		say("exit moves the app to the back: " + shadowOf(a).isTaskMovedToBack());

		UnityHostActivity u = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
		// the plugin's icon ids come from their places: setIconAd(.., 20, 40) and (.., 160, 40)
		GameFeatIconView[] unityIcons = { u.findViewById(UNITY_ICON_ID + 20 * 2 + 40 * 3), u.findViewById(UNITY_ICON_ID + 160 * 2 + 40 * 3) };
		ViewGroup content = u.findViewById(android.R.id.content);
		// The wall button is taken as the first child of the last view added to the content, which
		// matches drawGFButton being the final call in the host's onCreate.
		GameFeatWallButtonView unityButton = (GameFeatWallButtonView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		// The stored json_popups preference is part of the condition, so showPopup runs only after
		// popup data has been saved.
		until(() -> prefs().contains("json_popups") && name(unityIcons[0]).length() > 0 && name(unityIcons[1]).length() > 0
				&& unityButton.getBtnId() != null);
		for (GameFeatIconView v : unityIcons) {
			say("Unity icon view shows: " + name(v));
		}
		say("Unity wall button " + unityButton.getLayoutParams().width + "x" + unityButton.getLayoutParams().height + ", id " + unityButton.getBtnId());
		u.showPopup();
		GameFeatPopupDialog popup = (GameFeatPopupDialog) ShadowDialog.getLatestDialog();
		popupView(popup, "close").performClick();
		settle();
		// UnityPlayer logs each UnitySendMessage under this tag. settle is called first, before
		// the log is read.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			say("UnitySendMessage " + item.msg);
		}
		say("the stand-in received " + server.requests().size() + " requests (each printed above as [stand-in])");
	}
}
