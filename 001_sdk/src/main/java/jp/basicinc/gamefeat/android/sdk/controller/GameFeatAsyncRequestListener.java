package jp.basicinc.gamefeat.android.sdk.controller;

import java.util.EventListener;

/**
 * <pre>
 * APIリクエストの結果を通知するリスナー
 * onStart → onSuccess(レスポンス) または onError → onFinish の順に呼ばれる
 * </pre>
 */
public interface GameFeatAsyncRequestListener extends EventListener {
	public void onStart();

	public void onSuccess(String response);

	public void onError();

	public void onFinish();
}
