package jp.basicinc.gamefeat.android.unity;

import android.app.Activity;

/**
 * Shows the popup on the UI thread through the plugin's controller; PopupListener forwards its
 * events to the Unity GameObject.
 */
class PopupRunnable implements Runnable {
    final private Activity activity;
    final private String gameObject;

    PopupRunnable(Activity activity, String gameObject) {
        this.activity = activity;
        this.gameObject = gameObject;
    }

    @Override
    public void run() {
        GameFeatUnityPlugin.gfController.showPopupAdDialog(activity, new PopupListener(this, gameObject));
    }
}
