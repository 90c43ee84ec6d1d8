/*
 * Forwards the exit popup's SDK callbacks to a Unity game object, looked up by the name given at
 * construction. Each event sends its own message with an empty argument. A click on close sends
 * nothing, so Unity learns of closing only through onDismiss.
 */
package jp.basicinc.gamefeat.android.unity;

import com.unity3d.player.UnityPlayer;

import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

class ExitPopupListener implements GameFeatPopupListener {
    final private String gameObject;
    final ExitPopupRunnable runnable;

    ExitPopupListener(ExitPopupRunnable runnable, String gameObject) {
        this.runnable = runnable;
        this.gameObject = gameObject;
    }

    @Override
    public void onViewSuccess() {
        UnityPlayer.UnitySendMessage(gameObject, "didShowGameFeatPopup", "");
    }

    @Override
    public void onViewError() {
        UnityPlayer.UnitySendMessage(gameObject, "failGameFeatPopupData", "");
    }

    @Override
    public void onClickFinished() {
        UnityPlayer.UnitySendMessage(gameObject, "didFinishGameFeatPopup", "");
    }

    @Override
    public void onClickClosed() {

    }

    @Override
    public void onDismiss() {
        // Fires on dismissal however it happens, so this is the one close message Unity gets.
        UnityPlayer.UnitySendMessage(gameObject, "didCloseGameFeatPopup", "");
    }
}
