/*
 * Central controller of an ad SDK. It gives the device an ID, fetches ad data over HTTP, caches
 * the response sections as JSON strings in a per-package SharedPreferences file, and renders them
 * as icon views, popup dialogs, a wall screen and custom offer lists. Startup runs activateGF and
 * then configure, which reads the site ID from manifest meta-data, builds a user agent, and then
 * either creates and reports an ID or requests the bundled ad data. Ad clicks pass through
 * onAdClick or openStoreUrl, which record a pending install per package with a 24-hour expiry
 * before opening the store or a browser; sendCpi later reports the install and reSendCpi retries
 * failed reports. Nearly every method reads preferences through mContext, so getIncetance, init or
 * activateGF must set a context first.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.android.sdk.task.GameFeatAsyncRequestAdsIconTask;
import jp.basicinc.gamefeat.android.sdk.util.TerminalStatusUtil;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppChildActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own ID, site ID, icon view list, refresh timer and last popup dialog,
 * and network callbacks update these fields later. The static instance field holds the first
 * object created, for getIncetance.
 */
public class GameFeatAppController {

	/**
	 * Set by the first constructor call or by getIncetance. Objects constructed later never
	 * replace it.
	 */
	private static GameFeatAppController instance;
	private Context mContext;

	/**
	 * Device ID sent in most request queries. It is empty until createUuid or registUuid stores
	 * one, and several request paths reload it from preferences through getUuid before building a
	 * URL.
	 */
	public String mUuid;
	/**
	 * Filled by loadSiteId from manifest meta-data or by setSiteId. Many request paths call
	 * loadSiteId again, so when the meta-data exists it overwrites a value given to setSiteId.
	 */
	private String mSiteId;
	public String mSiteVer;
	public String mTag;
	
	/**
	 * Supplies the base URL that getRequestAdsUrl puts in front of its query.
	 */
	private GFAdsType adsType = GFAdsType.DEFAULT;
	private static final String API_VERSION = "v1";
	public static final String SDK_VERSION = "3.3.0";

	/**
	 * Base for every endpoint below. A JVM system property can replace the default host, and the
	 * API version segment is appended, so each constant resolves to the base followed by api/v1/
	 * and the endpoint name.
	 */
	public static final String API_DOMAIN = System.getProperty("gamefeat.server", "http://adserver.example") + "/api/"+ API_VERSION +"/";
	private static final String REQUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
	private static final String REPORT_UUID_URL = API_DOMAIN + "reportUUID.json";
	private static final String REQUEST_APP_LIST_URL = API_DOMAIN + "requestAppList.json";
	private static final String REPORT_INSTALL_APPS_URL = API_DOMAIN + "reportInstallApps";
	private static final String REQUEST_ADS_LIST_JSON_URL = API_DOMAIN + "requestAds";	
	private static final String REQUEST_AD_DETAIL_URL = API_DOMAIN + "requestAdDetail";
	private static final String REQUEST_ADS_ALL_JSON_URL = API_DOMAIN + "requestAdsAll.json";
	private static final String REQUEST_WALL_BTN = API_DOMAIN + "requestWallBtn.json";
	/**
	 * Conversion endpoints. The private sendCpi chooses one by the prefix of the stored ad ID:
	 * AD_TYPE_POPUP, AD_TYPE_ICON, AD_TYPE_URL, or none for the plain endpoint.
	 */
	private static final String SEND_CPI_URL = API_DOMAIN + "reportCv/";
	private static final String SEND_CPI_ICON_URL = API_DOMAIN + "reportIconCv/";
	private static final String SEND_CPI_POPUP_URL = API_DOMAIN + "reportPopupCv/";
	private static final String SEND_CPI_URL_URL = API_DOMAIN + "reportUrlCv/";
	private static final String SEND_IMP_ICON_MEDIA_URL = API_DOMAIN + "reportIconMediaImp.json";	
	/**
	 * The two click endpoints; setSendClickUrl decides which one sendClick uses.
	 */
	private static final String SEND_CLICK_URL = API_DOMAIN + "reportClick/";
	private static final String SEND_CLICK_URL_URL = API_DOMAIN + "reportUrlClick/";
	
	
	/**
	 * Scheme prefix that marks SDK download links. isNormalUrl and addCpiFromUrl test for it at
	 * index 0 only.
	 */
	private static final String DOWNLOAD_URL = "gamefeat://";
	private static final String REQUEST_OVERLAY = API_DOMAIN + "requestOverlay";
	private static final String REQUEST_BANNER = API_DOMAIN + "requestBanner";
	private static final String REQUEST_RECT_BANNER = API_DOMAIN + "requestRectBanner";
	private static final String REQUEST_POPUPAD = API_DOMAIN + "requestPopupIconAds.json";
	private static final String REQUEST_ICONAD = API_DOMAIN + "requestIconAds.json";
	/**
	 * Prefix of the preferences file name. getSelfPreference appends an underscore and the host
	 * package, giving for example gamefeat_sdk_com.sample.game.
	 */
	private static final String CONFIG_FILE_NAME = "gamefeat_sdk";
	
	private static final String UUID_KEY = "uuid";
	private static final String CPI_KEY = "cpi";
	private static final String USE_CUSTOM = "useCustom";
	private static final String USE_ICON = "useIcon";
	private static final String USE_POPUP = "usePopup";
	private static final String USER_AGENT = "useragent";
	
	/**
	 * Field names of one stored CPI entry: the ad ID, possibly prefixed; the expiry in epoch
	 * milliseconds; and cv_time, which stays 0 until a report fails.
	 */
	private static final String JSON_AD_ID = "ad_id";
	private static final String JSON_EXPIRE = "expire";
	private static final String JSON_CV_TIME = "cv_time";
	
	/**
	 * Preference keys for the response sections that savePreloadAdData writes. The two button keys
	 * are only read in this class, by getGFButtonUrl and getGFButtonId.
	 */
	private static final String JSON_CUSTOMS = "json_customs";
	private static final String JSON_ICONS = "json_icons";
	private static final String JSON_POPUPS = "json_popups";
	private static final String JSON_IMP = "json_imp";
	private static final String JSON_GF_BUTTON_URL = "json_gf_button_url";
	private static final String JSON_GF_BUTTON_ID = "json_gf_button_id";
	
	/**
	 * Prefixes that addCpi(String, String, String) puts before the ad ID. For example, AD_TYPE_URL
	 * with ad ID 57 is stored as ad_url_57, and sendCpi strips the prefix again to pick the
	 * endpoint.
	 */
	public static final String AD_TYPE_ICON = "ad_icon_";
	public static final String AD_TYPE_POPUP = "ad_popup_";
	public static final String AD_TYPE_URL = "ad_url_";
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours added to the click time to form the
	 * expiry.
	 */
	private static final long CPI_LIMIT_TERM = 1000 * 60 * 60 * 24; //インストール確認期間（msec）
	
	private static final String META_SITE_ID = "gamefeat_site_id";
	
	/**
	 * Cache of installed applications filled lazily by isExistAppli. requestAppList resets it to
	 * null so that each server check sees the current install state.
	 */
	private List<ApplicationInfo> mAppInfoList;
	public String mUserAgent = "";
	public static final String SITE_ID_GET_KEY = "siteID";
	public static final String WALL_BTN_ID_GET_KEY = "btnID";
	public static final String ADS_TYPE_GET_KEY = "adsType";
	/**
	 * Request started by requestAdsListJson. Non-null means a request is in flight; its onFinish
	 * sets this back to null.
	 */
	public GameFeatAsyncRequest clientAdsListTask = null;
	/**
	 * True only after a list response has been fully parsed into adsList; getAdsList and initAds
	 * depend on it.
	 */
	private boolean isAdsTaskFinished= false;
	private List<AdsDto> adsList= null;
	private Calendar receiveAdsListCal = null;
	/**
	 * Static, so every controller instance shares it. A popup is shown with a chance of roughly 1
	 * in this value, and 1 shows it on every call.
	 */
	private static int popup_probability=1;

