/*
 * Callbacks for controller work; AdsListTest records them as start, then success or error, then
 * finish.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import java.util.EventListener;

/**
 * <pre>
 * コントローラーの処理結果を通知するリスナー
 * </pre>
 */
public interface GameFeatAppControllerListener extends EventListener {
	public void onStart();

	public void onSuccess();

	public void onError();

	public void onFinish();
}
