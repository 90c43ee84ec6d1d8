/*
 * Polls the controller passed as the first execute argument once a second until its ads task
 * reports finished, and gives up after TIME_OUT milliseconds or on interruption. Results go to the
 * listener on the UI thread: onStart comes first, then onError or onSuccess(null), and onFinish
 * comes after either.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.os.AsyncTask;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestListener;

public class GameFeatAsyncAdsTaskCheckTask extends
		AsyncTask<GameFeatAppController, Void, Void> {
	private GameFeatAsyncRequestListener mListener;
	private GameFeatAppController appController;
	private boolean isError = false;
	private static long TIME_OUT = 10000;

	public GameFeatAsyncAdsTaskCheckTask(GameFeatAsyncRequestListener listener) {
		super();
		mListener = listener;

	}

	@Override
	protected Void doInBackground(GameFeatAppController... params) {

		try {
			appController = params[0];
			long start;
			long end;
			start = System.currentTimeMillis();
			while (!appController.isAdsTaskFinished()) {
				end = System.currentTimeMillis();
				// The elapsed time is checked before each one-second sleep, so the real wait can
				// run up to about a second past TIME_OUT.
				if ((end - start) > TIME_OUT){
					isError = true;
					return null;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					isError = true;
					return null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (isError) {
			mListener.onError();
		} else {
			mListener.onSuccess(null);
		}
		mListener.onFinish();
	}
}