	/**
	 * Icon array from the latest successful bundled response, stamped with receiveAdsIconCal by
	 * setIconArray.
	 */
	private JSONArray iconArray=null;
	private Calendar receiveAdsIconCal = null;
	/**
	 * Icon views that drawIcon fills; setIconView caps the list at 20.
	 */
	private List<GameFeatIconView> mIconList;
	/**
	 * Delay in seconds between icon redraws; setRefreshInterval enforces a minimum of 10.
	 */
	private int mRefreshInterval = 30;
	private int mTextColor = Color.WHITE;
	private Boolean mTextDisplay = true;
	private Timer mTimer;
	private TimerTask mTask;
	private Handler mHandler;
	/**
	 * When true, drawIcon's follow-up request schedules the next redraw. When false, the refresh
	 * chain stops after its current step.
	 */
	private Boolean mIconRefresh = false;
	/**
	 * Stays false until startIconUpdate first runs, and chooses whether drawIcon's follow-up
	 * request reports Icons or Popups impressions.
	 */
	private Boolean adTypeIsIcon = false;
	/**
	 * Set by configure; startIconAd uses it to choose between drawing now and waiting for the
	 * timer.
	 */
	private Boolean initLoad = false;
	/**
	 * Makes the first requestAdsAll call of this instance send isFirstRequest=1; later calls send
	 * 0.
	 */
	private Boolean isFirstRequest = true;

	private GameFeatWallButtonView wallButtonView;

	/**
	 * Click endpoint chosen by the most recent setSendClickUrl call, so the click flows must set
	 * it before calling sendClick.
	 */
	private String sendClickUrl= SEND_CLICK_URL;
	// コンストラクタ
	public GameFeatAppController() {
		// The first constructed object becomes the shared instance; the icon list is created for
		// every object.
		if (instance == null) {
			instance = this;
		}
		mIconList = new ArrayList<GameFeatIconView>();
	}

	// インスタンスの取得
	public static GameFeatAppController instance() {
		// Returns a new object on every call, unlike getIncetance. If no shared instance exists
		// yet, that new object also becomes the shared one through the constructor.
		return new GameFeatAppController();
	}

	/**
	 * Lazily creates the shared instance and binds it to the given context. Later calls ignore
	 * their context argument.
	 */
	public static GameFeatAppController getIncetance(Context context){
		if (instance == null) {
			instance = new GameFeatAppController();
			instance.setContext(context);
		}
		return instance;
	}
	
	/**
	 * Reads the host app's version name for the site_ver query parameter and stores the context
	 * that getSelfPreference needs.
	 */
	public void init(Context context){
		mSiteVer = TerminalStatusUtil.getVersionName(context);
		setContext(context);
	}
	
	public void activateGF(Context context, boolean useCustom, boolean useIcon, boolean usePopup) {
		init(context);
		mSiteVer = TerminalStatusUtil.getVersionName(context);
		
		// The three feature flags are persisted before configure so that requestAdsAll and
		// reportUuid can read them as useCustom, useIcon and usePopup.
		SharedPreferences mSharedPreferences = getSelfPreference();
		mSharedPreferences.edit().putBoolean(USE_CUSTOM, useCustom).commit();
		mSharedPreferences.edit().putBoolean(USE_ICON, useIcon).commit();
		mSharedPreferences.edit().putBoolean(USE_POPUP, usePopup).commit();
		
		configure(context);
	}

	/*
	 * カスタムオファー
	 */
	public ArrayList<HashMap<String, String>> getCustomAds(){
		// Refreshes the site ID and device ID because makeDetailUrl below puts both into each
		// review URL.
		loadSiteId();
		mUuid = getUuid();
		JSONArray customArray = new JSONArray();
		try {
			SharedPreferences mSharedPreferences = getSelfPreference();
			// Stays an empty array if nothing parsable is cached, so the method then returns an
			// empty list.
			customArray = (new JSONArray(mSharedPreferences.getString(JSON_CUSTOMS, "")));
		} catch (JSONException e) {
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for(int i = 0; i < customArray.length(); i++ ){
			try {
				JSONObject jo = (customArray.getJSONObject(i));
				String appIconUrl = jo.getString("app_icon_url");
				String appTitle = jo.getString("title");
				String appDescription = jo.getString("description");
				String adId = jo.getString("ad_id");
				String url = jo.getString("url");
				// Normalises has_entry to "1" when the value is 1, and "0" for any other number.
				String hasReview = (jo.getInt("has_entry") == 1) ? "1" : "0";
				String urlReview = makeDetailUrl(mSiteId, adId);
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("appIconUrl", appIconUrl);
				map.put("appTitle", appTitle);
				map.put("appDescription", appDescription);
				map.put("adId", adId);
				map.put("url", url);
				map.put("urlReview", urlReview);
				map.put("hasReview", hasReview);
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Starts a background refresh of the cache tagged Customs. The list returned here comes
		// from the cached data, and the refreshed data is seen only by later calls.
		requestAdsAll("Customs", new GameFeatAppControllerListener(){
				@Override
				public void onSuccess() {}
				@Override
				public void onStart() {}
				@Override
				public void onFinish() {}
				@Override
				public void onError() {}
		});
		return list;
	}

	public String getUserAgent(){
		SharedPreferences mSharedPreferences = getSelfPreference();
		// Returns the user agent that configure saved. If none was saved yet, it falls back to the
		// default string, which has no SIM details.
		return mSharedPreferences.getString(USER_AGENT, getUserAgentDefault());
	}

	private void saveUserAgent(String useragent){
		SharedPreferences mSharedPreferences = getSelfPreference();
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putString(USER_AGENT, useragent);
		e.commit();
	}

	/**
	 * Builds the base user agent string, for example "Andorid; GameFeatSDK; <model>; API LEVEL 30;
	 * ", ending with a separator so that configure can append more fields.
	 */
	private static String getUserAgentDefault(){
		StringBuilder sb = new StringBuilder();
		sb.append("Andorid; ");
		sb.append("GameFeatSDK; ");
		sb.append(Build.MODEL).append("; ");
		sb.append("API LEVEL ").append(Build.VERSION.SDK_INT).append("; ");
		return sb.toString();
	}
	
	// アプリ一覧画面のアクティビティを開く
	public void show(Context context) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		context.startActivity(intent);
	}
	public void show(Context context, String btnId) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		// The button ID travels to the wall activity under WALL_BTN_ID_GET_KEY.
		intent.putExtra(WALL_BTN_ID_GET_KEY, btnId);
		context.startActivity(intent);
	}
	// アプリ一覧画面のアクティビティを開く
	public void show(Context context, GFAdsType adsType) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		// The enum value is passed as a Serializable extra under ADS_TYPE_GET_KEY.
		intent.putExtra(ADS_TYPE_GET_KEY, adsType);
		context.startActivity(intent);
	}
	
	private void configure(Context context){
		setContext(context);//self context
		// Marks that startup has run; startIconAd then relies on the configure callbacks to draw
		// icons instead of drawing at once.
		initLoad = true;

		// loadSiteId already catches its own exceptions; when the meta-data is missing, mSiteId
		// keeps its previous value, which may be null.
		try{
		loadSiteId();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		mUuid = getUuid();
		
		
		// UserAgentの取得
		this.mUserAgent = getUserAgentDefault();
		// Appends SIM operator, operator name and phone type. An exception here keeps whatever was
		// appended before it.
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);	
			this.mUserAgent = mUserAgent + "Operator=" + tm.getSimOperator() + "; ";
			this.mUserAgent = mUserAgent + "OperatorName=" + tm.getSimOperatorName() + "; ";
			this.mUserAgent = mUserAgent + "PhoneType=" + tm.getPhoneType() + "; ";
		} catch(Exception e) {
			e.printStackTrace();
		}
		saveUserAgent(mUserAgent);
		
