/*
 * Reports impressions for a batch of ads with one GET, joining their IDs with commas onto the
 * countUpAds endpoint. The response is ignored, and a failure is only printed.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.os.AsyncTask;

import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatRequest;
import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GameFeatAsyncSendImpTask extends AsyncTask<List<AdsDto>, Void, Void> {

	private static String URL = System.getProperty("gamefeat.server", "http://api.example") + "/api/v1/countUpAds/";
	private static int TIME_OUT = 10000;
	private static String mUserAgent;

	@Override
	protected Void doInBackground(List<AdsDto>... params) {

		List<AdsDto> list = params[0];
		// Null or empty input sends nothing, which also keeps deleteCharAt below from being given
		// -1 when no comma was appended.
		if (list == null || list.size() == 0) {
			return null;
		}
		StringBuilder url = new StringBuilder(URL);
		for (AdsDto dto : list) {
			url.append(dto.getAdId());
			url.append(",");
		}

		// Drops the trailing comma, so IDs 3 and 7 give ".../countUpAds/3,7".
		url.deleteCharAt(url.lastIndexOf(","));

		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
		httpParams.setParameter(GameFeatRequest.USER_AGENT, mUserAgent);
		HttpUriRequest method = new HttpGet(url.toString());
		try {
			client.execute(method);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after a success and after a caught failure alike, releasing the client's
		// connections.
		client.getConnectionManager().shutdown();

		return null;
	}

}
