/*
 * A ranking request that narrows the listener type and sends each get(url) call with
 * GFRankingController's user agent.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.request;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequest;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingAsyncRequestListener;

/**
 * ランキングAPIへの非同期リクエスト
 */
public class GFRankingAsyncRequest extends GameFeatAsyncRequest {

	public GFRankingAsyncRequest(GFRankingAsyncRequestListener listener) {
		super(listener);
	}

	/**
	 * The one-argument get is routed to the two-argument form, so the ranking user agent is
	 * attached to each call.
	 */
	@Override
	public void get(String url) {
		super.get(url, GFRankingController.getUserAgent());
	}
}
