/*
 * Mutable holder for one ad in the ads list, filled field by field through setters. AdsListTest
 * reads back adId and appIconUrl, and expects appIconUrl to begin with the server's base URL.
 * appIcon holds a loaded Drawable, not an address.
 */
package jp.basicinc.gamefeat.android.sdk.dto;

import android.graphics.drawable.Drawable;

/**
 * 広告一覧の1件分のデータ
 */
public class AdsDto {
	private String adId;
	private String appId;
	private String appIconUrl;
	private String description;
	private String detailUrl;
	private String dlType;
	/**
	 * A primitive boolean, so it stays false until setHasEntry is called.
	 */
	private boolean hasEntry;
	private String scheme;
	private String title;
	private String url;
	private Drawable appIcon;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setDlType(String dlType) {
		this.dlType = dlType;
	}

	public void setHasEntry(boolean hasEntry) {
		this.hasEntry = hasEntry;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}
}
