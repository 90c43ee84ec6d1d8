/*
 * Builds a vertical screen in code: a row of four icon ads, a wall button, a banner, and buttons
 * for the ranking screen and for sending a score. All of these are driven by one
 * GameFeatAppController, which is activated first in onCreate. Icon ads start only after the views
 * are attached, back shows the exit popup, and onDestroy stops icon ads before the activity is
 * torn down.
 */
package jp.basicinc.gamefeat.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatBannerView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;

/**
 * A host app screen that uses the SDK as an app developer does: icon ads, the wall button, a
 * banner, the ranking screen, a score, and the exit popup on back.
 */
public class ExampleActivity extends Activity {
	/**
	 * The same game name is used for showing the ranking and for sending scores, so both refer to
	 * one ranking.
	 */
	static final String GAME_ID = "stage1";
	private GameFeatAppController gfController;
	GameFeatIconView[] icons = new GameFeatIconView[4];
	GameFeatWallButtonView wallButton;
	Button rankingButton;
	Button scoreButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gfController = new GameFeatAppController();
		gfController.activateGF(this, true, true, true);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout iconRow = new LinearLayout(this);
		for (int i = 0; i < icons.length; i++) {
			icons[i] = new GameFeatIconView(this);
			// Width 0 with weight 1 gives each of the four icons a quarter of the row, at 160 px
			// high.
			icons[i].addLoader(gfController);
			iconRow.addView(icons[i], new LinearLayout.LayoutParams(0, 160, 1f));
		}
		root.addView(iconRow);

		wallButton = new GameFeatWallButtonView(this);
		root.addView(wallButton);
		// The button is handed to the controller after it has joined the layout.
		gfController.drawGFButton(wallButton);

		root.addView(new GameFeatBannerView(this));

		rankingButton = new Button(this);
		rankingButton.setText("Ranking");
		rankingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GFRankingController.show(ExampleActivity.this, GAME_ID);
			}
		});
		root.addView(rankingButton);

		scoreButton = new Button(this);
		scoreButton.setText("Send score");
		scoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the fixed score 1200 for GAME_ID.
				GFRankingController.getIncetance(ExampleActivity.this).sendScore(new String[] { GAME_ID }, new String[] { "1200" });
			}
		});
		root.addView(scoreButton);

		setContentView(root);
		// Called last, once every icon view has a loader and the layout has been set.
		gfController.startIconAd();
	}

	@Override
	public void onBackPressed() {
		// Back is consumed here without calling super. The exit popup without a listener moves the
		// task to the back when exit is pressed, as PopupTest checks.
		gfController.showExitPopupAdDialog(this);
	}

	@Override
	protected void onDestroy() {
		// Icon ads are stopped before super.onDestroy runs.
		gfController.stopIconAd();
		super.onDestroy();
	}
}
