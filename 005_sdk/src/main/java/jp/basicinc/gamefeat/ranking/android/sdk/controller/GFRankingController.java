/*
 * Process-wide singleton that keeps the device uuid, user agent and API key for the ranking
 * service and builds its request URLs. The first getIncetance call configures it. It reads a
 * cached uuid from this app's preferences, or scans other installed packages' preferences with the
 * same naming for one, then reads the API key from manifest meta-data. When no uuid is known,
 * registUuid fetches one asynchronously and stores it. sendScore and sendHistoryScore run that
 * registration first and post only after it succeeds.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import jp.basicinc.gamefeat.ranking.android.sdk.activity.GFRankingActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingAsyncRequestListener;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingControllerListener;
import jp.basicinc.gamefeat.ranking.android.sdk.request.GFRankingAsyncRequest;

import org.json.JSONObject;

public class GFRankingController {

	private Context mContext;

	/**
	 * An empty string or null means no uuid is known; isUuid tests exactly that.
	 */
	public String mUuid;
	public String mUserAgent = "";
	private String mApiKey;

	private static GFRankingController instance = null;

	private static final String API_VERSION = "v1";

	/**
	 * The base URL can be overridden by a JVM system property, read once at class initialisation.
	 */
	private static final String API_DOMAIN = System.getProperty("gamefeat.server", "https://www.ranking-api.example") + "/api/ranking/" + API_VERSION + "/";
	private static final String REQUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
	private static final String REGISTER_SCORE_URL = API_DOMAIN + "registerScore.json";
	private static final String REGISTER_HISTORY_URL = API_DOMAIN + "registerHistoryScore.json";
	private static final String VIEW_RANKING_URL = API_DOMAIN + "viewRanking";

	private static final String CONFIG_FILE_NAME = "gamefeat_ranking_sdk";

	private static final String UUID_KEY = "uuid_scoreboard";
	private static final String META_GAMEFEAT_API_KEY = "gamefeat_ranking_api_key";
	public static final String INTENT_GAME_ID = "game_id";

	/**
	 * Only the first call runs configure; later calls just swap in the new context's application
	 * context.
	 */
	public static GFRankingController getIncetance(Context context) {

		if (null == instance) {
			instance = new GFRankingController();
			instance.configure(context);
		} else {
			instance.setContext(context);
		}

		return instance;
	}

	/**
	 * Before any instance exists, this gives the base string without the telephony fields that
	 * configure appends.
	 */
	public static String getUserAgent(){

		if (null == instance) {
			return getUserAgentDefault();
		}

		return instance.mUserAgent;
	}

	/**
	 * Each field ends in "; " so configure can append more, e.g. SDK_INT 23 adds "API LEVEL 23; ".
	 */
	private static String getUserAgentDefault(){

		StringBuilder builder = new StringBuilder();
		builder.append("Andorid; ");
		builder.append("GameFeatRankingSDK; ");
		builder.append(Build.MODEL); builder.append("; ");
		builder.append("API LEVEL "); builder.append(Build.VERSION.SDK_INT); builder.append("; ");

		return builder.toString();
	}

	public static void show(Context context, String gameId) {

		Intent intent = new Intent(context, GFRankingActivity.class);
		intent.putExtra(INTENT_GAME_ID, gameId);
		context.startActivity(intent);
	}

	/**
	 * setContext must come first because getUuid and the preference helpers read through mContext.
	 */
	private void configure(Context context) {

		setContext(context);

		this.mUuid = getUuid();
		this.mUserAgent = getUserAgentDefault();

		// If the telephony service is missing or any call throws, the user agent stays at the base
		// string.
		try {

			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			mUserAgent += "Operator="+tel.getSimOperator() + "; ";
			mUserAgent += "OperatorName="+tel.getSimOperatorName() + "; ";
			mUserAgent += "PhoneType="+tel.getPhoneType() + "; ";
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A uuid found in another package is copied into this app's preferences, so later launches
		// find it locally.
		if (!isUuid()) {

			mUuid = searchUuid();

			if (mUuid.length() > 0) {

				SharedPreferences mSharedPreferences = getSelfPreference();
				SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putString(UUID_KEY, mUuid);
				e.commit();
			}

		}

		// If the meta-data or key is absent, the exception is swallowed and mApiKey stays null,
		// which string concatenation later writes as "null".
		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

			mApiKey = appInfo.metaData.get(META_GAMEFEAT_API_KEY).toString();

		} catch (Exception e) {

		}

	}

	private void setContext(Context context) {

		// The application context is kept so the singleton holds no activity reference.
		mContext = context.getApplicationContext();
	}

	public String getViewRankingUrl(String gameId) {

		// For uuid "abc" and game id "my game", this gives
		// "...viewRanking?uuid=abc&game_name=my%20game".
		return VIEW_RANKING_URL + "?uuid=" + mUuid + "&game_name=" + Uri.encode(gameId);
	}

	public boolean isUuid() {

		if (mUuid != null) {

			if (mUuid.length() != 0) {

				return true;
			} else {

				return false;
			}
		}
		return false;
	}

	private String getUuid() {

		SharedPreferences sp = getSelfPreference();
		return sp.getString(UUID_KEY, "");
	}

	/**
	 * Opens each installed package's preference file via getOtherPreference and skips packages
	 * that return null. The first non-empty uuid wins, and "" comes back if none is found. This
	 * package's own file is also visited.
	 */
	private String searchUuid() {

		String uuid = "";
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		// 他のアプリのSharedPreferencesからuuid_scoreboardを探す
		for (ApplicationInfo info : appInfoList) {

			SharedPreferences sp = getOtherPreference(info.packageName);

			if (sp == null) {

				continue;
			}

			uuid = sp.getString(UUID_KEY, "");

			if (uuid.length() != 0) {
				break;
			}
		}

		return uuid;
	}

	/**
	 * The response must be JSON with Items.uuid. A parse failure or missing key reports onError,
	 * the same as a request error. On success the uuid is saved before the listener is notified.
	 */
	public void registUuid(final GFRankingControllerListener listener) {

		GFRankingAsyncRequest client = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {

			@Override
			public void onSuccess(String response) {

				try {

					JSONObject json = new JSONObject(response);
					mUuid = json.getJSONObject("Items").getString("uuid");

					SharedPreferences mSharedPreferences = getSelfPreference();
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putString(UUID_KEY, mUuid);
					e.commit();

					listener.onSuccess();

				} catch (Exception e) {

					listener.onError();
				}
			}

			@Override
			public void onStart() {

				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();

			}

			@Override
			public void onError() {
				listener.onError();

			}
		});

		client.get(REQUEST_UUID_URL);
	}

	/**
	 * If registration fails, the listener ignores the error, so these scores are not sent and
	 * nothing reports it.
	 */
	public void sendScore(final String[] gameIds, final String[] scores) {

		if (isUuid() == true) {

			_sendScore(gameIds, scores);

		} else {

			registUuid(new GFRankingControllerListener() {

				@Override
				public void onSuccess() {
					_sendScore(gameIds, scores);
				}

				public void onStart() {
				}

				public void onFinish() {
				}

				public void onError() {
				}
			});
		}
	}

	/**
	 * Joins both arrays with commas. Game ids are URL-encoded and scores are not, e.g. {"a b","c"}
	 * and {"10","20"} give game_name=a%20b,c and score=10,20. The response is ignored.
	 */
	private void _sendScore(String[] gameIds, String[] scores) {

		GFRankingAsyncRequest client = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {

			@Override
			public void onSuccess(String response) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError() {

			}
		});

		String strGameId = "";

		for (int i = 0; i < gameIds.length; i++) {

			strGameId += Uri.encode(gameIds[i]);

			if (i < (gameIds.length - 1)) {

				strGameId += ",";
			}
		}

		String strScore = "";

		for (int i = 0; i < scores.length; i++) {

			strScore += scores[i];

			if (i < (scores.length - 1)) {

				strScore += ",";
			}
		}

		client.get(REGISTER_SCORE_URL + "?game_name=" + strGameId + "&uuid=" + mUuid + "&score=" + strScore + "&api_key="
				+ mApiKey);
	}

	public void sendHistoryScore(final String[] gameIds, final String[] scores) {

		if (isUuid() == true) {

			_sendHistoryScore(gameIds, scores);

		} else {

			registUuid(new GFRankingControllerListener() {

				@Override
				public void onSuccess() {

					_sendHistoryScore(gameIds, scores);
				}

				public void onStart() {
				}

				public void onFinish() {
				}

				public void onError() {
				}
			});
		}
	}

	/**
	 * Builds the same query as _sendScore but posts to the history endpoint.
	 */
	private void _sendHistoryScore(String[] gameIds, String[] scores) {

		GFRankingAsyncRequest client = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {

			@Override
			public void onSuccess(String response) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError() {

			}
		});

		String strGameId = "";

		for (int i = 0; i < gameIds.length; i++) {

			strGameId += Uri.encode(gameIds[i]);

			if (i < (gameIds.length - 1)) {

				strGameId += ",";
			}
		}

		String strScore = "";

		for (int i = 0; i < scores.length; i++) {

			strScore += scores[i];

			if (i < (scores.length - 1)) {

				strScore += ",";
			}
		}

		client.get(REGISTER_HISTORY_URL + "?game_name=" + strGameId + "&uuid=" + mUuid + "&score=" + strScore
				+ "&api_key=" + mApiKey);
	}

	/**
	 * Names the file after the base name plus this package, e.g. package "com.x" gives
	 * "gamefeat_ranking_sdk_com.x", the pattern searchUuid looks for in other packages.
	 */
	private SharedPreferences getSelfPreference() {

		return mContext.getSharedPreferences(CONFIG_FILE_NAME + "_" + mContext.getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Any failure to create the package context or open its preferences yields null, which
	 * searchUuid treats as "skip".
	 */
	private SharedPreferences getOtherPreference(String packageName) {

		Context context = null;
		try {
			context = mContext.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
			return context.getSharedPreferences(CONFIG_FILE_NAME + "_" + packageName, Context.MODE_PRIVATE);
		} catch (Exception e) {

		}
		return null;
	}

	public void log(String msg) {

		// Logs under this app's package name as the tag.
		Log.d(mContext.getPackageName(), msg);
	}

}
