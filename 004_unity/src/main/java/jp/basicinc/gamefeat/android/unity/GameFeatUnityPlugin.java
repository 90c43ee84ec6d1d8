/*
 * A static bridge that Unity calls to create and drive GameFeat ad views on an Android activity.
 * Each public method does its work on the UI thread, posting it there when called from another
 * thread, so calls take effect in the order they were made. The methods share static state: one
 * controller, the icon container and its list of icon views. Icons need this order: initIconAd
 * builds the container, setIconAd places views in it, and loadIconAd attaches the container,
 * registers each view with the controller and starts delivery. Most methods use the controller
 * without a null check, so activateGF or loadIconAd must run first.
 */
package jp.basicinc.gamefeat.android.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;

public class GameFeatUnityPlugin {

    /**
     * Holds one wrapper layout per icon position. It stays null until initIconAd runs, which
     * setIconAd and loadIconAd both rely on. loadIconAd attaches it to the activity only while it
     * has no parent.
     */
    static RelativeLayout iconContainer;
    /**
     * Each six-argument drawGFButton call replaces this with a fresh container added to the
     * activity. Earlier containers stay in the content view.
     */
    static RelativeLayout gfWallContainer;
    /**
     * Taken from the display metrics when initIconAd runs; it stays 0 before that.
     */
    static float scaledDensity = 0;
    /**
     * Icon views in the order setIconAd created them, and handed to the controller as loaders by
     * loadIconAd. initIconAd and removeIconAd replace it with an empty list.
     */
    static List<GameFeatIconView> iconViewLists = new ArrayList<GameFeatIconView>();
    /**
     * Created lazily by activateGF or loadIconAd. Only a controller created in loadIconAd gets
     * init(activity) there.
     */
    static GameFeatAppController gfController;

