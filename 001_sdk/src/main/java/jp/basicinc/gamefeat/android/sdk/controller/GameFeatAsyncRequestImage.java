/*
 * Downloads one image URL on the thread-pool executor and hands the decoded Bitmap to a
 * GameFeatAsyncRequestImageListener. The order is onStart before the download, then onSuccess with
 * the bitmap or onError, then onFinish. A non-200 status, any exception, and data that
 * decodeStream cannot read all give a null result, and so onError.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像の非同期取得
 * 取得した画像をBitmapにしてGameFeatAsyncRequestImageListenerに通知する
 */
public class GameFeatAsyncRequestImage extends AsyncTask<String, Void, Bitmap> {

	private static int TIME_OUT = 10000;
	private GameFeatAsyncRequestImageListener mListener;

	public GameFeatAsyncRequestImage(GameFeatAsyncRequestImageListener listener) {
		mListener = listener;
	}

	public void get(String url) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		HttpURLConnection con = null;
		try {
			// A malformed URL throws here; the catch below turns that into a null result.
			con = (HttpURLConnection) new URL(params[0]).openConnection();
			con.setConnectTimeout(TIME_OUT);
			con.setReadTimeout(TIME_OUT);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = con.getInputStream();
			try {
				// 画像でなければ null
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			// con stays null only when the connection could not be opened.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			mListener.onSuccess(bmp);
		} else {
			mListener.onError();
		}
		mListener.onFinish();
	}
}
