package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppControllerListener;

/**
 * ランキングコントローラーの処理結果を通知するリスナー
 */
public interface GFRankingControllerListener extends GameFeatAppControllerListener {
}
