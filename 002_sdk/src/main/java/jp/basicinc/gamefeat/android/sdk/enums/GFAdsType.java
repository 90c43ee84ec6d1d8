/*
 * Pairs each ad-list request endpoint with an optional site id: RANKING carries one, DEFAULT
 * carries null, so callers of getSiteId must handle null.
 */
package jp.basicinc.gamefeat.android.sdk.enums;

public enum GFAdsType {

	DEFAULT("https://www.adservice.example/api/v1/requestAds/", null),
	
	RANKING("https://www.adservice.example/api/v1/requestAdsRanking/", "10");
	
	
	private String url;
	private String siteId;
	
	private GFAdsType(String url, String siteId) {
		this.url = url;
		this.siteId = siteId;
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return siteId
	 */
	public String getSiteId() {
		return siteId;
	}
}
