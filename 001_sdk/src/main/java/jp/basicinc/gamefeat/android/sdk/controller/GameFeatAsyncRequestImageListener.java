/*
 * Callbacks for one image download: onStart, then onSuccess with the bitmap or onError, then
 * onFinish.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.graphics.Bitmap;

import java.util.EventListener;

/**
 * <pre>
 * 画像取得の結果を通知するリスナー
 * </pre>
 */
public interface GameFeatAsyncRequestImageListener extends EventListener {
	public void onStart();

	public void onSuccess(Bitmap bmp);

	public void onError();

	public void onFinish();
}
