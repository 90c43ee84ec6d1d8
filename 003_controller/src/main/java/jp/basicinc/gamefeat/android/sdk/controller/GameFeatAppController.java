/*
 * Central controller for an ad SDK. It keeps per-app state (UUID, site ID, user agent, cached ad
 * JSON and pending install conversions) in a private SharedPreferences file, and it calls a REST
 * API through async request objects. Setup runs through activateGF or init, then configure, which
 * resolves the site ID and UUID and then either registers a new UUID or preloads every ad type;
 * savePreloadAdData caches the response, which custom, icon and popup display code read later. Ad
 * clicks are routed by URL shape and record a conversion entry that sendCpi and reSendCpi report
 * and clear on success. Registered icon views are refreshed by a cycle of drawIcon, a new ad
 * request and a one-shot timer.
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
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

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
 * A Context must be set through init, activateGF or getIncetance before any method that touches
 * preferences, because every preference lookup goes through mContext.
 */
public class GameFeatAppController {

    /**
     * Filled by the first constructor call or by getIncetance; later constructions leave it
     * pointing at that first object.
     */
    private static GameFeatAppController instance;
    /**
     * Loaded from manifest meta-data by loadSiteId or set by setSiteId, and sent as site_id in
     * nearly every request URL.
     */
    private String mSiteId;
    /**
     * Either a 32-character hex string made by createUuid, a server-issued value from registUuid,
     * one found in another app's preferences, or the empty string when none exists.
     */
    public String mUuid;
    public String mSiteVer;
    private Context mContext;
    public String mTag;
    /**
     * Supplies the base URL used by both getRequestAdsUrl overloads.
     */
    private GFAdsType adsType = GFAdsType.DEFAULT;

    private static final String API_VERSION = "v1";
    /**
     * Base for every endpoint constant below; each one appends its own path to it.
     */
    public static final String API_DOMAIN = "https://www.adsdk.example/api/" + API_VERSION + "/";
    private static final String REQUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
    private static final String REPORT_UUID_URL = API_DOMAIN + "reportUUID.json";
    private static final String REQUEST_APP_LIST_URL = API_DOMAIN + "requestAppList.json";
    private static final String REPORT_INSTALL_APPS_URL = API_DOMAIN + "reportInstallApps";
    private static final String REQUEST_ADS_LIST_JSON_URL = API_DOMAIN + "requestAds";
    private static final String REQUEST_AD_DETAIL_URL = API_DOMAIN + "requestAdDetail";
    private static final String REQUEST_ADS_ALL_JSON_URL = API_DOMAIN + "requestAdsAll.json";
    private static final String REQUEST_WALL_BTN = API_DOMAIN + "requestWallBtn.json";
    private static final String SEND_CPI_URL = API_DOMAIN + "reportCv/";
    private static final String SEND_CPI_ICON_URL = API_DOMAIN + "reportIconCv/";
    private static final String SEND_CPI_POPUP_URL = API_DOMAIN + "reportPopupCv/";
    private static final String SEND_IMP_ICON_MEDIA_URL = API_DOMAIN + "reportIconMediaImp.json";
    private static final String SEND_CLICK_URL = API_DOMAIN + "reportClick/";
    /**
     * Custom scheme prefix: isNormalUrl and addCpiFromUrl treat a URL that starts with it as an
     * in-SDK download link rather than a page to open.
     */
    private static final String DOWNLOAD_URL = "gamefeat://";

    private static final String REQUEST_OVERLAY = API_DOMAIN + "requestOverlay";
    private static final String REQUEST_BANNER = API_DOMAIN + "requestBanner";
    private static final String REQUEST_RECT_BANNER = API_DOMAIN + "requestRectBanner";
    private static final String REQUEST_POPUPAD = API_DOMAIN + "requestPopupIconAds.json";
    private static final String REQUEST_ICONAD = API_DOMAIN + "requestIconAds.json";
    /**
     * getSelfPreference and getOtherPreference both append an underscore and a package name to
     * this, so each host app gets its own file and searchUuid can look for the same file name
     * inside other packages.
     */
    private static final String CONFIG_FILE_NAME = "gamefeat_sdk";
    private static final String UUID_KEY = "uuid";
    /**
     * Under this key a JSON object is stored, keyed by package name, each value holding ad_id,
     * expire and cv_time for one pending install conversion.
     */
    private static final String CPI_KEY = "cpi";
    private static final String USE_CUSTOM = "useCustom";
    private static final String USE_ICON = "useIcon";
    private static final String USE_POPUP = "usePopup";
    private static final String USER_AGENT = "useragent";

    private static final String JSON_AD_ID = "ad_id";
    private static final String JSON_EXPIRE = "expire";
    private static final String JSON_CV_TIME = "cv_time";

    /**
     * Keys under which savePreloadAdData caches each section of the preload response as a JSON
     * string; the getters below parse them back.
     */
    private static final String JSON_CUSTOMS = "json_customs";
    private static final String JSON_ICONS = "json_icons";
    private static final String JSON_POPUPS = "json_popups";
    private static final String JSON_IMP = "json_imp";
    private static final String JSON_GF_BUTTON_URL = "json_gf_button_url";
    private static final String JSON_GF_BUTTON_ID = "json_gf_button_id";

    /**
     * Prepended to an ad ID by the three-argument addCpi and stripped again by the private
     * sendCpi, which uses the prefix to pick the icon or popup conversion endpoint.
     */
    public static final String AD_TYPE_ICON = "ad_icon_";
    public static final String AD_TYPE_POPUP = "ad_popup_";

    /**
     * 86,400,000 ms, added to the click time to give a conversion entry's expire value.
     */
    private static final long CPI_LIMIT_TERM = 1000 * 60 * 60 * 24; // 24時間
    private static final String META_SITE_ID = "gamefeat_site_id";

    /**
     * Installed-application list cached by isExistAppli; callers set it to null to force a fresh
     * query from the PackageManager.
     */
    private List<ApplicationInfo> mAppInfoList;
    /**
     * Rebuilt by configure from the default agent plus SIM details, then saved so getUserAgent can
     * return it to later requests.
     */
    public String mUserAgent = "";
    public static final String SITE_ID_GET_KEY = "siteID";
    public static final String WALL_BTN_ID_GET_KEY = "btnID";
    public static final String ADS_TYPE_GET_KEY = "adsType";

    /**
     * Non-null while an ad-list request is in flight; onFinish clears it, which is what
     * isAdsTaskStarted reports.
     */
    public GameFeatAsyncRequest clientAdsListTask = null;
    /**
     * Becomes true only after a full ad list has been parsed; getAdsList returns null while it is
     * false.
     */
    private boolean isAdsTaskFinished = false;
    private List<AdsDto> adsList = null;
    /**
     * Time the last ad list was parsed, exposed through getReciveAdsListCal.
     */
    private Calendar receiveAdsListCal = null;

    private static int popup_counter = 0; // ポップアップカウンター
    /**
     * Static, so every controller shares it; the default of 1 makes isDispPopupAd return true on
     * every call.
     */
    private static int popup_probability = 1; // ポップアップ確率

    /**
     * Set together with the icon receive time by setIconArray whenever a preload response is
     * cached.
     */
    private JSONArray iconArray = null;
    private Calendar receiveAdsIconCal = null;

    //Icon用変数
    private List<GameFeatIconView> mIconList;
    /**
     * Seconds between icon redraws; setRefreshInterval keeps it at 10 or more.
     */
    private int mRefreshInterval = 30;
    private int mTextColor = Color.WHITE;
    /**
     * Timer, task and handler form the refresh loop: the task runs once on the timer thread and
     * posts drawIcon to the handler's thread.
     */
    private Timer mTimer;
    private TimerTask mTask;
    private Handler mHandler;
    /**
     * When true, finished ad requests reschedule the next icon redraw; startIconAd sets it and
     * stopIconAd clears it.
     */
    private Boolean mIconRefresh = false;
    /**
     * Stays false until startIconUpdate runs; drawIcon uses it to ask for the Popups impression
     * section first and the Icons section afterwards.
     */
    private Boolean adTypeIsIcon = false;
    /**
     * Set by configure; startIconAd uses it to choose between an immediate draw from cache and a
     * timed redraw.
     */
    private Boolean initLoad = false;
    /**
     * Sent as isFirstRequest=1 on the first requestAdsAll call of this controller and 0 after
     * that.
     */
    private Boolean isFirstRequest = true;
    private GameFeatWallButtonView wallButtonView;

