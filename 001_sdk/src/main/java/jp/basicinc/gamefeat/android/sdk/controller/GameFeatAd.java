/*
 * Holds the details of one clicked ad: the constructor stores the package name, ad id, design id
 * and button id, and each getter returns its field unchanged, with no setters.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

/**
 * クリックされた広告の情報
 */
public class GameFeatAd {
	private String packagename;
	private String adId;
	private String designId;
	private String btnId;

	public GameFeatAd(String packagename, String adId, String designId, String btnId) {
		this.packagename = packagename;
		this.adId = adId;
		this.designId = designId;
		this.btnId = btnId;
	}

	public String getPackagename() {
		return packagename;
	}

	public String getAdID() {
		return adId;
	}

	public String getDesignId() {
		return designId;
	}

	public String getBtnId() {
		return btnId;
	}
}
