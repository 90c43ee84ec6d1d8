/*
 * Fills up to 20 registered icon views with ad data and keeps refreshing them on a timer. loadAd
 * makes sure the app controller has a UUID, registering one first if needed. It then either
 * redraws the cached ad array, if that array is recent enough, or requests ads and fetches the
 * icon JSON. drawIcon hands each ad to a view in order and arms a one-shot timer. The timer posts
 * getIconAdsJson back through the handler, so each draw schedules the next fetch. The static
 * mAutoRefresh flag decides whether that loop keeps going.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameFeatIconAdLoader {
    /**
     * Shared instance returned by getInstance; the context argument is not used to create it.
     */
    private static GameFeatIconAdLoader instance;
    private List<GameFeatIconView> mIconList;
    /**
     * Seconds, used both as the timer delay and as the window in which cached ads count as fresh.
     */
    private int mRefreshInterval = 30;
    /**
     * Static, so it is shared by every instance; stopAd clears it, while loadAd and resumeAd set
     * it.
     */
    private static boolean mAutoRefresh = true;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Bound to the looper of the thread that builds the loader, so timer callbacks run
     * getIconAdsJson there instead of on the timer thread.
     */
    private Handler mHandler = new Handler();
    private GameFeatAppController appController;

    private int mTextColor = Color.BLACK;
    
    public static GameFeatIconAdLoader getInstance(Context context) {
        if (instance == null) {
            instance = new GameFeatIconAdLoader();
        }
        
        return instance;
    }

    public GameFeatIconAdLoader() {

        mIconList = new ArrayList<GameFeatIconView>();
    }

    /**
     * 自動更新間隔(Sec)の指定
     *
     * @param sec 自動で更新するアイコン広告の間隔(Sec)
     * 指定しないと30Sec 間隔
     */
    public void setRefreshInterval(int sec) {
        mRefreshInterval = sec;
    }

    /**
     * アイコン広告を表示するViewを登録
     *
     * @param iconView アイコン広告を表示するView
     * 依存関係：loadAdより前に呼ぶ必要あり
     */
    public void setIconView(GameFeatIconView iconView) {
        // Views beyond the twentieth are dropped without notice, and the same view can be added
        // twice.
        if (mIconList.size() < 20) {
            mIconList.add(iconView);
        }
    }

    public void setIconTextColor(int color) {
        mTextColor = color;
    }

    public int getIconTextColor() {
        return mTextColor;
    }

    /**
     * アイコン広告の取得開始
     *
     * @param context アプリケーションのコンテキスト
     * 依存関係：setIconViewより後に呼ぶ必要あり
     */
    public void loadAd(Context context) {
        // With no views there is nothing to fill, so no network work or timer is started.
        if (mIconList.size() == 0) return;
        mAutoRefresh = true;
        appController = GameFeatAppController.getIncetance(context);
        if (appController.isUuid()) {
            appController.reSendCpi();
            // For example, with a 30-second interval and ads cached 12 seconds ago, 12000 < 30000,
            // so the cache is redrawn and nothing is requested.
            if (!isUpdateIconAdList()) {
                drawIcon(appController.getIconArray());
            } else {
                getIconAd();
            }
        } else {
            registUuid();
        }
    }

    /**
     * アイコン広告の取得停止
     * 自動更新の停止
     */
    public void stopAd() {
        // Cancels the pending refresh before the flag is cleared, so neither drawIcon nor the
        // parse-error path arms the timer again.
        stopIconUpdate();
        mAutoRefresh = false;
    }


    /**
     * アイコン広告の取得再開
     * 自動更新の再開
     */
    public void resumeAd() {
        // Only sets the flag; no timer starts until the next drawIcon or failed parse.
        if (!mAutoRefresh) mAutoRefresh = true;
    }
    /**
     * Banner画像の取得
     *
     * @param listener 取得完了通知するリスナ
     * @param url      バナー取得URL
     */
    public void getBanner(GameFeatAsyncRequestImageListener listener, String url) {
        GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
        client.get(url);
    }

    protected boolean isUpdateIconAdList() {
        boolean result = true;

        // With no cached array there is nothing to reuse, so a fetch is needed.
        if (appController.getIconArray() == null) return result;

        // When the array exists but no receive time is stored, result stays true and ads are
        // fetched again.
        Calendar bef = appController.getRecireciveAdsIconCal();

        if (bef != null) {
            Calendar cal = Calendar.getInstance();
            if (cal.getTimeInMillis() - bef.getTimeInMillis() < mRefreshInterval * 1000) {
                result = false;
            }
        }

        return result;
    }


    private void registUuid() {
        appController.registUuid(new GameFeatAppControllerListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // After registration, the same fresh-or-fetch choice is made as in loadAd.
                if (!isUpdateIconAdList()) {
                    drawIcon(appController.getIconArray());
                } else {
                    getIconAd();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
            }
        });
    }

    public void getIconAd() {
        // The JSON fetch runs only after requestAds succeeds; on error nothing happens and no
        // refresh is scheduled.
        appController.requestAds(new GameFeatAppControllerListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                getIconAdsJson();
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
            }
        });
    }

    protected void getIconAdsJson() {
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A response without an "Items" array throws here, so the views keep their
                    // previous content.
                    JSONArray ary = json.getJSONArray("Items");
                    appController.setIconArray(ary);
                    drawIcon(ary);
                } catch (Exception e) {
                    // 取得できなくても自動更新は続ける
                    if (mAutoRefresh) {
                        startIconUpdate();
                    }
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
            }
        });

        // Asks for as many ads as there are registered views.
        client.get(appController.getIconApiUrl(mIconList.size()));
    }

    /**
     * View i gets ad i. With five views and three ads, views 0–2 are loaded and views 3–4 are
     * unset. A missing field skips only that view.
     */
    protected void drawIcon(JSONArray ads) {
        int i = 0;

        for (GameFeatIconView iconView : mIconList) {
            if (i < ads.length()) {
                try {
                    String iconUrl = ads.getJSONObject(i).getString("app_icon_url");
                    String redirectUrl = ads.getJSONObject(i).getString("redirect_url");
                    String appName = ads.getJSONObject(i).getString("app_name");
                    String linkType = ads.getJSONObject(i).getString("link_type");
                    String packagename = ads.getJSONObject(i).getString("package_name");
                    String adid = ads.getJSONObject(i).getString("ad_id");
                    iconView.loadIconView(iconUrl, redirectUrl, linkType, appName, 
                    		packagename, adid);

                } catch (Exception e) {
                }
            } else {
                iconView.unsetView();
            }
            i++;
        }

        if (mAutoRefresh) {
            startIconUpdate();
        }
    }

    protected void startIconUpdate() {
        // Clearing any pending task first leaves at most one scheduled refresh.
        stopIconUpdate();

        // A new Timer is needed each time because stopIconUpdate cancels the old one. The task is
        // one-shot, and each draw re-arms it.
        mTimer = new Timer(false);
        mTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        getIconAdsJson();
                    }
                });
            }
        };
        // For example, an interval of 30 gives a delay of 30000 ms.
        mTimer.schedule(mTask, (mRefreshInterval * 1000));
    }

    protected void stopIconUpdate() {
        // Uses mTask to tell whether a timer is active; it is reset to null so a later stop does
        // nothing.
        if (mTask != null) {
            mTask.cancel();
            mTimer.purge();
            mTimer.cancel();
            mTask = null;
        }
    }
}
