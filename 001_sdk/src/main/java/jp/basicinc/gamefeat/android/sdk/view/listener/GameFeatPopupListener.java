/*
 * Callback interface through which a popup screen reports display success or error, close and
 * finish clicks, and dismissal.
 */
package jp.basicinc.gamefeat.android.sdk.view.listener;

import java.util.EventListener;

/**
 * <pre>
 * ポップアップ画面の操作を通知するリスナー
 * </pre>
 * 
 */
public interface GameFeatPopupListener extends EventListener {
	public void onViewSuccess();

	public void onClickClosed();

	public void onClickFinished();

	public void onViewError();

	public void onDismiss();
}