    /**
     * GameFeatを初期化する。
     *
     * @param activity
     * @param useCustom
     * @param useIcon
     * @param usePopup
     */
    public static void activateGF(final Activity activity,final boolean useCustom, final boolean useIcon, final boolean usePopup) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reuses an existing controller, so a later call activates the same instance again
                // rather than replacing it.
                if(gfController == null){
                    gfController = new GameFeatAppController();
                }
                gfController.activateGF(activity, useCustom, useIcon, usePopup);
            }
        });

    }

    // アイコンビューIDの基準値（位置に応じてずらす）
    private static final int iconConstantId = 0x661AD306;

    /**
     * アイコン表示の初期化処理を行う。このメソッドを一番最初に呼び出す。
     *
     * @param activity
     */
    public static void initIconAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                scaledDensity = metrics.scaledDensity;
                // Fresh list and container, so icons set up before this call are no longer
                // registered for loading.
                iconViewLists = new ArrayList<GameFeatIconView>();
                iconContainer = new RelativeLayout(activity);
            }
        });
    }

    /**
     * 指定された場所へアイコンを出現させる
     *
     * @param activity
     * @param width    　アイコン幅
     * @param height   　アイコン高さ
     */
    public static void setIconAd(final Activity activity, final int width, final int height, final int x, final int y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ID is derived from the position: x=10, y=20 gives iconConstantId + 20 + 60,
                // that is base + 80.
                int iconViewId = iconConstantId + x * 2 + y * 3;
                GameFeatIconView iconView = (GameFeatIconView) activity.findViewById(iconViewId);
                // A view with this ID already in the activity makes the call do nothing for that
                // position.
                if (iconView == null) {
                    // Each icon gets its own wrapper, sized width by height and offset by left and
                    // top margins of x and y inside the container.
                    RelativeLayout layout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(width, height);
                    icon_params.setMargins(x, y, 0, 0);
                    // Throws if initIconAd has not created the container yet.
                    iconContainer.addView(layout, icon_params);
                    iconView = new GameFeatIconView(activity);
                    iconView.setId(iconViewId);
                    layout.addView(iconView);
                    // Recorded so the next loadIconAd can register it with the controller.
                    iconViewLists.add(iconView);
                }
            }
        });
    }

    /**
     * ボタンアドを指定された場所へ表示させる。
     *
     * @param activity
     * @param x
     * @param y
     */
    public static void drawGFButton(final Activity activity, final int x, final int y) {
        // Delegates to the six-argument form with wrap-content size. That call is already on the
        // UI thread, so its own runOnUiThread runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty tag selects no particular ad type.
                drawGFButton(activity, "", RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, x, y);
            }
        });
    }

    /**
     * ボタンアドを指定された場所へ指定されたサイズで表示させる。
     *
     * @param activity
     * @param width
     * @param height
     * @param x
     * @param y
     */
    public static void drawGFButton(final Activity activity, final int width, final int height, final int x, final int y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Given size, with the same empty tag as the overload above.
                drawGFButton(activity, "", width, height, x, y);
            }
        });
    }

    /**
     * ボタンアドを指定された場所へ指定された広告タイプで表示させる。
     *
     * @param activity
     * @param tag
     * @param x
     * @param y
     */
    public static void drawGFButton(final Activity activity, final String tag, final int x, final int y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Given ad type, drawn at wrap-content size.
                drawGFButton(activity, tag, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, x, y);
            }
        });
    }

    /**
     * ボタンアドを指定された場所へ、指定された広告タイプ、サイズで表示させる
     *
     * @param activity
     * @param tag
     * @param width
     * @param height
     * @param x
     * @param y
     */
    public static void drawGFButton(final Activity activity, final String tag, final int width, final int height, final int x, final int y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call adds a new container to the content view, so calling again adds a
                // second button instead of moving the first.
                gfWallContainer = new RelativeLayout(activity);
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                activity.addContentView(gfWallContainer, containerParams);
                GameFeatWallButtonView wallButtonView = new GameFeatWallButtonView(activity);
                RelativeLayout.LayoutParams wallButtonParam = new RelativeLayout.LayoutParams(width, height);
                // Places the button x and y pixels from the top-left of its container.
                wallButtonParam.setMargins(x, y, 0, 0);
                gfWallContainer.addView(wallButtonView, wallButtonParam);
                // The button view must already be laid out in its container before the controller
                // is told to fill it for this tag.
                gfController.drawGFButton(wallButtonView, tag);
            }
        });
    }

    /**
     * アイコン広告のデータをロードする
     *
     * @param activity
     */
    public static void loadIconAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The container gets a parent here once; after removeIconAd it is still attached.
                if (iconContainer.getParent() == null) {
                    activity.addContentView(iconContainer, icon_params);
                }
                // If activateGF created the controller first, init is not called here.
                if (gfController == null) {
                    gfController = new GameFeatAppController();
                    gfController.init(activity);
                }
                // Reset comes first, then every icon now in the list is added as a loader, then
                // delivery starts.
                gfController.resetIconList();
                for (GameFeatIconView iconView : iconViewLists) {
                    iconView.addLoader(gfController);
                }
                gfController.startIconAd();
            }
        });
    }

    /**
     * ポップアップ広告の出現率変更する
     *
     * @param num
     */
    public static void setPopupProbability(final int num) {
        // Like the calls above, it runs on the UI thread after what was posted before it, so the
        // controller that activateGF creates is there.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                gfController.setPopupProbability(num);
            }
        };
        // There is no Activity here, so this uses the main Looper. It runs synchronously when
        // already on the main thread and is queued otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void loadExitPopupAd(final Activity activity, final String gameObject) {
        // The popup work is done on the UI thread by ExitPopupRunnable, which is given the
        // activity and the Unity object name.
        activity.runOnUiThread(new ExitPopupRunnable(activity, gameObject));
    }

    public static void loadPopupAd(final Activity activity, final String gameObject) {
        // Same pattern as the exit popup, with PopupRunnable.
        activity.runOnUiThread(new PopupRunnable(activity, gameObject));
    }

    /**
     * このメソッドを塗るとアイコンは完全に消すことができるが、アイコン広告再度呼び出しにはsetIconAdから呼び出して、すべて再設定してあげる必要がある。
     *
     * @param activity
     */
    public static void removeIconAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops delivery before the views go away.
                gfController.stopIconAd();
                // Only the wrappers are removed. The container stays attached, so a later
                // loadIconAd does not add it again.
                iconContainer.removeAllViews();
                // An empty list means the next loadIconAd registers only icons placed by setIconAd
                // after this call.
                iconViewLists = new ArrayList<GameFeatIconView>();
            }
        });
    }

    /**
     * GFのアイコン広告の配信を終了する
     *
     * @param activity
     */
    public static void stopIconAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves the views and list in place, so startIconAd can resume without setIconAd.
                gfController.stopIconAd();
            }
        });
    }

    /**
     * GFのアイコン広告の配信を開始する　（広告はすでにデータをロードしておくのが必要）
     *
     * @param activity
     */
    public static void startIconAd(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restarts with the loaders already registered.
                gfController.startIconAd();
            }
        });
    }

    /**
     * アイコンの下に出るテキスト表示設定を変更する
     *
     * @param activity
     * @param status
     */
    public static void setIconTextDisplay(final Activity activity, final boolean status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applied through the controller to its icons.
                gfController.setIconTextDisplay(status);
            }
        });
    }

    public static void invisibleIconAd(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the icons through the controller without removing views, unlike
                // removeIconAd. visibleIconAd reverses it.
                gfController.invisibleIconAd();
            }
        });
    }

    public static void visibleIconAd(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counterpart to invisibleIconAd; needs an existing controller like the rest.
                gfController.visibleIconAd();
            }
        });
    }
}