    /**
     * コンストラクタ
     */
    public GameFeatAppController() {

        // Only the first controller ever built claims the static slot; every instance still gets
        // its own empty icon list.
        if (instance == null) {
            instance = this;
        }
        mIconList = new ArrayList<GameFeatIconView>();
    }

    /**
     * GameFeatAppControllerインスタンスを取得する。
     *
     * @return インスタンス
     */
    public static GameFeatAppController instance() {
        // Builds a new controller on each call, so the result is a separate object from the one
        // getIncetance returns once that slot has been filled.
        return new GameFeatAppController();
    }

    /**
     * GameFeatAppControllerインスタンスを取得する。
     * <p/>
     * コンテキストも
     *
     * @return インスタンス
     */
    public static GameFeatAppController getIncetance(Context context) {

        // The context is stored only when the shared instance is created here; later calls ignore
        // the argument and return the existing object.
        if (instance == null) {
            instance = new GameFeatAppController();
            instance.setContext(context);
        }

        return instance;
    }

    /**
     * GameFeatの初期化を行う。
     *
     * @param context
     */
    public void init(Context context) {
        // Reads the host app's version name, which is sent as site_ver by reportUuid,
        // getRequestAdsUrl and requestAdsListJson.
        mSiteVer = TerminalStatusUtil.getVersionName(context);
        setContext(context);
    }

    /**
     * Gamefeat各機能のインスタンス生成、設定をする
     *
     * @param context   アプリケーション実行中アクティビティ
     * @param useCustom カスタム広告を使用するか
     * @param useIcon   アイコン広告を使用するか
     * @param usePopup  ポップアップ広告を使用するか
     */
    public void activateGF(Context context, boolean useCustom, boolean useIcon, boolean usePopup) {
        // The three flags are committed before configure runs, because requestAdsAll and
        // reportUuid read them back from preferences to build their query strings.
        this.init(context);
        this.mSiteVer = TerminalStatusUtil.getVersionName(context);
        SharedPreferences sp = this.getSelfPreference();
        sp.edit().putBoolean(USE_CUSTOM, useCustom).commit();
        sp.edit().putBoolean(USE_ICON, useIcon).commit();
        sp.edit().putBoolean(USE_POPUP, usePopup).commit();
        this.configure(context);
    }

