/*
 * Sends one HTTP GET, or one POST with a JSON body, on the thread-pool executor and reports the
 * text answer to a GameFeatAsyncRequestListener. get and post build the request and start the
 * task. onPreExecute calls onStart on the main thread, doInBackground fetches with 10-second
 * timeouts, and onPostExecute calls onSuccess with the body or onError, then onFinish. As an
 * AsyncTask, each instance can be started only once, so a second get or post on the same object
 * throws.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * APIへの非同期リクエスト
 * 結果はGameFeatAsyncRequestListenerに通知する
 */
public class GameFeatAsyncRequest extends AsyncTask<HttpUriRequest, Void, String> {

	/**
	 * Timeout in milliseconds, used both for connecting and for waiting on data.
	 */
	private static int TIME_OUT = 10000;
	private GameFeatAsyncRequestListener mListener;
	private String mUserAgent;

	public GameFeatAsyncRequest(GameFeatAsyncRequestListener listener) {
		mListener = listener;
	}

	public void get(String url) {
		request(new HttpGet(url));
	}

	public void get(String url, String userAgent) {
		// The user agent lives on the instance and is only read in doInBackground, so it has to be
		// set before the task starts, as this line does.
		mUserAgent = userAgent;
		request(new HttpGet(url));
	}

	// JSONをPOSTする
	public void post(String url, String body) {
		HttpPost method = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/json");
			method.setEntity(entity);
		} catch (Exception e) {
		}
		request(method);
	}

	private void request(HttpUriRequest method) {
		// The thread-pool executor lets this request run next to other tasks instead of queueing
		// behind them on AsyncTask's serial default executor.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, method);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected String doInBackground(HttpUriRequest... params) {
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
		// A user agent is set only when one was given; otherwise the client sends its default one.
		if (mUserAgent != null) {
			httpParams.setParameter(GameFeatRequest.USER_AGENT, mUserAgent);
		}
		try {
			HttpResponse response = client.execute(params[0]);
			// The body is read before the status check, so the entity is consumed even when the
			// status is not 200.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Only status 200 counts as success; a 404, for example, falls through to the null
			// return and so to onError.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return body;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success, a bad status or an exception alike, releasing the client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		// null はエラー
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// An empty body on status 200 arrives as an empty string, not null, and so goes to
		// onSuccess.
		if (result != null) {
			mListener.onSuccess(result);
		} else {
			mListener.onError();
		}
		mListener.onFinish();
	}
}
