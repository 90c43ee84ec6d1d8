package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestListener;

/**
 * ランキングAPIリクエストの結果を通知するリスナー
 */
public interface GFRankingAsyncRequestListener extends GameFeatAsyncRequestListener {
}
