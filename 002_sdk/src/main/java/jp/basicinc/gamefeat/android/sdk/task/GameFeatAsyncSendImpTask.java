/*
 * Runs in the background as an AsyncTask. It joins the ad ids of the first list argument into one
 * comma-separated path on the count-up endpoint and sends a single GET with 10-second connect and
 * read timeouts. Exceptions from the request are printed and dropped, and the client's connections
 * are shut down afterwards either way.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatRequest;
import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Counts all given ads with one GET request; the response is not read.
 */
public class GameFeatAsyncSendImpTask extends AsyncTask<List<AdsDto>, Void, Void> {

	private static int TIME_OUT = 10000;
    
	private static String URL = "https://www.adservice.example/api/v1/countUpAds/";
	
    private static String mUserAgent;
    
	@Override
	protected Void doInBackground(List<AdsDto>... params) {
		// 広告IDを連結しカウントアップAPIを実行
		
		List<AdsDto> dtoList = params[0];
		// The early return matters: with no ids the base URL has no comma, so lastIndexOf would
		// give -1 and deleteCharAt would throw.
		if (dtoList==null || dtoList.size()==0) {
			return null;
		}
				
		// Each id is appended followed by a comma. For example, ids 5 and 7 give the base path
		// plus 5,7 once the trailing comma is removed.
		StringBuilder url = new StringBuilder(URL);
		Iterator<AdsDto> iterator = dtoList.iterator();
		while (iterator.hasNext()) {
			AdsDto dto = iterator.next();
			url.append(dto.getAdId());
			url.append(",");
		}
		
		// 末尾の「,」を削除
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
		client.getConnectionManager().shutdown();
		
		return null;
	}
}
