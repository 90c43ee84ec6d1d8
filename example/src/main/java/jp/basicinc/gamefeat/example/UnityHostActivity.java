package jp.basicinc.gamefeat.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import jp.basicinc.gamefeat.android.unity.GameFeatUnityPlugin;

/**
 * Stands where Unity's player activity stands: it makes the plugin's calls in the order a game's
 * C# script makes them, at start and when the game shows its popup.
 */
public class UnityHostActivity extends Activity {
	static final String GAME_OBJECT = "GameFeatReceiver";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
		GameFeatUnityPlugin.activateGF(this, true, true, true);
		GameFeatUnityPlugin.initIconAd(this);
		GameFeatUnityPlugin.setIconAd(this, 120, 140, 20, 40);
		GameFeatUnityPlugin.setIconAd(this, 120, 140, 160, 40);
		GameFeatUnityPlugin.loadIconAd(this);
		GameFeatUnityPlugin.drawGFButton(this, 200, 80, 20, 400);
	}

	public void showPopup() {
		GameFeatUnityPlugin.loadPopupAd(this, GAME_OBJECT);
	}
}