		// Offline, no request is made; the ID and ad cache stay as they were.
		if (TerminalStatusUtil.getConnectStatus(context)) {
			// Without a stored ID, createUuid obtains one and reportUuid fetches the ad data. With
			// an ID, the bundled ads are requested directly.
			if (!isUuid()) {
				createUuid();
		    }else{
				loadAdsAll(null);
		    }
		} 	
	}
	
	/**
	 * Requests the bundled ad data and redraws the icons once it arrives.
	 */
	private void loadAdsAll(String adType){

		requestAdsAll(adType, new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
				// Redraws only when icons were enabled in activateGF and auto-refresh is on;
				// drawIcon then continues the refresh chain.
				if (isUseIcon() && mIconRefresh) {
					drawIcon(getIconArray());
				}
			}
			@Override
			public void onStart() {}
			@Override
			public void onFinish() {}
			@Override
			public void onError() {}
		});
		
	}

	/*
	 * RequestAdsAll
	 */
	private void requestAdsAll(String adType, final GameFeatAppControllerListener listener){
		// The flags saved by activateGF are sent as 1 or 0; a flag never saved is sent as 0.
		SharedPreferences mSharedPreferences = getSelfPreference();
		Integer useCustom = (mSharedPreferences.getBoolean(USE_CUSTOM, false)) ? 1 : 0 ;
		Integer useIcon = (mSharedPreferences.getBoolean(USE_ICON, false)) ? 1 : 0 ;
		Integer usePopup = (mSharedPreferences.getBoolean(USE_POPUP, false)) ? 1 : 0 ;
		// The count parameter appears only when icon views are registered; three views give
		// "&count=3".
		String iconCount = (mIconList.size() > 0) ? "&count=" + mIconList.size() : "";
		
	    // The ID and site ID are reloaded here so that a request started right after createUuid or
	    // setSiteId uses current values.
	    mUuid = getUuid();
	    loadSiteId();
		mSiteId = getSiteId();

		// Impression counters come from the Imp section of the previous response. Only the fields
		// for the given adType are filled; a null adType leaves all of them empty.
		JSONObject jsonImp = getImpObject();
		String impFormat = "popup=%s&icon_popup=%s&self_popup=%s&icon=%s&self_icon=%s&custom=%s&isFirstRequest=%d";
		String impPopup = "";
		String impIconPopup = "";
		String impSelfPopup = "";
		String impIcon = "";
		String impSelfIcon = "";
		String impCustom = "";

		try {
			if(adType == "Icons"){
				JSONObject jsonObject = jsonImp.getJSONObject(adType);
				impIcon = jsonObject.getString("imp_icon");
				impSelfIcon = jsonObject.getString("imp_icon_self");
			}else if(adType == "Popups"){
				JSONObject jsonObject = jsonImp.getJSONObject(adType);
				impIconPopup = jsonObject.getString("imp_icon");
				impSelfPopup = jsonObject.getString("imp_popup_self");
				impPopup = jsonObject.getString("imp_popup");
				impSelfIcon = jsonObject.getString("imp_icon_self");
			}else if(adType == "Customs"){
				impCustom = jsonImp.getString(adType);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Reads the flag before clearing it, so only this instance's first request reports 1.
		Integer impFirst = (isFirstRequest) ? 1 : 0 ;
		isFirstRequest = false;
		// For example, adType Customs with a stored Customs value of 5 on the first call yields
		// popup=&icon_popup=&self_popup=&icon=&self_icon=&custom=5&isFirstRequest=1.
		String impQuery = String.format(impFormat, impPopup, impIconPopup, impSelfPopup, impIcon, impSelfIcon, impCustom, impFirst);
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				// The cache is written before the caller is notified, so listeners such as
				// loadAdsAll read the new icon array from preferences.
				savePreloadAdData(response);
				listener.onSuccess();
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		client.get(REQUEST_ADS_ALL_JSON_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&useCustom=" + useCustom + "&useIcon=" + useIcon + "&usePopup=" + usePopup + iconCount + "&" + impQuery, getUserAgent());
	}
	
	
	private void createUuid() {
		// The ID lookup blocks, so it runs in doInBackground; saving and reporting happen in
		// onPostExecute on the main thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String uuid = "";
				AdvertisingIdClient.Info adInfo = null;
				try{
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
					// Uses the advertising ID with its dashes removed.
					uuid = adInfo.getId().toString().replace("-","");
				}
				catch(Exception e){
					// If the advertising ID is unavailable or the lookup throws, a random UUID
					// without dashes is used instead, which is 32 hex characters.
					uuid = UUID.randomUUID().toString().replace("-","");
				}
				return uuid;
			}

			@Override
			protected void onPostExecute(String uuid) {
				// The ID is saved before reportUuid runs, and reportUuid reads mUuid for its
				// query.
				mUuid = uuid;
				saveUuid(mUuid);
				reportUuid(new GameFeatAppControllerListener(){
						@Override
						public void onSuccess() {
							if (isUseIcon() && mIconRefresh) {
								drawIcon(getIconArray());
							}
						}
						@Override
						public void onStart() {}
						@Override
						public void onFinish() {}
						@Override
						public void onError() {}
				});
			}

		};
		task.execute();
	}

	private void reportUuid(final GameFeatAppControllerListener listener) {
		// Reports the new ID with the feature flags and host version. The response is the same
		// bundled ad payload as requestAdsAll, so it fills the cache too.
		SharedPreferences mSharedPreferences = getSelfPreference();
		Integer useCustom = (mSharedPreferences.getBoolean(USE_CUSTOM, false)) ? 1 : 0 ;
		Integer useIcon = (mSharedPreferences.getBoolean(USE_ICON, false)) ? 1 : 0 ;
		Integer usePopup = (mSharedPreferences.getBoolean(USE_POPUP, false)) ? 1 : 0 ;
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				savePreloadAdData(response);
				listener.onSuccess();
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		// The button ID comes from preferences and is an empty string when none is stored.
		String gfButtonId = getGFButtonId();
		client.get(REPORT_UUID_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&useCustom=" + useCustom + "&useIcon=" + useIcon + "&usePopup=" + usePopup + "&site_ver=" + mSiteVer + "&btn_id=" + gfButtonId , getUserAgent());
	}
	
	private void saveUuid(String uuid) {
		 SharedPreferences mSharedPreferences = getSelfPreference();
		 SharedPreferences.Editor e = mSharedPreferences.edit();
		 e.putString(UUID_KEY, uuid);
		 e.commit();
	}

	
	
	/**
	 * All four sections are read before anything is written. If any one is missing or malformed,
	 * nothing is saved and the previous cache stays.
	 */
	private void savePreloadAdData(String response){
		JSONObject json;
		try {
			json = new JSONObject(response);
			JSONArray jsonCustoms = json.getJSONArray("Customs");
			JSONArray jsonIcons = json.getJSONArray("Icons");
			JSONObject jsonPopups = json.getJSONObject("Popups");
			JSONObject jsonImp = json.getJSONObject("Imp");
			SharedPreferences mSharedPreferences = getSelfPreference();
			mSharedPreferences.edit().putString(JSON_CUSTOMS, jsonCustoms.toString()).commit();
			mSharedPreferences.edit().putString(JSON_ICONS, jsonIcons.toString()).commit();
			mSharedPreferences.edit().putString(JSON_POPUPS, jsonPopups.toString()).commit();
			mSharedPreferences.edit().putString(JSON_IMP, jsonImp.toString()).commit();
			// Also stamps the icon receive time through setIconArray.
			setIconArray(jsonIcons);
		} catch (JSONException e) {
		}
		return;
	}

	/**
	 * Copies the button URL and ID from Items into the view. The URL is set first, so a response
	 * without btn_id still updates the URL.
	 */
	private void saveGFButton(GameFeatWallButtonView view, String response){
		JSONObject json;
		try {
			json = new JSONObject(response);
			JSONObject jsonGFButtonObj = json.getJSONObject("Items");
			view.setBtnURL(jsonGFButtonObj.getString("btn_url"));
			view.setBtnId(jsonGFButtonObj.getString("btn_id"));
		} catch (JSONException e) {
		}
		return;
	}

	
	private void setContext(Context pContext){
		this.mContext = pContext;
	}

	/**
	 * Lazily reloads the ID from preferences when the field is null or empty; returns false only
	 * when no ID is stored either.
	 */
	public boolean isUuid() {
		if(mUuid == null || mUuid.length() == 0){
			mUuid = getUuid();
			if(mUuid == null || mUuid.length() == 0){
				return false;
			}
		}
		return true;
	}


	
	/**
	 * Returns an empty string when no ID has been saved.
	 */
	private String getUuid(){
		SharedPreferences mSharedPreferences = getSelfPreference();
		return mSharedPreferences.getString(UUID_KEY, "");
	}
	
	/**
	 * Returns an empty object when no impression data is cached, so the per-type lookups in
	 * requestAdsAll throw and are caught there.
	 */
	private JSONObject getImpObject(){
		JSONObject jsonObject = new JSONObject();
		 try {
			SharedPreferences mSharedPreferences = getSelfPreference();
			jsonObject = new JSONObject(mSharedPreferences.getString(JSON_IMP, ""));
		} catch (JSONException e) {
		}
		return jsonObject;
	}
	
	/**
	 * Returns an empty object when nothing is cached; loadPopupAdDialog then fails its lookups and
	 * reports onViewError.
	 */
	private JSONObject getPopupObject(){
		JSONObject jsonObject = new JSONObject();
		 try {
			SharedPreferences mSharedPreferences = getSelfPreference();
			jsonObject = new JSONObject(mSharedPreferences.getString(JSON_POPUPS, ""));
		} catch (JSONException e) {
		}
		return jsonObject;
	}
	

	private Boolean isUseIcon(){
		SharedPreferences mSharedPreferences = getSelfPreference();
		return mSharedPreferences.getBoolean(USE_ICON, false);
	}
	
	
	/**
	 * Combines adsType's base URL with the ID, site ID, host version and SDK version; the fields
	 * are used as they stand, without being reloaded first.
	 */
	public String getRequestAdsUrl(){
		return adsType.getUrl() + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&site_ver=" + mSiteVer + "&sdk_ver=" + SDK_VERSION;
	}
	
	public String getRequestAdsUrl(String gfButtonId){
		return adsType.getUrl() + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&site_ver=" + mSiteVer + "&btn_id=" + gfButtonId + "&sdk_ver=" + SDK_VERSION;
	}
	
	/**
	 * Despite its name, this only runs the installed-app check through requestAppList;
	 * requestPopupAds does the same.
	 */
	public void requestAds(final GameFeatAppControllerListener listener){
		
		// インストール済みアプリ一覧の取得処理を呼ぶ
		requestAppList(listener);
	}
	
	public void requestPopupAds(final GameFeatAppControllerListener listener){
		
		// インストール済みアプリ一覧の取得処理を呼ぶ
		requestAppList(listener);
		
	}
	
	/**
	 * Two requests run in a chain: the server sends candidate package names, the installed ones
	 * are kept, and postPackage reports them. The listener's callbacks come from whichever step
	 * finishes.
	 */
	private void requestAppList(final GameFeatAppControllerListener listener){
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					JSONArray jsonArray = json.getJSONObject("Items").getJSONArray("packagename");
					JSONArray jsonPackageNames = new JSONArray();
					// 今インストールされているアプリで判定する
					mAppInfoList = null;
					for (int i = 0; i < jsonArray.length(); i++) {
						String packageName = jsonArray.getString(i);
						if (isExistAppli(packageName)) {
							jsonPackageNames.put(packageName);
						}
					}
					// パッケージ情報送信
					postPackage(jsonPackageNames, listener);
				} catch (Exception e) {
					// A malformed response, or a failure while checking installs, ends the chain
					// with onError alone; postPackage is then not called.
					listener.onError();
				}
			}
			public void onStart() {
				listener.onStart();
			}
			// onFinish is not forwarded here because postPackage forwards it on success; the error
			// path below sends onError and then onFinish.
			public void onFinish() {
			}
			public void onError() {
				listener.onError();
				listener.onFinish();
			}
		});
		client.get(REQUEST_APP_LIST_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId);
	}
	
	// 指定パッケージがインストール済みかどうか
	public boolean isExistAppli(String packageName){
		// Fetches the installed application list once and reuses it until requestAppList clears
		// it. Matching is an exact, linear comparison of package names.
		if (mAppInfoList == null) {
			PackageManager pm = mContext.getPackageManager();
			mAppInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		}
		for (ApplicationInfo info : mAppInfoList) {
			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
	

	
	// サーバーにインストールアプリ一覧をPOSTして表示する広告を取得
	private void postPackage(JSONArray jsonPackageNames, final GameFeatAppControllerListener listener){
		
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				listener.onSuccess();
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		// JSON body: {"uuid": ..., "site_id": ..., "packages": [names]}. putOpt leaves out
		// packages when the array is null.
		JSONObject json = new JSONObject();
		try{
			json.put(UUID_KEY, mUuid);
			json.put("site_id", mSiteId);
			json.putOpt("packages", jsonPackageNames);
		}catch(Exception e){}

		client.post(REPORT_INSTALL_APPS_URL, json.toString());		
	}
	
	
	// サーバーからuuidを取得
	public void registUuid(final GameFeatAppControllerListener listener){
		
		// Asks the server for an ID instead of generating one. On success it replaces mUuid and
		// the stored ID before calling onSuccess; a response without Items.uuid triggers onError.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				try{
					JSONObject json = new JSONObject(response);
					mUuid = json.getJSONObject("Items").getString("uuid");
					
					SharedPreferences mSharedPreferences = getSelfPreference();
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putString(UUID_KEY, mUuid);
					e.commit();
					listener.onSuccess();
				}catch(Exception e){
					listener.onError();
				}
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		client.get(REQUEST_UUID_URL);		
	}
	
	
	public boolean isNormalUrl(String url){
		// Returns false only when the URL starts with the DOWNLOAD_URL prefix; URLs that merely
		// contain it elsewhere count as normal.
		if(url.indexOf(DOWNLOAD_URL)==0){
			return false;
		}
		return true;
	}

	/**
	 * Returns the first query parameter named url, decoded as UTF-8. It returns an empty string
	 * when the parameter is absent or the URI cannot be parsed, and onAdClick then does nothing.
	 */
	public String getOtherDlUrl(String url){
		String mUrl = "";
		try {
			URI uri;
			uri = new URI(url);
			// リクエストパラメータ
			List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
			for (NameValuePair valuePair : list) {
				if (valuePair.getName().compareTo("url") == 0){
					mUrl = valuePair.getValue();
					break;
				}
			}

		} catch (Exception e){
			mUrl = "";
		}
		return mUrl;
	}
	
	
	/**
	 * Only download-scheme URLs are parsed and recorded. Any other URL yields an ad object whose
	 * four fields are all empty strings.
	 */
	public GameFeatAd addCpiFromUrl(String url){
		String adid = "";
		String packagename = "";
		String designId = "";
		String btnId = "";
		
		if(url.indexOf(DOWNLOAD_URL)==0){
			try {
				URI uri;
				uri = new URI(url);
				// リクエストパラメータ
				List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
				// If a parameter repeats, the last value wins; id is read as the package name.
				for (NameValuePair valuePair : list) {
					if (valuePair.getName().compareTo(JSON_AD_ID) == 0){
						adid = valuePair.getValue();
					}else if(valuePair.getName().compareTo("id") == 0){
						packagename = valuePair.getValue();
					}else if(valuePair.getName().compareTo("design_id") == 0) {
						designId = valuePair.getValue();
					}else if(valuePair.getName().compareTo("btn_id") == 0) {
						btnId = valuePair.getValue();
					}
				}
				
				// Recorded even when ad_id or id is absent, in which case an empty string serves
				// as the package key.
				addCpi(packagename, adid);
				
			} catch (Exception e){
			}
		}		
		
		return new GameFeatAd( packagename, adid, designId, btnId);
	}
	
	/**
	 * Same parsing as addCpiFromUrl but without the scheme check, so any URL whose query carries
	 * ad_id and id is recorded with an unprefixed ad ID.
	 */
	public GameFeatAd addCpiFromMarketUrl(String url){
		String adid = "";
		String packagename = "";
		String designId = "";
		String btnId = "";
		try {
			URI uri;
			uri = new URI(url);
			// リクエストパラメータ
			List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
			for (NameValuePair valuePair : list) {
				if (valuePair.getName().compareTo(JSON_AD_ID) == 0){
					adid = valuePair.getValue();
				}else if(valuePair.getName().compareTo("id") == 0){
					packagename = valuePair.getValue();
				}else if(valuePair.getName().compareTo("design_id") == 0) {
					designId = valuePair.getValue();
				}else if(valuePair.getName().compareTo("btn_id") == 0) {
					btnId = valuePair.getValue();
				}
			}
			addCpi(packagename, adid);
		} catch (Exception e){}	

		return new GameFeatAd( packagename, adid, designId, btnId);
	}

	/**
	 * Same parsing again, but the CPI is stored with the AD_TYPE_URL prefix, so its later report
	 * goes to the URL conversion endpoint.
	 */
	public GameFeatAd addCpiFromUrlReplaceAd(String url){
		String adid = "";
		String packagename = "";
		String designId = "";
		String btnId = "";
		try {
			URI uri;
			uri = new URI(url);
			// リクエストパラメータ
			List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
			for (NameValuePair valuePair : list) {
				if (valuePair.getName().compareTo(JSON_AD_ID) == 0){
					adid = valuePair.getValue();
				}else if(valuePair.getName().compareTo("id") == 0){
					packagename = valuePair.getValue();
				}else if(valuePair.getName().compareTo("design_id") == 0) {
					designId = valuePair.getValue();
				}else if(valuePair.getName().compareTo("btn_id") == 0) {
					btnId = valuePair.getValue();
				}
			}
			addCpi(packagename, adid, AD_TYPE_URL);
		} catch (Exception e){
		}	

		return new GameFeatAd( packagename, adid, designId, btnId);
	}
	
	/**
	 * CPI保存用メソッド
	 * 
	 * @param packageName
	 * @param adid
	 * @param adType
	 */
	public void addCpi(String packageName, String adid, String adType){
		// Tags the ad ID with the type prefix before storing; for example, AD_TYPE_POPUP with 42
		// stores ad_popup_42.
		addCpi(packageName, adType + adid); 
	}

	/**
	 * CPI保存用メソッド
	 * 
	 * @param packageName
	 * @param adid
	 */
	private void addCpi(String packageName, String adid){
		// Reads the whole CPI map, replaces this package's entry and writes the map back. The
		// caller must pass a non-null package name.
		JSONObject json = getCpi();
		if(json == null){
			json = new JSONObject();
		}

		try {
			// A package keeps only its latest click: a new click replaces the ad ID, restarts the
			// 24-hour window and resets cv_time.
			if (json.has(packageName)) {
				json.remove(packageName);
			}
			JSONObject obj = new JSONObject();
			obj.put(JSON_AD_ID, adid);
			// For example, a click at T ms stores expire = T + 86,400,000 and cv_time = 0.
			obj.put(JSON_EXPIRE, System.currentTimeMillis() + CPI_LIMIT_TERM);
			obj.put(JSON_CV_TIME, 0);
			json.put(packageName, obj);

			SharedPreferences mSharedPreferences = getSelfPreference();
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(CPI_KEY, json.toString());
			e.commit();
		} catch (Exception e) {}
	}

	/**
	 * Returns null when nothing parsable is stored; callers replace that with an empty object.
	 */
	private JSONObject getCpi() {
		SharedPreferences mSharedPreferences = getSelfPreference();
		try {
			return new JSONObject(mSharedPreferences.getString(CPI_KEY, ""));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 有効期限内のCPIを発報する処理
	 * 
	 * @param cvPackageName
	 */
	public void sendCpi(String cvPackageName) {
		// Reports a conversion for the given package if its stored click has not expired. Expired
		// entries for that package are dropped, and the map is saved back in both cases.
		JSONObject json = getCpi();
		if(json == null){
			json = new JSONObject();
		}
		// Only the entry whose key equals cvPackageName is processed; other entries stay
		// untouched, including expired ones.
		for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
			String packageName = iterator.next();
			if (packageName.equals(cvPackageName)) {
				try {
					JSONObject obj = json.getJSONObject(packageName);
					// Within the window, the entry is reported and stays stored until the report
					// succeeds. Past the window, it is removed through the key iterator without
					// reporting.
					if(System.currentTimeMillis() < obj.getLong(JSON_EXPIRE)){
						// 有効期限内のCPIは発報処理を行う
						String adid = obj.getString(JSON_AD_ID);
						long cvTime = obj.getLong(JSON_CV_TIME);
						sendCpi(packageName, adid, cvTime);	
					} else {
						// 有効期限が過ぎたデータはjsonとして保持しない
						iterator.remove();
					}
				} catch (Exception e) {
				}
			}
		}
		// The map is written back after the loop, so an expired entry removed above is also gone
		// from preferences.
		SharedPreferences mSharedPreferences = getSelfPreference();
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putString(CPI_KEY, json.toString());
		e.commit();
	}

	/**
	 * Retries reports that failed earlier. A non-zero cv_time marks a failed report, and that
	 * original timestamp is sent again. Expiry is not checked here.
	 */
	public void reSendCpi() {
		JSONObject json = getCpi();
		if(json == null){
			json = new JSONObject();
		}
		for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
			String packageName = iterator.next();
			try {
				JSONObject obj = json.getJSONObject(packageName);
				long cvTime = obj.getLong(JSON_CV_TIME);
				if (cvTime > 0){
					// 送信に失敗したCPIを再送する
					String adid = obj.getString(JSON_AD_ID);
					sendCpi(packageName, adid, cvTime);	
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Only the exact string "url" selects the URL click endpoint; any other value, such as
	 * "custom", selects the default one.
	 */
	public void setSendClickUrl(String url){
		if(url.equals("url")){
			sendClickUrl = SEND_CLICK_URL_URL;
		}else{
			sendClickUrl = SEND_CLICK_URL;
		}
	}
	
	/**
	 * Reports the click without waiting, and no callback reacts to the outcome. The endpoint is
	 * whatever sendClickUrl holds at call time.
	 */
	public void sendClick(final GameFeatAd adinfo) {
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
			}
			public void onStart() {
			}
			public void onFinish() {
			}
			public void onError() {
			}
		});

				client.get(sendClickUrl + "?pid=" + adinfo.getPackagename() + "&uuid=" + mUuid + "&site_id=" + mSiteId
								+ "&ad_id=" + adinfo.getAdID() + "&design_id=" + adinfo.getDesignId() + "&btn_id=" + adinfo.getBtnId());		
		
	}
	
	/**
	 * Sends one conversion report. Success removes the package from the stored map; failure stamps
	 * the first failure time so that reSendCpi can retry it.
	 */
	private void sendCpi(final String packageName, final String adid, final long cvTime){

		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			// The map is re-read from preferences rather than captured, so entries changed since
			// the request started are kept.
			public void onSuccess(String response) {
				try {
					JSONObject json = getCpi();
					if(json == null){
						json = new JSONObject();
					}
					json.remove(packageName);
					SharedPreferences mSharedPreferences = getSelfPreference();
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putString(CPI_KEY, json.toString());
					e.commit();
				} catch (Exception e) { }
			}
			public void onStart() {
			}
			public void onFinish() {
			} 
			public void onError() {
				try {
					JSONObject json = getCpi();
					if(json == null){
						json = new JSONObject();
					}
					JSONObject obj = json.getJSONObject(packageName);
					// Only the first failure is stamped; retries that fail keep the original
					// cv_time.
					if (cvTime == 0){
						obj.put(JSON_CV_TIME, System.currentTimeMillis());
						json.remove(packageName);
						json.put(packageName, obj);
						SharedPreferences mSharedPreferences = getSelfPreference();
						SharedPreferences.Editor e = mSharedPreferences.edit();
						e.putString(CPI_KEY, json.toString());
						e.commit();
					}
				} catch (Exception e) {
				}
			}
		});

		// A first attempt sends the current time, while a retry sends the stored failure time.
		long time = cvTime;
		if(time == 0){
			time = System.currentTimeMillis();
		}
		
	
		// Routes by prefix and strips it; for example, ad_icon_12 goes to the icon endpoint as
		// ad_id=12. An unprefixed ID goes to the plain endpoint unchanged.
		if (adid.startsWith(AD_TYPE_POPUP)){
			String adid_num = adid.replace(AD_TYPE_POPUP, "");
			client.get(SEND_CPI_POPUP_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid_num + "&cv_time=" + time);
			
		} else if (adid.startsWith(AD_TYPE_ICON)){
			String adid_num = adid.replace(AD_TYPE_ICON, "");
			client.get(SEND_CPI_ICON_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid_num + "&cv_time=" + time);
		} else if (adid.startsWith(AD_TYPE_URL)){
			String adid_num = adid.replace(AD_TYPE_URL, "");
			client.get(SEND_CPI_URL_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid_num + "&cv_time=" + time);
		} else {
			client.get(SEND_CPI_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid + "&cv_time=" + time);
		}
	}
	
	
	/**
	 * Reports the click, then opens the store details page for the package. Any exception,
	 * including a missing store app, is swallowed.
	 */
	public void startMarket(Context context, GameFeatAd adinfo){
		try{
			sendClick(adinfo);
			startOtherAppli(context, "market://details?id=" + adinfo.getPackagename().toString());
		}catch(Exception e){}
	}


	public void startBrowser(Context context, GameFeatAd adinfo, String url){
		try{
			sendClick(adinfo);
			startOtherAppli(context, url);
		}catch(Exception e){}
	}

	/**
	 * NEW_TASK lets this start an activity from a non-Activity context such as mContext;
	 * MULTIPLE_TASK is added with it.
	 */
	public void startOtherAppli(Context context, String url){
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
	}

	public void startAppli(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		context.startActivity(intent);
	}
	
	
	/**
	 * The time parameter makes each call return a distinct URL.
	 */
	public String getOverlayUrl(int width, int height){
		return REQUEST_OVERLAY + "?" + "uuid=" + mUuid + "&site_id=" + mSiteId
				+ "&w=" + width + "&h=" + height + "&time=" + System.currentTimeMillis();
	}
	
	/**
	 * Fetches an image through the image request class and hands the result to the listener.
	 */
	public void getBanner(final GameFeatAsyncRequestImageListener listener){
		final GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
		client.get(REQUEST_BANNER + "?" + "uuid=" + mUuid + "&site_id=" + mSiteId);	
	}	
	
	public void getRectBanner(final GameFeatAsyncRequestImageListener listener){
		final GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
		client.get(REQUEST_RECT_BANNER + "?" + "uuid=" + mUuid + "&site_id=" + mSiteId);
	}
	
	
	/**
	 * Every cached value in this class lives in this private, package-named file. A null mContext
	 * makes this throw.
	 */
	private SharedPreferences getSelfPreference() {
		return mContext.getSharedPreferences(CONFIG_FILE_NAME + "_" + mContext.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Opens the same-named preferences file of another package through a restricted package
	 * context; returns null if that fails.
	 */
	private SharedPreferences getOtherPreference(String packageName) {
		SharedPreferences mSharedPreferences = null;
		try {
		    Context context = mContext.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
			mSharedPreferences = context.getSharedPreferences(CONFIG_FILE_NAME + "_" + packageName, Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
	    return mSharedPreferences;
	}

	/**
	 * Last dialog created by loadPopupAdDialog, kept so that closePopupAd can dismiss it.
	 */
	private GameFeatPopupDialog dialog;
	
	public void closePopupAd(){
		if(dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Values at or below 0 and Integer.MAX_VALUE are ignored, and the previous setting stays.
	 */
	public void setPopupProbability(int prob){
		if(prob > 0 && prob < Integer.MAX_VALUE){
			popup_probability = prob;
		}
	}
	
	/**
	 * Draws n in the range 1 to popup_probability and shows the popup only when n equals the
	 * maximum, so the chance is about 1 in popup_probability.
	 */
	private boolean isDispPopupAd(){
		int min=1;
		// Worked example: with popup_probability 4 and Math.random() = 0.12345, 1234 % 4 = 2 gives
		// n = 3, so no popup; only a remainder of 3 shows one.
		int n = (int)( Math.random() * 10000) % (popup_probability - min +1 ) + min ; 
		if( n == popup_probability ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Landscape maps to the landscape mode; portrait, square and any other value map to portrait.
	 */
	private int checkOrientation(Activity activity){
		Configuration config = activity.getResources().getConfiguration(); 
		int displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT; 
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			displayMode = GameFeatPopupDialog.DISPLAY_LANDSCAPE;
		} else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){ 
			displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;
		} else if(config.orientation == Configuration.ORIENTATION_SQUARE){ 
			displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;
		} 		
		return displayMode;
	}	
	
	
	/**
	 * Shows a popup with a no-op listener. When offline or skipped by probability, nothing happens
	 * and no callback runs.
	 */
	public void showPopupAdDialog(final Activity activity){
		if(TerminalStatusUtil.getConnectStatus(activity)){
			if(isDispPopupAd()){
			int displayMode = checkOrientation(activity);
			String popupMode = null;
			GameFeatPopupListener listener = new GameFeatPopupListener() {
				@Override
				public void onViewSuccess() {
					}
				@Override
				public void onViewError() {
					}
				@Override
				public void onClickFinished() {
					}
				@Override
				public void onClickClosed() {
					}
				@Override
				public void onDismiss() {
					}
				
			};
			loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		}		
	}
	
	/**
	 * Offline calls get onViewError, but a popup skipped by probability produces no callback.
	 */
	public void showPopupAdDialog(final Activity activity, GameFeatPopupListener listener){
		if(TerminalStatusUtil.getConnectStatus(activity)){
			if(isDispPopupAd()){
			int displayMode = checkOrientation(activity);
			String popupMode = null;
			loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		}else {
			listener.onViewError();
		}	
	}

	/**
	 * Exit variant: the EXIT mode is passed to the dialog, and a finished click moves the task to
	 * the background.
	 */
	public void showExitPopupAdDialog(final Activity activity){
		if(TerminalStatusUtil.getConnectStatus(activity)){
			if(isDispPopupAd()){
			int displayMode = checkOrientation(activity);
			String popupMode = "EXIT";
			GameFeatPopupListener listener = new GameFeatPopupListener() {
				@Override
				public void onViewSuccess() {
					}
				@Override
				public void onViewError() {
					}
				@Override
				public void onClickFinished() {
					activity.moveTaskToBack(true);
					}
				@Override
				public void onClickClosed() {
					}
				@Override
				public void onDismiss() {
					}
			};
			loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		}		
	}
	
	/**
	 * Exit variant with the caller's listener; offline calls get onViewError.
	 */
	public void showExitPopupAdDialog(final Activity activity, GameFeatPopupListener listener){
		if(TerminalStatusUtil.getConnectStatus(activity)){
			if(isDispPopupAd()){
				int displayMode = checkOrientation(activity);
				String popupMode = "EXIT";
				loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		} else {
			listener.onViewError();
		}			
	}
	
	/**
	 * Builds the dialog from the cached Popups section, not from a new request, so requestAdsAll
	 * or reportUuid must have filled the cache. A missing Popup field or Icon array reports
	 * onViewError.
	 */
	private void loadPopupAdDialog(final Activity activity, final GameFeatPopupListener listener, int displayMode, String popupMode){
		if(TerminalStatusUtil.getConnectStatus(activity)){
			try {
				JSONObject popupJsonObject = getPopupObject();
				JSONObject popupDetail = popupJsonObject.getJSONObject("Popup");
				JSONArray iconJsonArray = popupJsonObject.getJSONArray("Icon");

				// Replaces the previously tracked dialog; closePopupAd afterwards only reaches
				// this new one.
				dialog = new GameFeatPopupDialog(activity, listener);
				dialog.setParams(displayMode,
						popupDetail.getString("redirect_url"), 
						popupDetail.getString("link_type"),
						popupDetail.getString("package_name"),
						popupDetail.getString("ad_id"),
						popupDetail.getString("banner_url"),
						iconJsonArray,
						popupMode);
				dialog.show();
			} catch (JSONException e) {
				listener.onViewError();
			}
		} else {
			listener.onViewError();
		}
	}
	
	public String getPopupApiUrl(){
		return REQUEST_POPUPAD + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&time=" + System.currentTimeMillis();
	} 
	/**
	 * icon_num goes into the count parameter, and the time parameter makes each URL distinct.
	 */
	public String getIconApiUrl(int icon_num){
		return REQUEST_ICONAD + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&count=" + icon_num + "&time=" + System.currentTimeMillis();
	}
	
    /**
     * Reads the site ID from the host manifest's meta-data. A missing meta-data bundle or key
     * throws inside the try, and mSiteId keeps its previous value.
     */
    public void loadSiteId(){
		try {
		    ApplicationInfo app = null;
			app = mContext.getPackageManager().getApplicationInfo( mContext.getPackageName(), PackageManager.GET_META_DATA );
			 mSiteId = app.metaData.get(META_SITE_ID).toString();
		} catch (Exception e) {
		}		
    }
    
	public void setSiteId(String siteId){
		 mSiteId = siteId;
	}
	
	public String getSiteId(){
		return mSiteId;
	}
	
	public void setAdsType(GFAdsType adsType) {
		this.adsType = adsType;
	}
	public GFAdsType getAdsType() {
		return adsType;
	}
	
	public void log(String msg) {
	}
	
	/**
	 * Does nothing once a list has been loaded. Otherwise it drops the old list, then either
	 * requests the list and retries failed conversions, or registers an ID first and requests the
	 * list afterwards.
	 */
	public void initAds(){

		if (isAdsTaskFinished()) {
			return;
		}
		
		if (adsList != null) {
			adsList.clear();
			adsList = null;
		}
		if (isUuid()) {
			requestAdsListJson();
			log("UUID_INITIALIZED");
			reSendCpi();
		}else{
			requestRegistUuidTask();
		}
	}
	
	/**
	 * Same as initAds but without the early return, so an already-loaded list is fetched again.
	 */
	public void updateAds(){
		if (adsList != null) {
			adsList.clear();
			adsList = null;
		}
		if (isUuid()) {
			requestAdsListJson();
			log("UUID_INITIALIZED");
			reSendCpi();
		}else{
			requestRegistUuidTask();
		}
	}
	
	/**
	 * Returns null until a list request has parsed successfully, and again while a new request is
	 * running.
	 */
	public List<AdsDto> getAdsList() {
		if (isAdsTaskFinished()) {
			return adsList;
		} else {
			return null;
		}
	}
	
	/**
	 * Uses mUuid as it is at call time, together with the given site ID and ad ID.
	 */
	public String makeDetailUrl(String siteId, String adId) {
		return REQUEST_AD_DETAIL_URL + "/?uuid=" + mUuid + "&site_id=" + siteId + "&ad_id=" + adId;
	}
	
	/**
	 * Starts the task that loads the app icon images for the parsed list, with this controller
	 * passed to it.
	 */
	private void getAppIconImage(){
		GameFeatAsyncRequestAdsIconTask requestAdsTask = new GameFeatAsyncRequestAdsIconTask(mContext, this);
		requestAdsTask.execute();
	}
	
	/**
	 * Requests the ad list only after the server-issued ID has been stored, so that the list
	 * request carries it.
	 */
	private void requestRegistUuidTask(){
		 registUuid(new GameFeatAppControllerListener() {
			 	public void onSuccess(){
			 		requestAdsListJson();
			 	}
				@Override
				public void onError() {
				}
				@Override
				public void onFinish() {
				}
				@Override
				public void onStart() {
				}
		 });
	}

	private void requestAdsListJson(){
		// Marks the list as not ready before starting, so getAdsList returns null while this
		// request runs.
		isAdsTaskFinished = false;
		// Cancels a request still in flight so that an older response cannot overwrite the newer
		// list.
		if (clientAdsListTask != null) {
			clientAdsListTask.cancel(true);
			clientAdsListTask = null;
			if (adsList != null) {
				adsList.clear();
				adsList = null;
			}
		}
	    mUuid = getUuid();
	    loadSiteId();
		mSiteId = getSiteId();
		clientAdsListTask = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onStart() {
			}
			@Override
			public void onSuccess(String response) {
				try {
					
					// The response must be a JSON array of ad objects. Any missing field aborts
					// the whole parse, and isAdsTaskFinished then stays false.
					JSONArray jsonArray = new JSONArray(response);
					adsList = new ArrayList<AdsDto>(jsonArray.length());
					
					for (int i = 0; i < jsonArray.length(); i++) {
						AdsDto dto = new AdsDto();
						
						// jsonの読み出し
						JSONObject jo = jsonArray.getJSONObject(i);
						
						dto.setAdId(jo.getString("ad_id"));
						dto.setAppId(jo.getString("app_id"));
						dto.setAppIconUrl(jo.getString("app_icon_url"));
						dto.setDescription(jo.getString("description"));
						dto.setDetailUrl(makeDetailUrl(mSiteId, dto.getAdId()));
						dto.setDlType(jo.getString("dl_type"));
						String entry = jo.getString("has_entry");
						// has_entry is compared as the string "1" here, while getCustomAds reads
						// it as an integer.
						dto.setHasEntry("1".equals(entry));
						dto.setScheme(jo.getString("scheme"));
						dto.setTitle(jo.getString("title"));
						dto.setUrl(jo.getString("url"));
						
						adsList.add(dto);
					}
					
					// 終了日時のセット
					isAdsTaskFinished = true;
					receiveAdsListCal = Calendar.getInstance();
					
					getAppIconImage();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Clearing the field here makes isAdsTaskStarted return false once the request has
			// ended.
			public void onFinish() {
				clientAdsListTask = null;
			}
			public void onError() {
				isAdsTaskFinished = false;
			}
		});
		String gfButtonId = getGFButtonId();
		clientAdsListTask.get(REQUEST_ADS_LIST_JSON_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&type=json" + "&site_ver=" + mSiteVer + "&btn_id=" + gfButtonId + "&sdk_ver=" + SDK_VERSION);
	}
	
	public boolean isAdsTaskFinished() {
		return isAdsTaskFinished;
	}
	/**
	 * True only while requestAdsListJson's request has not yet finished.
	 */
	public boolean isAdsTaskStarted() {
		if (clientAdsListTask == null) {
			return false;
		} else {
			return true;
		}
	}


	public Calendar getReciveAdsListCal() {
		return receiveAdsListCal;
	}

	public Calendar getRecireciveAdsIconCal() {
		return receiveAdsIconCal;
	}
	public void setRecireciveAdsIconCal(Calendar receiveAdsIconCal) {
		this.receiveAdsIconCal = receiveAdsIconCal;
	}

	/**
	 * Reads the cached Icons section; returns an empty array when nothing parsable is stored.
	 */
	public JSONArray getIconArray(){
		JSONArray jsonArray =new JSONArray();
		 try {
			 SharedPreferences mSharedPreferences = getSelfPreference();
			 jsonArray = new JSONArray(mSharedPreferences.getString(JSON_ICONS, ""));
		} catch (JSONException e) {
		}
		return jsonArray;
	}

	public String getGFButtonUrl(){
		 SharedPreferences mSharedPreferences = getSelfPreference();
		 return mSharedPreferences.getString(JSON_GF_BUTTON_URL, "");
	}

	public String getGFButtonId(){
		SharedPreferences mSharedPreferences = getSelfPreference();
		return mSharedPreferences.getString(JSON_GF_BUTTON_ID, "");
	}
	
	/**
	 * The Icon value is read as a string and parsed again as an array; any failure returns an
	 * empty array.
	 */
	public JSONArray getPopupIconArray(){
		JSONObject jsonObject =new JSONObject();
		JSONArray jsonArray =new JSONArray();
		try {
			SharedPreferences mSharedPreferences = getSelfPreference();
			jsonObject = new JSONObject(mSharedPreferences.getString(JSON_POPUPS, ""));
			jsonArray = new JSONArray(jsonObject.getString("Icon"));
		} catch (JSONException e) {
		}
		return jsonArray;
	}
	
	public void setIconArray(JSONArray iconArray) {
		setRecireciveAdsIconCal(Calendar.getInstance());
		this.iconArray = iconArray;
	}
	
	/**
	 * Views beyond the first 20 are silently ignored.
	 */
	public void setIconView(GameFeatIconView iconView) {
		if (mIconList.size() < 20) {
			mIconList.add(iconView);
		}
	}

	/**
	 * Only replaces the list; views already shown keep their content but receive no further
	 * updates.
	 */
	public void resetIconList() {
		mIconList = null;
		mIconList = new ArrayList<GameFeatIconView>();
	}
	
	/**
	 * Values below 10 are raised to 10; for example, 5 becomes 10 and 30 stays 30.
	 */
	public void setRefreshInterval(int sec) {
		sec = (sec < 10) ? 10 : sec;
		mRefreshInterval = sec;
	}
	
	public void setIconTextColor(int color) {
		mTextColor = color;
	}

	public void setIconTextDisplay(Boolean flag) {
		mTextDisplay = flag;
	}
	
	public int getIconTextColor() {
		return mTextColor;
	}
	
	/**
	 * Fills registered view i with ad i. Views beyond the number of ads are cleared and left
	 * empty. It then requests fresh data, and the callback schedules the next redraw while
	 * auto-refresh is on, which forms the refresh loop.
	 */
	public void drawIcon(JSONArray ads) {
		int i = 0;
		// The Handler binds to the calling thread's Looper, so this must run on a Looper thread,
		// normally the UI thread, where the view loads are posted.
		final Handler handler = new Handler();
		for (final GameFeatIconView iconView : mIconList) {
			iconView.unsetView();
			iconView.setDisplayText(mTextDisplay);
			// An ad entry missing any field leaves its view cleared; the loop still moves on to
			// the next view.
			if (i < ads.length()) {
				try {
					final String iconUrl = ads.getJSONObject(i).getString("app_icon_url");
					final String redirectUrl = ads.getJSONObject(i).getString("redirect_url");
					final String appName = ads.getJSONObject(i).getString("app_name");
					final String linkType = ads.getJSONObject(i).getString("link_type");
					final String packagename = ads.getJSONObject(i).getString("package_name");
					final String adid = ads.getJSONObject(i).getString("ad_id");
					handler.post(new Runnable() {
						public void run() {
							iconView.loadIconView(iconUrl, redirectUrl, linkType, appName, packagename, adid);
						}
					});
				} catch (Exception e) {
				}
			}
			i++;
		}
		String adType;
		if(adTypeIsIcon){
			adType = "Icons";
		} else {
			adType = "Popups";
		}
		// Redraws are rescheduled on both success and error, so the loop keeps running offline
		// until stopIconAd clears mIconRefresh.
		requestAdsAll(adType, new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
				if (mIconRefresh) {
					startIconUpdate();
				}
			}
			@Override
			public void onStart() {}
			@Override
			public void onFinish() {}
			@Override
			public void onError() {
				if (mIconRefresh) {
					startIconUpdate();
				}
			}
		});
	}
	public void drawGFButton(final GameFeatWallButtonView view) {
		drawGFButton(view, "");
	}
	/**
	 * Fetches the button settings for the tag, stores them in the view, then loads the image from
	 * the returned button URL into the view's ImageView.
	 */
	public void drawGFButton(final GameFeatWallButtonView view, String tag) {
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				saveGFButton(view, response);
				getBanner(new GameFeatAsyncRequestImageListener(){
					@Override
					public void onSuccess(Bitmap bmp) {
						ImageView imageView = view.getImageView();
						imageView.setImageBitmap(bmp);
					}
					@Override
					public void onStart() {}
					@Override
					public void onFinish() {}
					@Override
					public void onError() {}
				}, view.getBtnURL());
			}
			public void onStart() {
			}
			public void onFinish() {
			}
			public void onError() {
			}
		});
		client.get(REQUEST_WALL_BTN + "?uuid=" + mUuid +
						"&site_id=" + mSiteId +
						"&tag=" + tag ,
					getUserAgent());
	}
	

	/**
	 * Schedules one redraw after mRefreshInterval seconds; repetition comes from drawIcon
	 * rescheduling in its own callback.
	 */
	protected void startIconUpdate() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Cancels any pending timer first, so at most one scheduled redraw exists.
		stopIconUpdate();
		adTypeIsIcon = true;
		mTimer = new Timer(false);
		mTask = new TimerTask() {
			@Override
			public void run() {
				// The timer thread posts to mHandler so that drawIcon runs on the thread that
				// created it.
				mHandler.post(new Runnable() {
				    public void run() {
				    	drawIcon(getIconArray());
				    }
				});
			}
		};
		// One-shot delay in milliseconds; for example, 30 s gives 30,000 ms.
		mTimer.schedule(mTask, mRefreshInterval*1000);
	}
	
	/**
	 * Cancels the pending task and its timer thread; when mTask is null, nothing is scheduled and
	 * nothing happens.
	 */
	protected void stopIconUpdate() {
		if (mTask != null) {
			mTask.cancel();
			mTimer.purge();
			mTimer.cancel();
			mTask = null;
		}
	}

	/**
	 * Turns on auto-refresh and reports an icon impression for the site. Before configure has run,
	 * it draws from the cache at once; after configure, it waits one interval for the timer.
	 */
	public void startIconAd(){
		mIconRefresh = true;
		if (!initLoad) {
			drawIcon(getIconArray());
		} else {
			startIconUpdate();
		}
		reportIconMediaImp();
	}
	/**
	 * Clears mIconRefresh after cancelling, so a request already in flight in drawIcon does not
	 * schedule another redraw.
	 */
	public void stopIconAd(){
		stopIconUpdate();
		mIconRefresh = false;
	}
	
	/**
	 * Reports only the site ID and user agent, with no device ID.
	 */
	private void reportIconMediaImp(){
		loadSiteId();
		mSiteId = getSiteId();
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {}
			public void onStart() {}
			public void onFinish() {}
			public void onError() {}
		});
		
		client.get(SEND_IMP_ICON_MEDIA_URL + "?site_id=" + mSiteId, getUserAgent());
		
	}
	
	/**
	 * Fetches an image from an arbitrary URL, as used for the wall button image.
	 */
	public void getBanner(GameFeatAsyncRequestImageListener listener, String url){
		GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
		client.get(url);
	}
	
	/**
	 * Toggles only the flag; it neither starts nor stops a scheduled redraw.
	 */
	public void setAutoRefresh(Boolean flag) {
		mIconRefresh = flag;
	}
	

	/**
	 * The checks run in order. URLs containing market anywhere are recorded and opened directly;
	 * gfbrowser URLs open their url parameter; normal URLs open in the child activity;
	 * download-scheme URLs are recorded and sent to the store.
	 */
	public void onAdClick(String url) {
		if (url.indexOf("market") >= 0) {
			GameFeatAd adinfo = addCpiFromMarketUrl(url);
			startBrowser(mContext, adinfo, url);
		} else if (url.indexOf("gfbrowser") >= 0) {
			String dlUrl = getOtherDlUrl(url);
			// A gfbrowser URL without a url parameter is ignored, with no click or CPI recorded.
			if (dlUrl.length() > 0) {
				GameFeatAd adinfo = addCpiFromMarketUrl(url);
				startBrowser(mContext, adinfo, dlUrl);
			}
		} else if(isNormalUrl(url)){
			Intent i = new Intent(mContext, GameFeatAppChildActivity.class);
			i.putExtra("url", url);
			mContext.startActivity(i);
		} else {
			GameFeatAd adinfo = addCpiFromUrl(url);
			startMarket(mContext, adinfo);
		}
	}
	
	/**
	 * Selects the default click endpoint, then handles the offer's store URL.
	 */
	public void onAdStoreClick(HashMap<String,String> map) {
		setSendClickUrl("custom");
		String url = map.get("url");
		onAdClick(url);
	}
	
	/**
	 * Same as onAdStoreClick but opens the review detail URL that getCustomAds built.
	 */
	public void onAdReviewClick(HashMap<String,String> map) {
		setSendClickUrl("custom");
		String url = map.get("urlReview");
		onAdClick(url);
	}

	/**
	 * Hides the registered views with GONE, so they also give up their layout space; visibleIconAd
	 * reverses this.
	 */
	public void invisibleIconAd(){
		for (final GameFeatIconView iconView : mIconList) {
			iconView.setVisibility(GameFeatIconView.GONE);
		}
	}
	
	public void visibleIconAd(){
		for (final GameFeatIconView iconView : mIconList) {
			iconView.setVisibility(GameFeatIconView.VISIBLE);
		}
	}
	
	/**
	 * Handles market URLs. If the package matches a cached custom offer, it is processed as a
	 * URL-type ad and true is returned; otherwise the store URL is opened directly and false is
	 * returned.
	 */
	public boolean openStoreUrl(String url) {
		
		if (url.startsWith("market:")) {
			// 広告クリック
			String regexString = "id=([^&=]+)";
		    Pattern pattern = Pattern.compile(regexString);
		    Matcher matcher = pattern.matcher(url);
		    
		    if (matcher.find()) {
		    	String packageName = matcher.group(1);
		    	
		    	String adUrl = getGfAdUrl(packageName);
		    	if (adUrl != "") {
		    		// Gfの広告である
		    		setSendClickUrl("url");
		    		onUrlAdClick(adUrl);
		    		return true;
		    		
		    	} else {
		    		// Gfの広告ではない
		    		Uri uri = Uri.parse(url);
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    		mContext.startActivity(intent);
		    		return false;
		    	}
		    }
		}
		
		// Non-market URLs and market URLs without an id parameter return false without opening
		// anything.
		return false;
	}

	/**
	 * Returns the url of the first cached custom offer whose scheme field equals the package name.
	 * It returns an empty string when there is no match, no cache, or a malformed entry, and a
	 * malformed entry ends the search.
	 */
	private String getGfAdUrl(String packageName) {
		JSONArray customArray = new JSONArray();
		try {
			SharedPreferences mSharedPreferences = getSelfPreference();
			customArray = (new JSONArray(mSharedPreferences.getString(JSON_CUSTOMS, "")));
		} catch (JSONException e) {
			return "";
		}
		
		for(int i = 0; i < customArray.length(); i++ ){
			try {
				JSONObject jo = (customArray.getJSONObject(i));
				String scheme = jo.getString("scheme");
				String urlString = jo.getString("url");
				if (packageName.equals(scheme)) {
					return urlString;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	/**
	 * Mirrors onAdClick, but each click is recorded with the AD_TYPE_URL prefix so that its
	 * conversion reaches the URL endpoint.
	 */
	private void onUrlAdClick(String url) {
		if (url.indexOf("market") >= 0) {
			GameFeatAd adinfo = addCpiFromUrlReplaceAd(url);
			startBrowser(mContext, adinfo, url);
		} else if (url.indexOf("gfbrowser") >= 0) {
			String dlUrl = getOtherDlUrl(url);
			if (dlUrl.length() > 0) {
				GameFeatAd adinfo = addCpiFromUrlReplaceAd(url);
				startBrowser(mContext, adinfo, dlUrl);
			}
		} else if(isNormalUrl(url)){
			Intent i = new Intent(mContext, GameFeatAppChildActivity.class);
			i.putExtra("url", url);
			mContext.startActivity(i);
		} else {
			GameFeatAd adinfo = addCpiFromUrlReplaceAd(url);
			startMarket(mContext, adinfo);
		}
	}
	
}
