/*
 * Downloads the icon for each ad in the controller's ad list on a background thread and stores the
 * resulting Drawable on that ad. It then marks itself finished on the UI thread so that callers
 * polling isFinished can go on.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;

public class GameFeatAsyncRequestAdsIconTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private GameFeatAppController appController;
	/**
	 * Set only in onPostExecute, so it stays false until the main thread has run that callback.
	 */
	private Boolean isFinished = false;

	public GameFeatAsyncRequestAdsIconTask(Context context, GameFeatAppController appController) {
		this.context = context;
		this.appController = appController;
	}

	@Override
	protected Void doInBackground(Void... params) {
		getAdsIconImage(appController.getAdsList());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		isFinished = true;
	}

	private void getAdsIconImage(List<AdsDto> list) {
		try {
			for (AdsDto dto : list) {
				InputStream is = null;
				Drawable d = null;
				try {
					URL url = new URL(dto.getAppIconUrl());
					is = (InputStream) url.getContent();
					d = Drawable.createFromStream(is, "");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				// A failed download leaves d null, so that ad's icon is set to null rather than
				// left as it was.
				dto.setAppIcon(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * このタスクが終了しているかを取得します
	 *
	 * @return TRUE：終了 FALSE：処理中
	 */
	public Boolean isFinished() {
		return isFinished;
	}

}
