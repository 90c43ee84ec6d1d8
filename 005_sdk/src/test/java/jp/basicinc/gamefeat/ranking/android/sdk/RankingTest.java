/*
 * Robolectric tests of the ranking screen and of score sending through GFRankingController. Each
 * test clears the controller's static instance and builds a host activity. openRanking shows the
 * ranking for game g1, checks that GFRankingActivity was launched and returns its WebView. The
 * ranking uuid lives in a per-package preference file, and the tests check how a missing uuid is
 * requested, stored and then used in URLs and score requests.
 */
package jp.basicinc.gamefeat.ranking.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.basicinc.gamefeat.android.sdk.GFTestBase;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.activity.GFRankingActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingTest extends GFTestBase {
	private Activity host;

	@Before
	public void reset() throws Exception {
		setStatic(GFRankingController.class, "instance", null);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private SharedPreferences rankingPrefs() {
		// The file name is gamefeat_ranking_sdk_ followed by the app package, so each host app
		// keeps its own ranking uuid.
		return app.getSharedPreferences("gamefeat_ranking_sdk_" + app.getPackageName(), Context.MODE_PRIVATE);
	}

	private WebView openRanking() {
		GFRankingController.show(host, "g1");
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(GFRankingActivity.class.getName(), i.getComponent().getClassName());
		GFRankingActivity a = Robolectric.buildActivity(GFRankingActivity.class, i).setup().get();
		ViewGroup content = a.findViewById(android.R.id.content);
		// Assumes that content's first child holds the WebView as its first child.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void rankingScreenLoadsTheGamesRankingAndItsPageOpensTheRankingWall() {
		rankingPrefs().edit().putString("uuid_scoreboard", "r1").commit();
		WebView w = openRanking();
		assertEquals(server.baseUrl() + "/api/ranking/v1/viewRanking?uuid=r1&game_name=g1", shadowOf(w).getLastLoadedUrl());
		((GFRankingActivity.JsObject) shadowOf(w).getJavascriptInterface("gamefeat")).show();
		Intent wall = shadowOf((Activity) w.getContext()).getNextStartedActivity();
		assertEquals(GameFeatAppActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals(GFAdsType.RANKING, wall.getSerializableExtra("adsType"));
	}

	@Test
	public void withoutUuidTheScreenRegistersOneFirst() {
		WebView w = openRanking();
		// With no stored uuid, the screen requests one, stores it under uuid_scoreboard and then
		// loads the ranking with it.
		await("GET /api/ranking/v1/requestUUID.json");
		until(() -> rankingPrefs().contains("uuid_scoreboard"));
		String uuid = rankingPrefs().getString("uuid_scoreboard", "");
		assertEquals(server.baseUrl() + "/api/ranking/v1/viewRanking?uuid=" + uuid + "&game_name=g1", shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void aFailedRegistrationShowsTheErrorPage() {
		// A failed uuid request makes the screen load the bundled error page instead of the
		// ranking.
		server.fail("requestUUID");
		WebView w = openRanking();
		await("requestUUID.json");
		until(() -> "file:///android_asset/gamefeat_error.html".equals(shadowOf(w).getLastLoadedUrl()));
	}

	@Test
	public void scoresAreSentJoinedWithTheUuidAndApiKey() {
		GFRankingController c = GFRankingController.getIncetance(host);
		c.sendScore(new String[] { "a", "b" }, new String[] { "10", "20" });
		await("GET /api/ranking/v1/requestUUID.json");
		String score = await("registerScore.json");
		until(() -> rankingPrefs().contains("uuid_scoreboard"));
		String uuid = rankingPrefs().getString("uuid_scoreboard", "");
		// Names and scores are joined with commas in matching order. For example, {a,b} and
		// {10,20} give game_name=a,b and score=10,20.
		assertEquals("GET /api/ranking/v1/registerScore.json?game_name=a,b&uuid=" + uuid + "&score=10,20&api_key=rankingkey", score);
		c.sendHistoryScore(new String[] { "a" }, new String[] { "30" });
		assertEquals("GET /api/ranking/v1/registerHistoryScore.json?game_name=a&uuid=" + uuid + "&score=30&api_key=rankingkey",
				await("registerHistoryScore.json"));
		// The uuid obtained for the first send is reused, so only one requestUUID reaches the
		// server.
		assertTrue(received().stream().filter(r -> r.contains("requestUUID")).count() == 1);
	}

	@Test
	public void scoresAreSentFromAnAppThatTargetsNewerAndroid() {
		// Setting targetSdkVersion to 24 checks that sending still works for an app that targets
		// newer Android.
		app.getApplicationInfo().targetSdkVersion = 24;
		GFRankingController.getIncetance(host).sendScore(new String[] { "a" }, new String[] { "10" });
		await("registerScore.json?game_name=a&");
	}
}