    /**
     * カスタムタグの取得をする
     *
     * @return
     */
    public ArrayList<HashMap<String, String>> getCustomAds() {
        // The site ID is reloaded because makeDetailUrl below needs it for each entry's review
        // URL.
        this.loadSiteId();
        this.mUuid = this.getUuid();
        JSONArray customArray = new JSONArray();
        try {
            SharedPreferences sp = this.getSelfPreference();
            // An empty or invalid cache makes the parse throw, leaving the empty array, so the
            // method then returns an empty list.
            customArray = new JSONArray(sp.getString(JSON_CUSTOMS, ""));
        } catch (JSONException e1) {
        }

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < customArray.length(); i++) {
            try {
                // An entry missing any of these fields throws and is skipped, so the list holds
                // only complete entries; has_entry must be numeric and becomes "1" only when it
                // equals 1.
                JSONObject jo = customArray.getJSONObject(i);
                String appIconUrl = jo.getString("app_icon_url");
                String appTitle = jo.getString("title");
                String appDescription = jo.getString("description");
                String adId = jo.getString("ad_id");
                String url = jo.getString("url");
                String hasReview = jo.getInt("has_entry") == 1 ? "1" : "0";
                String urlReview = this.makeDetailUrl(this.mSiteId, adId);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("appIconUrl", appIconUrl);
                map.put("appTitle", appTitle);
                map.put("appDescription", appDescription);
                map.put("adId", adId);
                map.put("url", url);
                map.put("urlReview", urlReview);
                map.put("hasReview", hasReview);
                list.add(map);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Starts a background refresh of the Customs cache; the list returned below was built from
        // the cache before this request, so new data shows up on the next call.
        this.requestAdsAll("Customs", new GameFeatAppControllerListener() {
            @Override
            public void onSuccess() {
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
        return list;
    }

    /**
     * UA取得
     *
     * @return
     */
    public String getUserAgent() {
        SharedPreferences mSharedPreferences = this.getSelfPreference();
        // Falls back to the default agent when configure has never saved one.
        return mSharedPreferences.getString(USER_AGENT, getUserAgentDefault());
    }

    /**
     * UA保存
     *
     * @param useragent
     */
    private void saveUserAgent(String useragent) {
        SharedPreferences mSharedPreferences = this.getSelfPreference();
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(USER_AGENT, useragent);
        e.commit();
    }

    /**
     * UA初期化
     */
    private static String getUserAgentDefault() {
        StringBuilder sb = new StringBuilder();
        // Fields are separated by "; " and the string ends with that separator, so configure can
        // append further key=value fields directly.
        sb.append("Andorid; ");
        sb.append("GameFeatSDK; ");
        sb.append(Build.MODEL).append("; ");
        sb.append("API LEVEL ").append(Build.VERSION.SDK_INT).append("; ");

        return sb.toString();
    }

    /**
     * GIUを表示
     *
     * @param context
     */
    public void show(final Context context) {

        // Opens the ad wall activity with no extras, so it uses its own default ad type and no
        // button ID.
        Intent intent = new Intent(context, GameFeatAppActivity.class);
        context.startActivity(intent);
    }

    /**
     * GFWallのボタントラッキング対応用
     *
     * @param context
     * @param btnId
     */
    public void show(final Context context, String btnId) {

        Intent intent = new Intent(context, GameFeatAppActivity.class);
        // Carries the button ID so the wall activity can attribute the visit to a particular wall
        // button.
        intent.putExtra(WALL_BTN_ID_GET_KEY, btnId);
        context.startActivity(intent);
    }

    /**
     * GIUを表示
     *
     * @param context
     * @param adsType
     */
    public void show(final Context context, GFAdsType adsType) {

        Intent intent = new Intent(context, GameFeatAppActivity.class);
        // The enum travels as a Serializable extra under ADS_TYPE_GET_KEY for the wall activity to
        // read.
        intent.putExtra(ADS_TYPE_GET_KEY, adsType);
        context.startActivity(intent);
    }

    /**
     * 環境設定
     */
    private void configure(final Context context) {
        setContext(context);
        // Marks that setup has run, which changes how startIconAd starts the icon loop.
        initLoad = true;
        try {
            // loadSiteId already catches its own failures; when the meta-data is missing, mSiteId
            // keeps whatever value it had, possibly null.
            this.loadSiteId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mUuid = this.getUuid();

        // SIM operator, operator name and phone type are appended as key=value fields; if the
        // TelephonyManager call fails, the exception is caught and the agent stays at the default
        // string.
        this.mUserAgent = this.getUserAgentDefault();
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE);
            this.mUserAgent += "Operator=" + tm.getSimOperator() + "; ";
            this.mUserAgent += "OperatorName=" + tm.getSimOperatorName() + "; ";
            this.mUserAgent += "PhoneType=" + tm.getPhoneType() + "; ";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saved to preferences so getUserAgent returns the same agent to later requests, including
        // those from other controller objects that share this context.
        this.saveUserAgent(this.mUserAgent);
        if (!this.isUuid()) {

            // Falls back to a UUID stored by another app's copy of this SDK; the result may still
            // be empty.
            this.mUuid = this.searchUuid();
        }
        // When offline, nothing is fetched and the UUID stays as resolved above until configure
        // runs again.
        if (TerminalStatusUtil.getConnectStatus(context)) {
            if (!this.isUuid()) {
                //ネットワークあり、UUIDなし
                this.createUuid();
            } else {
                //ネットワークあり、UUIDあり
                this.loadAdsAll(null);
            }
        }
    }

    /**
     * 広告一覧表示APIを実行
     */
    private void loadAdsAll(String adType) {
        // Preloads every ad type, and if icons are enabled and auto-refresh is on, draws the icons
        // from the newly cached data.
        this.requestAdsAll(adType, new GameFeatAppControllerListener() {
            @Override
            public void onSuccess() {
                if (isUseIcon() && mIconRefresh) {
                    drawIcon(getIconArray());
                }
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
    }

    /**
     * Builds the preload query from the feature flags, the icon-view count, the UUID, the site ID
     * and the impression values cached from the previous response, then caches the new response
     * and forwards each callback to the listener.
     */
    private void requestAdsAll(String adType, final GameFeatAppControllerListener listener) {
        SharedPreferences sp = this.getSelfPreference();
        // Flags go into the query as 1 or 0; an unset flag counts as 0.
        Integer useCustom = sp.getBoolean(USE_CUSTOM, false) == true ? 1 : 0;
        Integer useIcon = sp.getBoolean(USE_ICON, false) == true ? 1 : 0;
        Integer usePopup = sp.getBoolean(USE_POPUP, false) == true ? 1 : 0;

        String iconCount = "";
        // The count is sent only when icon views are registered, e.g. three registered views add
        // "&count=3".
        if (mIconList.size() > 0) {
            iconCount = "&count=" + mIconList.size();
        }

        // Reuses the stored UUID; otherwise it searches other apps and saves the result, even when
        // the search finds nothing.
        if (this.getUuid() != null && this.getUuid().length() != 0) {
            mUuid = this.getUuid();
        } else {
            mUuid = this.searchUuid();
            this.saveUuid(mUuid);
        }
        this.loadSiteId();
        mSiteId = this.getSiteId();

        // Impression values come from the "Imp" section of the previous response; on a first run
        // the object is empty, getJSONObject throws, and every impression value stays empty.
        JSONObject impJsonObject = this.getImpObject();

        String impFormat = "popup=%s&icon_popup=%s&self_popup=%s&icon=%s&self_icon=%s&custom=%s&isFirstRequest=%d";

        String impPopup = "";
        String impIconPopup = "";
        String impSelfPopup = "";
        String impIcon = "";
        String impSelfIcon = "";
        String impCustom = "";

        JSONObject impObject;
        try {
            // Each ad type reports only its own impression fields; any other type, null included,
            // leaves them all empty.
            if (adType == "Icons") {
                impObject = impJsonObject.getJSONObject(adType);
                impIcon = impObject.getString("imp_icon");
                impSelfIcon = impObject.getString("imp_icon_self");
            } else if (adType == "Popups") {
                impObject = impJsonObject.getJSONObject(adType);
                impIconPopup = impObject.getString("imp_icon");
                impSelfPopup = impObject.getString("imp_popup_self");
                impPopup = impObject.getString("imp_popup");
                impSelfIcon = impObject.getString("imp_icon_self");
            } else if (adType == "Customs") {
                impCustom = impJsonObject.getString(adType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read and then cleared, so only the first call on this controller reports 1.
        Integer impFirst = isFirstRequest == true ? 1 : 0;
        isFirstRequest = false;
        // For example, adType "Icons" with imp_icon "a" and imp_icon_self "b" on the first call
        // gives "popup=&icon_popup=&self_popup=&icon=a&self_icon=b&custom=&isFirstRequest=1".
        String impQuery = String.format(impFormat, impPopup, impIconPopup, impSelfPopup, impIcon, impSelfIcon, impCustom, impFirst);


        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onSuccess(String response) {
                // The cache is written before the listener runs, so listeners such as loadAdsAll's
                // can read the new icon data at once.
                savePreloadAdData(response);
                listener.onSuccess();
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

        // The saved user agent is passed to the request client along with the URL.
        client.get(REQUEST_ADS_ALL_JSON_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId
                + "&useCustom=" + useCustom + "&useIcon=" + useIcon + "&usePopup=" + usePopup + iconCount
                + "&" + impQuery, this.getUserAgent());

    }

    /**
     * UUID発行APIを実行
     */
    private void createUuid() {

        // A random UUID string has 36 characters; removing its four hyphens leaves 32 hex
        // characters.
        mUuid = UUID.randomUUID().toString().replace("-", "");

        // Saved before the report is sent, so the UUID persists even if the report request fails.
        saveUuid(mUuid);

        // The report response has the same shape as the preload response and is cached the same
        // way, after which icons are drawn if they are enabled and auto-refreshing.
        reportUuid(new GameFeatAppControllerListener() {
            @Override
            public void onSuccess() {
                if (isUseIcon() && mIconRefresh) {
                    drawIcon(getIconArray());
                }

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
    }

    /**
     * UUID送信・取得をするAPIを実行
     *
     * @param listener
     */
    private void reportUuid(final GameFeatAppControllerListener listener) {

        // Sends the local UUID, the feature flags, the app version and the stored wall button ID,
        // then caches the response as preload ad data.
        SharedPreferences sp = this.getSelfPreference();
        Integer useCustom = sp.getBoolean(USE_CUSTOM, false) == true ? 1 : 0;
        Integer useIcon = sp.getBoolean(USE_ICON, false) == true ? 1 : 0;
        Integer usePopup = sp.getBoolean(USE_POPUP, false) == true ? 1 : 0;


        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onSuccess(String response) {
                savePreloadAdData(response);
                listener.onSuccess();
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
        // Empty string when no button ID has been stored under that key.
        String gfButtonId = this.getGFButtonId();

        client.get(REPORT_UUID_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&useCustom=" + useCustom
                + "&useIcon=" + useIcon + "&usePopup=" + usePopup + "&site_ver=" + mSiteVer
                + "&btn_id=" + gfButtonId, this.getUserAgent());
    }

    /**
     * UUID保存
     *
     * @param uuid
     */
    private void saveUuid(String uuid) {
        SharedPreferences mSharedPreferences = this.getSelfPreference();
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(UUID_KEY, uuid);
        e.commit();
    }

    /**
     * 事前読み込み用広告プレーロード
     *
     * @param response
     */
    private void savePreloadAdData(String response) {
        // All four sections are read before any commit, so a response that lacks any section
        // throws first and leaves every cached value unchanged.
        try {
            JSONObject json = new JSONObject(response);
            JSONArray jsonCustoms = json.getJSONArray("Customs");
            JSONArray jsonIcons = json.getJSONArray("Icons");
            JSONObject jsonPopups = json.getJSONObject("Popups");
            JSONObject jsonImp = json.getJSONObject("Imp");

            SharedPreferences sp = this.getSelfPreference();
            sp.edit().putString(JSON_CUSTOMS, jsonCustoms.toString()).commit();
            sp.edit().putString(JSON_ICONS, jsonIcons.toString()).commit();
            sp.edit().putString(JSON_POPUPS, jsonPopups.toString()).commit();
            sp.edit().putString(JSON_IMP, jsonImp.toString()).commit();

            // Also stamps the icon receive time, readable through getRecireciveAdsIconCal.
            this.setIconArray(jsonIcons);
        } catch (JSONException e) {
        }
    }

    /**
     * ボタン情報のレスポンスからボタンURLとボタンIDを設定する
     *
     * @param view
     * @param response
     */
    private void saveGFButton(final GameFeatWallButtonView view, String response) {
        // Updates only the view, not preferences; if the response lacks "Items" or either field,
        // the view keeps whatever it already had.
        try {
            JSONObject json = new JSONObject(response);

            JSONObject jsonGFButtonObj = json.getJSONObject("Items");

            view.setBtnURL(jsonGFButtonObj.getString("btn_url"));
            view.setBtnId(jsonGFButtonObj.getString("btn_id"));

        } catch (JSONException e) {
        }
    }

    /**
     * コンテキスト設定
     *
     * @param context
     */
    private void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * タグ設定設定
     *
     * @param tag
     */
    private void setTag(String tag) {
        this.mTag = tag;
    }

    /**
     * uuidを保持しているかどうかを確認する。
     *
     * @return uuidを保持している<code>true</code>、そうでない<code>false</code>
     */
    public boolean isUuid() {
        // A non-empty field wins without touching preferences.
        if (this.mUuid != null && this.mUuid.length() != 0) {
            return true;
        }

        // Otherwise the stored value is copied into the field as a side effect, so later calls see
        // it directly.
        mUuid = this.getUuid();

        if (mUuid != null && mUuid.length() != 0) {
            return true;
        }

        return false;
    }

    /**
     * UUID取得
     */
    private String getUuid() {
        SharedPreferences sp = this.getSelfPreference();
        // Returns the empty string, never null, when nothing has been stored.
        return sp.getString(UUID_KEY, "");
    }

    /**
     * インプレション取得
     */
    private JSONObject getImpObject() {
        // Returns an empty object when nothing is cached or the cache cannot be parsed.
        JSONObject jsonImp = new JSONObject();
        try {
            SharedPreferences sp = this.getSelfPreference();
            jsonImp = new JSONObject(sp.getString(JSON_IMP, ""));
        } catch (JSONException e) {
        }
        return jsonImp;
    }

    /**
     * ポップアップ広告の取得をする
     *
     * @return
     */
    private JSONObject getPopupObject() {
        // Same fallback as getImpObject: an empty object when the popup cache is absent or
        // invalid.
        JSONObject jsonPopups = new JSONObject();
        try {
            SharedPreferences sp = this.getSelfPreference();
            jsonPopups = new JSONObject(sp.getString(JSON_POPUPS, ""));
        } catch (JSONException e) {
        }
        return jsonPopups;
    }

    /**
     * アイコン広告を使用するかどうかを判定する
     *
     * @return
     */
    private Boolean isUseIcon() {
        SharedPreferences sp = this.getSelfPreference();
        // Defaults to false when activateGF has never stored the flag.
        return sp.getBoolean(USE_ICON, false);
    }

    public String getRequestAdsUrl() {

        // Uses the field values as they currently are; nothing is reloaded, so they may be null
        // before setup.
        return adsType.getUrl() + "?uuid=" + mUuid + "&site_id=" + mSiteId
                + "&site_ver=" + mSiteVer;
    }

    public String getRequestAdsUrl(String gfButtonId) {

        return adsType.getUrl() + "?uuid=" + mUuid + "&site_id=" + mSiteId
                + "&site_ver=" + mSiteVer + "&btn_id=" + gfButtonId;
    }

    /**
     * 広告の取得をする
     *
     * @param listener
     */

    public void requestAds(final GameFeatAppControllerListener listener) {
        // Both public entry points run the same installed-package report.
        this.requestAppList(listener);
    }

    /**
     * ポップアップ広告の取得をする
     *
     * @param listener
     */
    public void requestPopupAds(final GameFeatAppControllerListener listener) {
        // Identical to requestAds; the listener sees the outcome of the package report.
        this.requestAppList(listener);
    }

    /**
     * 対象パッケージ一覧を取得し、インストール済みのものを送信する
     *
     * @param listener
     */
    private void requestAppList(final GameFeatAppControllerListener listener) {
        // Two steps: fetch the list of packages of interest, keep the ones installed on this
        // device, then post that subset with postPackage, which delivers the final success and
        // finish to the listener.
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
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
                    // A parse failure reports onError only; no finish callback follows on this
                    // path.
                    listener.onError();
                }
            }

            @Override
            public void onStart() {
                listener.onStart();
            }

            // Left empty so that on the success path the listener sees a single finish, from
            // postPackage's request.
            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
                // A transport failure reports both error and finish, because postPackage will not
                // run.
                listener.onError();
                listener.onFinish();
            }
        });
        // Sent without a user agent, unlike the preload requests.
        client.get(REQUEST_APP_LIST_URL + "?uuid=" + mUuid + "&site_id=" + mSiteId);
    }

    /**
     * パッケージ情報送信
     *
     * @param jsonPackageNames
     * @param listener
     */
    private void postPackage(JSONArray jsonPackageNames, final GameFeatAppControllerListener listener) {

        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onSuccess(String response) {
                listener.onSuccess();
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

        // Body shape is {"uuid", "site_id", "packages"}; an empty packages array is still sent
        // when nothing matched.
        JSONObject json = new JSONObject();
        try {

            json.put("uuid", mUuid);
            json.put("site_id", mSiteId);

            // putOpt skips the key when the value is null.
            json.putOpt("packages", jsonPackageNames);

        } catch (Exception e) {
        }

        client.post(REPORT_INSTALL_APPS_URL, json.toString());
    }

    /**
     * すでに採番されているUUIDを探す
     *
     * @return
     */
    private String searchUuid() {

        // Scans every installed package, opens its preference file of the same name, and returns
        // the first non-empty UUID found; returns the empty string when none has one.
        String uuid = "";

        PackageManager pm = this.mContext.getPackageManager();
        List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : appInfoList) {
            SharedPreferences sp = this.getOtherPreference(info.packageName);
            // getOtherPreference returns null when a package context cannot be created, and such
            // packages are skipped.
            if (sp != null) {
                uuid = sp.getString(UUID_KEY, "");
                if (uuid.length() != 0) {
                    return uuid;
                }
            }
        }
        return "";
    }

    /**
     * uuidを要求して取得する。
     *
     * @param listener リスナーインターフェース
     */
    public void registUuid(final GameFeatAppControllerListener listener) {
        // Asks the server to issue a UUID, which replaces the current one in memory and in
        // preferences before success is reported.
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    mUuid = json.getJSONObject("Items").getString("uuid");

                    // Uuid保存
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
        // The request carries no site ID, UUID or user agent.
        client.get(REQUEST_UUID_URL);
    }

    /**
     * 通常のURLかどうかの判定をする
     *
     * @param url
     * @return
     */
    public boolean isNormalUrl(String url) {
        // False only when the URL starts with the custom scheme prefix; a URL that contains it
        // elsewhere, or not at all, counts as normal.
        int idx = url.indexOf(DOWNLOAD_URL);
        if (idx == 0) {
            return false;
        }
        return true;
    }

    /**
     * 他社広告ダウンロードURLの取り出しをする
     */
    public String getOtherDlUrl(String url) {
        // Returns the decoded value of the first "url" query parameter, or the empty string when
        // there is none or the URL cannot be parsed.
        String mUrl = "";
        try {
            URI uri = new URI(url);
            List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");

            for (NameValuePair valuePair : list) {
                if (valuePair.getName().compareTo("url") == 0) {
                    mUrl = valuePair.getValue();
                    break;
                }
            }
        } catch (Exception e) {
            mUrl = "";
        }
        return mUrl;
    }

    /**
     * 指定したURLからPubParamを取り出す
     *
     * @param url
     * @return
     */
    public GameFeatAd addCpiFromUrl(String url) {
        // For example, a scheme URL with query "ad_id=12&id=com.example.app&btn_id=3" yields ad ID
        // "12", package "com.example.app", design ID "" and button ID "3".
        String adid = "";
        String packagename = "";
        String designId = "";
        String btnId = "";
        int idx = url.indexOf(DOWNLOAD_URL);
        // A URL that does not start with the scheme prefix is not parsed and records no
        // conversion; the returned ad then has all four fields empty.
        if (idx == 0) {

            try {
                URI uri = new URI(url);
                List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");

                for (NameValuePair valuePair : list) {
                    if (valuePair.getName().compareTo("ad_id") == 0) {
                        adid = valuePair.getValue();
                        continue;
                    } else if (valuePair.getName().compareTo("id") == 0) {
                        packagename = valuePair.getValue();
                        continue;
                    } else if (valuePair.getName().compareTo("design_id") == 0) {
                        designId = valuePair.getValue();
                        continue;
                    } else if (valuePair.getName().compareTo("btn_id") == 0) {
                        btnId = valuePair.getValue();
                        continue;
                    }
                }

                // CPI追加
                this.addCpi(packagename, adid);
            } catch (Exception e) {
            }
        }
        return new GameFeatAd(packagename, adid, designId, btnId);
    }

    /**
     * 指定したURLからPubParamを取り出す
     *
     * @param url
     * @return
     */
    public GameFeatAd addCpiFromMarketUrl(String url) {
        // Same parsing as addCpiFromUrl, minus the prefix check; onAdClick uses it for market
        // links and browser-wrapped links.
        String adid = "";
        String packagename = "";
        String designId = "";
        String btnId = "";
        try {
            URI uri = new URI(url);
            List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");

            for (NameValuePair valuePair : list) {
                if (valuePair.getName().compareTo("ad_id") == 0) {
                    adid = valuePair.getValue();
                    continue;
                } else if (valuePair.getName().compareTo("id") == 0) {
                    packagename = valuePair.getValue();
                    continue;
                } else if (valuePair.getName().compareTo("design_id") == 0) {
                    designId = valuePair.getValue();
                    continue;
                } else if (valuePair.getName().compareTo("btn_id") == 0) {
                    btnId = valuePair.getValue();
                    continue;
                }
            }

            // CPI追加
            this.addCpi(packagename, adid);
        } catch (Exception e) {
        }


        return new GameFeatAd(packagename, adid, designId, btnId);
    }

    /**
     * CPI追加
     *
     * @param packageName
     * @param adid
     * @param adType
     */
    public void addCpi(String packageName, String adid, String adType) {
        // Stores the type-prefixed ID: adType "ad_icon_" with adid "42" is kept as "ad_icon_42",
        // which sendCpi later strips to send 42 to the icon endpoint.
        this.addCpi(packageName, adType + adid);
    }

    /**
     * CPI追加
     *
     * @param packageName
     * @param adid
     */
    private void addCpi(String packageName, String adid) {
        // getCpi returns null when nothing is stored or the stored text cannot be parsed.
        JSONObject json = this.getCpi();
        if (json == null) {
            json = new JSONObject();
        }

        try {
            // すでにインストールリストに存在したら削除
            if (json.has(packageName)) {
                json.remove(packageName);
            }

            // 新たに追加
            JSONObject obj = new JSONObject();
            obj.put(JSON_AD_ID, adid);
            // For example, a click at 1,000,000 ms stores expire 87,400,000.
            obj.put(JSON_EXPIRE, System.currentTimeMillis() + CPI_LIMIT_TERM);
            // Zero means no conversion send has failed yet; the error callback in the private
            // sendCpi fills it in so reSendCpi can retry.
            obj.put(JSON_CV_TIME, 0);
            json.put(packageName, obj);

            // CPI保存
            SharedPreferences mSharedPreferences = getSelfPreference();
            SharedPreferences.Editor e = mSharedPreferences.edit();
            e.putString(CPI_KEY, json.toString());
            e.commit();
        } catch (Exception e) {
        }
    }

    /**
     * CPI取得
     */
    private JSONObject getCpi() {
        SharedPreferences sp = this.getSelfPreference();
        try {
            return new JSONObject(sp.getString(CPI_KEY, ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * CPI送信
     */
    public void sendCpi() {
        // Checks each stored conversion against the installed apps: entries within their expiry
        // are sent, and expired ones are dropped from the stored object.
        JSONObject json = this.getCpi();
        if (json == null) {
            json = new JSONObject();
        }

        // 今インストールされているアプリで判定する
        this.mAppInfoList = null;
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            String packageName = (String) iterator.next();
            // Entries for packages that are not installed stay stored as they are, even past their
            // expiry.
            if (this.isExistAppli(packageName)) {

                try {
                    JSONObject obj = json.getJSONObject(packageName);
                    // An entry is sent only while the current time is below its expire value; e.g.
                    // expire 87,400,000 checked at 90,000,000 is removed instead.
                    if (System.currentTimeMillis() < obj.getLong(JSON_EXPIRE)) {

                        String adid = obj.getString(JSON_AD_ID);
                        long cvTime = obj.getLong(JSON_CV_TIME);

                        // CPI送信
                        this.sendCpi(packageName, adid, cvTime);
                    } else {
                        // Removing through the key iterator takes the entry out of the object, so
                        // the write below does not store it again.
                        iterator.remove();
                    }
                } catch (Exception e) {
                }
            }
        }

        // Writes back the object minus its expired entries; each send's callback later re-reads
        // preferences and updates its own entry.
        SharedPreferences mSharedPreferences = this.getSelfPreference();
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(CPI_KEY, json.toString());
        e.commit();
    }

    /**
     * 取りこぼしたCPI送信
     */
    public void reSendCpi() {
        // Retries only entries whose cv_time is above zero, that is, sends that have already
        // failed once; it does not check expiry or whether the app is still installed.
        JSONObject json = this.getCpi();

        if (json == null) {
            json = new JSONObject();
        }

        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            String packageName = (String) iterator.next();
            try {
                JSONObject obj = json.getJSONObject(packageName);
                long cvTime = obj.getLong(JSON_CV_TIME);
                if (cvTime > 0) {

                    String adid = obj.getString(JSON_AD_ID);

                    // CPI送信
                    this.sendCpi(packageName, adid, cvTime);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * クリック送信
     *
     * @param adinfo
     */
    public void sendClick(GameFeatAd adinfo) {

        // クリックレポート
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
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
        client.get(SEND_CLICK_URL + "?pid=" + adinfo.getPackagename() + "&uuid=" + mUuid + "&site_id="
                + mSiteId + "&ad_id=" + adinfo.getAdID() + "&design_id=" + adinfo.getDesignId()
                + "&btn_id=" + adinfo.getBtnId());
    }

    /**
     * CPI送信
     *
     * @param packageName
     * @param adid
     * @param cvTime
     */
    private void sendCpi(final String packageName, final String adid, final long cvTime) {

        // CPI送信
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            // On success the entry is deleted from a fresh read of preferences, so other entries
            // written in the meantime are kept.
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = getCpi();
                    if (json == null) {
                        json = new JSONObject();
                    }
                    json.remove(packageName);

                    SharedPreferences mSharedPreferences = getSelfPreference();
                    SharedPreferences.Editor e = mSharedPreferences.edit();
                    e.putString(CPI_KEY, json.toString());
                    e.commit();
                } catch (Exception e) {
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
                // On failure the first failure time is stored as cv_time; an entry that already
                // has a cv_time keeps it, so every retry reports the same time.
                try {
                    JSONObject json = getCpi();
                    if (json == null) {
                        json = new JSONObject();
                    }

                    JSONObject obj = json.getJSONObject(packageName);
                    if (cvTime == 0) {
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

        // The reported time is the stored failure time on retries and the current time on a first
        // send.
        long _cvTime = cvTime;
        if (_cvTime == 0) {
            _cvTime = System.currentTimeMillis();
        }

        // The prefix picks the endpoint, e.g. "ad_popup_7" goes to the popup endpoint with
        // ad_id=7; an ID with neither prefix goes to the generic endpoint unchanged.
        if (adid.startsWith(AD_TYPE_POPUP)) {
            String adid_num = adid.replace(AD_TYPE_POPUP, "");
            client.get(SEND_CPI_POPUP_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id="
                    + mSiteId + "&ad_id=" + adid_num + "&cv_time=" + _cvTime);

        } else if (adid.startsWith(AD_TYPE_ICON)) {
            String adid_num = adid.replace(AD_TYPE_ICON, "");
            client.get(SEND_CPI_ICON_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id="
                    + mSiteId + "&ad_id=" + adid_num + "&cv_time=" + _cvTime);
        } else {
            client.get(SEND_CPI_URL + "?pid=" + packageName + "&uuid=" + mUuid + "&site_id="
                    + mSiteId + "&ad_id=" + adid + "&cv_time=" + _cvTime);
        }
    }

    /**
     * GooglePlayを起動する
     *
     * @param context 起動元のアクティビティ
     * @param adinfo  広告情報
     */
    public void startMarket(Context context, GameFeatAd adinfo) {
        // The click is reported before the store opens; any exception, such as no app able to open
        // the link, is swallowed.
        try {
            sendClick(adinfo);
            startOtherAppli(context, "market://details?id=" + adinfo.getPackagename().toString());
        } catch (Exception e) {
        }
    }

    /**
     * ブラウザ
     *
     * @param context 起動元のアクティビティ
     * @param adinfo  広告情報
     * @param url     起動先URL
     */
    public void startBrowser(Context context, GameFeatAd adinfo, String url) {
        try {
            // Same as startMarket but opens the given URL, which the caller has already chosen.
            sendClick(adinfo);
            startOtherAppli(context, url);
        } catch (Exception e) {
        }
    }

    /**
     * 他社Appliを起動する
     *
     * @param context 起動元のアクティビティ
     * @param url 起動先URL
     */
    public void startOtherAppli(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the one the
        // controller stores.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /**
     * 指定パッケージがインストール済みかどうかを判定する
     *
     * @param packageName
     * @return
     */
    public boolean isExistAppli(String packageName) {
        // アプリケーション一覧
        if (this.mAppInfoList == null) {
            // Queried once and then reused until a caller resets the field to null, so installs
            // made after the query are not seen.
            PackageManager pm = this.mContext.getPackageManager();
            this.mAppInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        }

        for (ApplicationInfo info : this.mAppInfoList) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * クロスプロモーションを起動する。
     *
     * @param context コンテキスト
     * @param packageName 起動するアプリのパッケージ名
     */
    public void startAppli(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Uses the package's launcher intent to open the promoted app.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
    }

    /**
     * オーバーレイ。
     *
     * @param width 横幅
     * @param height 縦幅
     */
    public String getOverlayUrl(int width, int height) {
        // The time parameter makes each URL distinct on every call.
        return REQUEST_OVERLAY + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&w=" + width +
                "&h=" + height + "&time=" + System.currentTimeMillis();
    }

    /**
     * バナー。
     *
     * @param listener
     */
    public void getBanner(GameFeatAsyncRequestImageListener listener) {
        // Requests the banner image for the current UUID and site ID; the image client delivers
        // the bitmap to the listener.
        GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
        client.get(REQUEST_BANNER + "?uuid=" + mUuid + "&site_id=" + mSiteId);
    }

    /**
     * レクタングルバナー
     *
     * @param listener
     */
    public void getRectBanner(GameFeatAsyncRequestImageListener listener) {
        GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
        client.get(REQUEST_RECT_BANNER + "?uuid=" + mUuid + "&site_id=" + mSiteId);
    }

    /**
     * 自分のアプリ内Preferenceを取得する。
     *
     * @return Preferenceイメージ
     */
    private SharedPreferences getSelfPreference() {
        // Each host app reads and writes its own private file, named after its package.
        return this.mContext.getSharedPreferences(
                CONFIG_FILE_NAME + "_" + this.mContext.getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * 他社のアプリ内Preferenceを取得する。
     *
     * @param packageName パッケージ名
     * @return Preferenceイメージ
     */
    private SharedPreferences getOtherPreference(String packageName) {
        try {
            // Opens another package's context to read that app's file of the same name; any
            // failure returns null, which searchUuid treats as no UUID.
            Context context = this.mContext.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            return context.getSharedPreferences(
                    CONFIG_FILE_NAME + "_" + packageName, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ポップアップ広告の表示確率を設定する。
     * <p/>
     * 表示確率は1/●●になる。
     * <ul>
     * <li>1が渡された場合は1/1になり、毎回表示する</li></ul>
     *
     * @param prob 設定値
     */
    public void setPopupProbability(int prob) {
        // Values from 1 to Integer.MAX_VALUE - 1 are accepted; anything else is ignored and the
        // previous value kept.
        if (0 < prob && prob < Integer.MAX_VALUE) {
            this.popup_probability = prob;
        }
    }

    /**
     * ポップアップ広告を表示するかどうかを判定する。
     *
     * @return 広告を表示する場合<code>true</code>
     */
    private boolean isDispPopupAd() {
        // 表示用の乱数を決定する。
        int min = 1;
        // The draw lands in 1..popup_probability and shows only on the top value; with probability
        // 4, a random draw of 5,678 gives 5678 % 4 + 1 = 3, so nothing is shown this time.
        int n = (int) (Math.random() * 10000) % (this.popup_probability - min + 1) + 1;
        if (n == popup_probability) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * デバイスの画面向きを調べる
     */
    private int checkOrientation(Activity activity) {
        int displayMode;
        // Only landscape maps to the landscape layout; portrait, square and undefined all use
        // portrait.
        Configuration config = activity.getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {    //横画面状態
            displayMode = GameFeatPopupDialog.DISPLAY_LANDSCAPE;

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {  //縦画面状態
            displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;

        } else if (config.orientation == Configuration.ORIENTATION_SQUARE) {    //正方形感知
            displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;

        } else {    //その他
            displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;
        }
        return displayMode;
    }

    /**
     * ポップアップ広告を表示する。
     *
     * @param activity 親画面のアクティビティ
     */
    public void showPopupAdDialog(final Activity activity) {
        //インターネット接続のチェック
        if (TerminalStatusUtil.getConnectStatus(activity)) {
            // Offline, or when the random draw says no, nothing is shown and no callback is made.
            if (this.isDispPopupAd()) {
                final int displayMode = this.checkOrientation(activity);
                // Null marks a normal popup, while the exit variants pass "EXIT".
                final String popupMode = null;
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
                };
                // The dialog is built from cached popup data, so at least one preload must have
                // succeeded for it to appear.
                this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
            }
        }
    }

    /**
     * ポップアップ広告を表示する。
     *
     * @param activity 親画面のアクティビティ
     * @param listener ポップアップ広告リスナー
     */
    public void showPopupAdDialog(final Activity activity, final GameFeatPopupListener listener) {
        //インターネット接続のチェック
        if (TerminalStatusUtil.getConnectStatus(activity)) {
            if (this.isDispPopupAd()) {
                final int displayMode = this.checkOrientation(activity);
                final String popupMode = null;
                this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
            }
        } else {
            // Only the offline case reports onViewError; a probability miss calls nothing on the
            // listener.
            listener.onViewError();
        }
    }

    /**
     * 終了時のポップアップ広告を表示する。
     *
     * @param activity
     */
    public void showExitPopupAdDialog(final Activity activity) {
        if (TerminalStatusUtil.getConnectStatus(activity)) {
            if (this.isDispPopupAd()) {
                final int displayMode = this.checkOrientation(activity);
                final String popupMode = "EXIT";
                GameFeatPopupListener listener = new GameFeatPopupListener() {

                    @Override
                    public void onViewSuccess() {
                    }

                    @Override
                    public void onViewError() {
                    }

                    @Override
                    public void onClickFinished() {
                        //アプリをバックグラウンドへ移す
                        activity.moveTaskToBack(true);
                    }

                    @Override
                    public void onClickClosed() {
                    }
                };
                this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
            }
        }
    }

    /**
     * 終了時のポップアップ広告を表示する。
     *
     * @param activity
     * @param listener
     */
    public void showExitPopupAdDialog(Activity activity, GameFeatPopupListener listener) {
        if (TerminalStatusUtil.getConnectStatus(activity)) {
            if (this.isDispPopupAd()) {
                final int displayMode = this.checkOrientation(activity);
                final String popupMode = "EXIT";
                this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
            }
        } else {
            // As with the non-exit variant, a probability miss is silent and only offline reports
            // an error.
            listener.onViewError();
        }
    }

    private void loadPopupAdDialog(Activity activity, final GameFeatPopupListener listener, final int displayMode, final String popupMode) {
        // Connectivity is checked again here, since callers may call this later than their own
        // check.
        if (TerminalStatusUtil.getConnectStatus(activity)) {

            try {
                JSONObject popupJsonObject = this.getPopupObject();
                // Needs a "Popup" object and an "Icon" array in the cache; a missing section or
                // any missing field reports onViewError and shows nothing.
                JSONObject popupDetail = popupJsonObject.getJSONObject("Popup");
                JSONArray iconJsonArray = popupJsonObject.getJSONArray("Icon");
                GameFeatPopupDialog dialog = new GameFeatPopupDialog(activity, listener);
                dialog.setParams(
                        displayMode,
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

    /**
     * ポップアップ広告を停止する
     *
     * @param context 親画面
     */
    public void stopPopupAd(Context context) {
        // Stops the popup loader tied to this context.
        GameFeatPopupAdLoader popup = GameFeatPopupAdLoader.getInstance(context);
        popup.stop();
    }

    /**
     * ポップアップ広告APIのURLを取得する。
     *
     * @return APIのURL
     */
    public String getPopupApiUrl() {
        // The time parameter changes each call, so two URLs are never the same.
        return REQUEST_POPUPAD + "?uuid=" + this.mUuid + "&site_id=" + mSiteId + "&time=" + System.currentTimeMillis();
    }

    /**
     * アイコン広告APIのURLを取得する。
     *
     * @param icon_num 取得するアイコン件数
     * @return APIのURL
     */
    public String getIconApiUrl(int icon_num) {
        // icon_num is sent as count, the number of icons requested.
        return REQUEST_ICONAD + "?uuid=" + this.mUuid + "&site_id=" + mSiteId + "&count=" + icon_num + "&time=" + System.currentTimeMillis();
    }

    //メタデータより値を取得
    public void loadSiteId() {
        // Reads the site ID from the app's manifest meta-data; if the meta-data or key is missing,
        // the exception is caught and mSiteId keeps its previous value.
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            mSiteId = ai.metaData.get(META_SITE_ID).toString();
        } catch (Exception e) {
            return;
        }
    }

    //サイトIDをセットする
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }

    //サイトIDを取得する
    public String getSiteId() {
        return mSiteId;
    }

    public void setAdsType(GFAdsType adsType) {
        this.adsType = adsType;
    }

    public GFAdsType getAdsType() {
        return adsType;
    }

    /**
     * @param msg
     */
    public void log(String msg) {
    }

    /**
     * 広告一覧の読み込みを開始する
     */
    public void initAds() {
        // Returns at once when a list has already been loaded; updateAds is the path that reloads
        // it.
        if (this.isAdsTaskFinished()) {
            return;
        }

        if (adsList != null) {
            adsList.clear();
            adsList = null;
        }

        // With a UUID the list is requested and failed conversions are retried; without one, a
        // UUID is registered first and the list is requested on success.
        if (isUuid()) {
            this.requestAdsListJson();
            log("UUID_INITIALIZED");
            reSendCpi();
        } else {
            this.requestRegistUuidTask();
        }
    }

    /**
     * Same as initAds without the finished check, so it always drops the current list and requests
     * a new one.
     */
    public void updateAds() {
        if (adsList != null) {
            adsList.clear();
            adsList = null;
        }

        if (isUuid()) {
            this.requestAdsListJson();
            log("UUID_INITIALIZED");
            reSendCpi();
        } else {
            this.requestRegistUuidTask();
        }
    }

    public List<AdsDto> getAdsList() {
        // Returns null until a full list has been parsed, so callers cannot see a partial list.
        if (this.isAdsTaskFinished()) {
            return this.adsList;
        } else {
            return null;
        }
    }

    /**
     * 詳細画面用のURL生成。
     *
     * @param siteId
     * @param adId
     * @return
     */
    public String makeDetailUrl(String siteId, String adId) {
        // Uses the UUID field as it is now, while the site ID comes from the caller.
        return REQUEST_AD_DETAIL_URL + "/?uuid=" + mUuid + "&site_id="
                + siteId + "&ad_id=" + adId;
    }

    /**
     * 広告アイコンを取得
     */
    private void getAppIconImage() {
        // Hands this controller to the icon task, which loads icons for the list just parsed.
        GameFeatAsyncRequestAdsIconTask requestAdsTask = new GameFeatAsyncRequestAdsIconTask(this.mContext, this);
        requestAdsTask.execute();
    }

    /**
     * UUID登録・取得処理
     */
    private void requestRegistUuidTask() {
        this.registUuid(new GameFeatAppControllerListener() {

            @Override
            public void onSuccess() {
                // Only a successful registration leads to the ad list request; a registration
                // error leaves the list unloaded.
                requestAdsListJson();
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
    }

    /**
     * 広告リストjson情報取得要求
     */
    private void requestAdsListJson() {
        // Cleared first so getAdsList returns null while this request is pending.
        isAdsTaskFinished = false;

        if (this.clientAdsListTask != null) {
            // A request still in flight is cancelled and its partial list dropped, so at most one
            // list request runs at a time.
            this.clientAdsListTask.cancel(true);
            this.clientAdsListTask = null;

            if (this.adsList != null) {
                this.adsList.clear();
                this.adsList = null;
            }
        }

        // The UUID and site ID are reloaded because registration may have just changed the UUID.
        mUuid = getUuid();
        this.loadSiteId();
        mSiteId = this.getSiteId();

        this.clientAdsListTask = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onSuccess(String response) {
                // request success
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Sized to the response; any entry missing a field aborts the whole parse,
                    // leaving the finished flag false.
                    adsList = new ArrayList<AdsDto>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AdsDto dto = new AdsDto();
                        JSONObject jo = jsonArray.getJSONObject(i);
                        dto.setAdId(jo.getString("ad_id"));
                        dto.setAppId(jo.getString("app_id"));
                        dto.setAppIconUrl(jo.getString("app_icon_url"));
                        dto.setDescription(jo.getString("description"));
                        dto.setDetailUrl(makeDetailUrl(mSiteId, dto.getAdId()));
                        dto.setDlType(jo.getString("dl_type"));
                        String entry = jo.getString("has_entry");
                        // has_entry is read as a string here and counts as true only when it is
                        // exactly "1".
                        dto.setHasEntry("1".equals(entry));
                        dto.setScheme(jo.getString("scheme"));
                        dto.setTitle(jo.getString("title"));
                        dto.setUrl(jo.getString("url"));
                        adsList.add(dto);
                    }
                    // The flag, timestamp and icon task are set only after every entry has parsed.
                    isAdsTaskFinished = true;
                    receiveAdsListCal = Calendar.getInstance();
                    getAppIconImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
                // Clearing the reference makes isAdsTaskStarted report false once the request is
                // done, whatever the outcome.
                clientAdsListTask = null;
            }

            @Override
            public void onError() {
                isAdsTaskFinished = false;
            }
        });


        String gfButtonId = this.getGFButtonId();

        // type=json asks for the list form this callback parses.
        clientAdsListTask.get(REQUEST_ADS_LIST_JSON_URL + "?uuid=" + mUuid + "&site_id="
                + mSiteId + "&type=json" + "&site_ver=" + mSiteVer + "&btn_id=" + gfButtonId);
    }

    /**
     * 広告読み込み完了の確認
     *
     * @return <true>読み込み完了の場合</true>
     */
    public boolean isAdsTaskFinished() {
        return isAdsTaskFinished;
    }

    /**
     * 広告読み込み開始済みの確認
     *
     * @return <true>読み込み開始済みの場合</true>
     */
    public boolean isAdsTaskStarted() {
        // True only while a list request started by requestAdsListJson is still referenced.
        if (this.clientAdsListTask == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 広告リスト受信日時の取得
     *
     * @return
     */
    public Calendar getReciveAdsListCal() {
        return receiveAdsListCal;
    }

    /**
     * 広告アイコン受信日時の取得
     *
     * @return
     */
    public Calendar getRecireciveAdsIconCal() {
        return receiveAdsIconCal;
    }

    /**
     * 広告アイコン受信日時の設定
     *
     * @param receiveAdsIconCal
     */
    public void setRecireciveAdsIconCal(Calendar receiveAdsIconCal) {
        this.receiveAdsIconCal = receiveAdsIconCal;
    }

    /**
     * iconArray取得
     *
     * @return
     */
    public JSONArray getIconArray() {
        JSONArray jsonArray = new JSONArray();
        try {
            SharedPreferences sp = this.getSelfPreference();
            // Returns an empty array when nothing is cached or the cache cannot be parsed.
            jsonArray = new JSONArray(sp.getString(JSON_ICONS, ""));
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * gfButtonURLの取得
     *
     * @return
     */
    public String getGFButtonUrl() {
        SharedPreferences sp = this.getSelfPreference();
        // Empty string when no button URL has been stored.
        return sp.getString(JSON_GF_BUTTON_URL, "");
    }

    /**
     * gfButtonIdの取得
     *
     * @return
     */
    public String getGFButtonId() {
        SharedPreferences sp = this.getSelfPreference();
        return sp.getString(JSON_GF_BUTTON_ID, "");
    }

    /**
     * PopupIconArray取得
     *
     * @return
     */
    public JSONArray getPopupIconArray() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            SharedPreferences sp = this.getSelfPreference();
            jsonObject = new JSONObject(sp.getString(JSON_POPUPS, ""));
            // The "Icon" value is read as a string and parsed again; any failure returns the empty
            // array.
            jsonArray = new JSONArray(jsonObject.getString("Icon"));

        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * iconArray設定
     *
     * @param iconArray
     */
    public void setIconArray(JSONArray iconArray) {
        this.setRecireciveAdsIconCal(Calendar.getInstance());
        this.iconArray = iconArray;
    }

    // アイコンビュー追加
    public void setIconView(GameFeatIconView iconView) {

        // 20個までしか追加しない
        if (mIconList.size() < 20) {
            mIconList.add(iconView);
        }
    }

    // アイコンリストリセット
    public void resetIconList() {
        // アイコンリストを一度null に初期化
        mIconList = null;
        // Registered views are forgotten, but a running refresh timer keeps going and draws into
        // the new, empty list.
        mIconList = new ArrayList<GameFeatIconView>();

    }

    // 再描画間隔の設定
    public void setRefreshInterval(int sec) {
        // For example, 5 becomes 10, while 30 stays 30 and later gives a 30,000 ms delay.
        if (sec < 10) {
            sec = 10;
        }

        mRefreshInterval = sec;
    }

    // テキストの色設定
    public void setIconTextColor(int color) {
        mTextColor = color;
    }

    // テキストの色取得
    public int getIconTextColor() {
        return mTextColor;
    }

    /**
     * 広告情報をバインドする
     *
     * @param ads
     */
    public void drawIcon(JSONArray ads) {
        // Pairs ad i with icon view i; views past the end of the ad array are left unset, and
        // extra ads are ignored.
        int i = 0;
        // The handler is bound to the calling thread's looper, so that thread must have one; each
        // load is posted to run on it.
        Handler handler = new Handler();
        for (final GameFeatIconView iconView : mIconList) {
            // 一度すべてセットしなおす
            iconView.unsetView();

            if (i < ads.length()) {
                try {
                    final String iconUrl = ads.getJSONObject(i).getString("app_icon_url");
                    final String redirectUrl = ads.getJSONObject(i).getString("redirect_url");
                    final String appName = ads.getJSONObject(i).getString("app_name");
                    final String linkType = ads.getJSONObject(i).getString("link_type");
                    final String packagename = ads.getJSONObject(i).getString("package_name");
                    final String adid = ads.getJSONObject(i).getString("ad_id");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iconView.loadIconView(iconUrl,
                                    redirectUrl,
                                    linkType,
                                    appName,
                                    packagename,
                                    adid);
                        }
                    });

                } catch (Exception e1) {
                }
            }
            i++;
        }

        // Requests the next batch, reporting the impressions for the section in use; the first
        // draw before any timer reports Popups.
        String adType = (this.adTypeIsIcon) ? "Icons" : "Popups";
        this.requestAdsAll(adType, new GameFeatAppControllerListener() {
            @Override
            public void onSuccess() {
                // Success and error both schedule the next redraw while auto-refresh is on, so a
                // failed request does not stop the loop.
                if (mIconRefresh) {
                    startIconUpdate();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
                if (mIconRefresh) {
                    startIconUpdate();
                }
            }
        });
    }

    /**
     * GamefeatBtnView準備
     *
     * @param view gfbutton
     */
    public void drawGFButton(GameFeatWallButtonView view) {
        // Uses an empty tag.
        this.drawGFButton(view, "");
    }

    public void drawGFButton(final GameFeatWallButtonView view, String tag) {
        // Fetches the wall button's data, stores its URL and ID on the view, then loads the button
        // image from that URL into the view's ImageView.
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onSuccess(String response) {
                saveGFButton(view, response);
                // If the response could not be parsed, the image is fetched from whatever URL the
                // view already held.
                getBanner(new GameFeatAsyncRequestImageListener() {
                    @Override
                    public void onSuccess(Bitmap bmp) {
                        ImageView imageView = view.getImageView();
                        imageView.setImageBitmap(bmp);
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

                }, view.getBtnURL());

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
        // The tag is added to the query as given.
        client.get(REQUEST_WALL_BTN + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&tag=" + tag, this.getUserAgent());
    }

    private void setGFButton(GameFeatWallButtonView view) {
        // Stores the view for getGFButton.
        this.wallButtonView = view;

    }

    public GameFeatWallButtonView getGFButton() {
        return this.wallButtonView;
    }


    /**
     * 再描画タスク開始
     */
    protected void startIconUpdate() {
        // ハンドラ生成
        if (mHandler == null) {
            // Created on first use, so it binds to the looper of the thread that first starts the
            // loop; later redraws run there.
            mHandler = new Handler();
        }

        // タイマー停止
        this.stopIconUpdate();
        // From now on drawIcon reports the Icons impression section.
        this.adTypeIsIcon = true;

        // タイマー設定
        mTimer = new Timer(false);
        mTask = new TimerTask() {

            @Override
            public void run() {
                // The timer thread only posts; drawIcon itself runs on the handler's thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        // アイコンビュー更新
                        drawIcon(getIconArray());
                    }
                });
            }
        };

        // A one-shot delay: the loop continues only because drawIcon's request callback calls
        // startIconUpdate again.
        mTimer.schedule(mTask, mRefreshInterval * 1000);
    }

    /**
     * 再描画タスク停止
     */
    protected void stopIconUpdate() {
        // The timer is purged and cancelled only when a task exists; with no task, nothing is
        // touched.
        if (mTask != null) {
            mTask.cancel();
            mTimer.purge();
            mTimer.cancel();
            mTask = null;
        }
    }

    public void startIconAd() {
        // Turning refresh on first makes the request callbacks keep the loop alive.
        this.mIconRefresh = true;
        // Before configure has run, icons are drawn at once from cache; after it, the redraw is
        // scheduled.
        if (!this.initLoad) {
            this.drawIcon(getIconArray());
        } else {
            this.startIconUpdate();
        }

        // Reported on every start, independent of whether icons were drawn.
        this.reportIconMediaImp();
    }

    public void stopIconAd() {
        // The timer stops first, and clearing the flag then keeps in-flight request callbacks from
        // scheduling again.
        this.stopIconUpdate();
        this.mIconRefresh = false;
    }

    private void reportIconMediaImp() {
        // Only the site ID is sent, reloaded from meta-data first.
        this.loadSiteId();
        this.mSiteId = this.getSiteId();

        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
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

        client.get(SEND_IMP_ICON_MEDIA_URL + "?site_id=" + mSiteId, this.getUserAgent());
    }

    /**
     * GFWALLのアイコンバナー取得メソッド
     *
     * @param listener
     * @param url
     */
    public void getBanner(GameFeatAsyncRequestImageListener listener, String url) {
        // Fetches an image from any given URL; drawGFButton uses it for the button image.
        GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
        client.get(url);
    }


    public void setAutoRefresh(Boolean flag) {
        // Controls only whether callbacks schedule redraws; it does not start or stop the timer.
        mIconRefresh = flag;
    }

    public void onAdClick(String url) {
        // The checks run in order and match substrings anywhere, so any URL containing "market"
        // goes down the first branch even if it also contains "gfbrowser".
        if (url.indexOf("market") >= 0) {
            GameFeatAd adinfo = addCpiFromMarketUrl(url);
            startBrowser(mContext, adinfo, url);
        } else if (url.indexOf("gfbrowser") >= 0) {
            String dlUrl = getOtherDlUrl(url);
            // A browser-wrapped link with no url parameter does nothing.
            if (dlUrl.length() > 0) {
                GameFeatAd adinfo = addCpiFromMarketUrl(url);
                startBrowser(mContext, adinfo, dlUrl);
            }
        } else if (this.isNormalUrl(url)) { //通常のURLなら
            // Plain URLs open inside the SDK's child activity, with no click or conversion
            // recorded.
            Intent i = new Intent(mContext, GameFeatAppChildActivity.class);
            i.putExtra("url", url);
            mContext.startActivity(i);
        } else {
            // What remains are scheme-prefixed links, which record a conversion and open the store
            // page for the parsed package.
            GameFeatAd adinfo = addCpiFromUrl(url);
            startMarket(mContext, adinfo);
        }
    }

    /**
     * Customs用クリックイベント
     *
     * @param map
     */
    public void onAdStoreClick(HashMap<String, String> map) {
        // Routes the custom ad's store URL through the same click handling as other ads.
        String url = map.get("url");
        this.onAdClick(url);
    }

    /**
     * Customs用クリックイベント
     *
     * @param map
     */
    public void onAdReviewClick(HashMap<String, String> map) {
        // Routes the detail URL built by getCustomAds through onAdClick.
        String url = map.get("urlReview");
        this.onAdClick(url);
    }

    /**
     * IconViewを非表示にする
     */
    public void invisibleIconAd() {
        // Hides only the views currently registered; the refresh loop keeps running.
        for (final GameFeatIconView iconView : mIconList) {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * IconViewを表示する
     */
    public void visibleIconAd() {
        // Makes every registered view visible again; their content is unchanged.
        for (final GameFeatIconView iconView : mIconList) {
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
