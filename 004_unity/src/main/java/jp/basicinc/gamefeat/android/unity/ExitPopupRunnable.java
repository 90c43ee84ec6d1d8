package jp.basicinc.gamefeat.android.unity;

import android.app.Activity;

/**
 * Shows the popup on the UI thread through the plugin's controller; ExitPopupListener forwards its
 * events to the Unity GameObject.
 */
class ExitPopupRunnable implements Runnable {
    final private Activity activity;
    final private String gameObject;

    ExitPopupRunnable(Activity activity, String gameObject) {
        this.activity = activity;
        this.gameObject = gameObject;
    }

    @Override
    public void run() {
        GameFeatUnityPlugin.gfController.showExitPopupAdDialog(activity, new ExitPopupListener(this, gameObject));
    }
}
