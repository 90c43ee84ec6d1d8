/*
 * Relays the regular popup's SDK callbacks to a named Unity game object, using the same message
 * names as the exit popup listener. Each event sends one message with an empty argument. A click
 * on close sends nothing, and closing reaches Unity through onDismiss.
 */
package jp.basicinc.gamefeat.android.unity;

import com.unity3d.player.UnityPlayer;

import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

class PopupListener implements GameFeatPopupListener {
    final private String gameObject;
    final PopupRunnable runnable;

    PopupListener(PopupRunnable runnable, String gameObject) {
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
        UnityPlayer.UnitySendMessage(gameObject, "didCloseGameFeatPopup", "");
    }
}
