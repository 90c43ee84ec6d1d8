package jp.basicinc.gamefeat.android.sdk.controller;

import org.apache.http.params.CoreProtocolPNames;

/**
 * HTTPリクエストの共通定義
 */
public class GameFeatRequest {
	/** UserAgentのHTTPパラメータ名 */
	public static final String USER_AGENT = CoreProtocolPNames.USER_AGENT;
}
