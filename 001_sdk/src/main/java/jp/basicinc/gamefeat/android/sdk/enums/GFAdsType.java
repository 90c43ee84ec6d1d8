/*
 * Enumerates the two ad request kinds, each pairing an endpoint URL built from the
 * "gamefeat.server" system property (or a fallback host) with an optional fixed site ID.
 */
package jp.basicinc.gamefeat.android.sdk.enums;

/**
 *
 * 広告の種類を定義するクラスです
 *
 */
public enum GFAdsType {
	/** Wallの広告 */
	DEFAULT(System.getProperty("gamefeat.server", "http://api.example") + "/api/v1/requestAds/",null),
	/** ゲーム内ウォール */
	RANKING(System.getProperty("gamefeat.server", "http://api.example") + "/api/v1/requestAdsRanking/","10");

	private String url;
	private String siteId;

	private GFAdsType(String url,String siteId){
		this.url = url;
		this.siteId = siteId;
	}

	public String getUrl(){
		return url;
	}

	public String getSiteId(){
		return siteId;
	}
}
