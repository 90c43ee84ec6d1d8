/*
 * Builds a new controller for an activity. The site ID comes from the intent, or from the
 * controller's stored value when the intent has none. The ad type from the intent is then applied,
 * with DEFAULT when it is absent.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.Intent;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;

public class GameFeatAppActivityBase extends Activity {

	protected GameFeatAppController getAppController(Activity activity) {
		GameFeatAppController appCtrl = new GameFeatAppController();
		appCtrl.init(activity);
		Intent intent = getIntent();
		String siteId = intent.getStringExtra(GameFeatAppController.SITE_ID_GET_KEY);
		if(siteId != null){
			appCtrl.setSiteId(siteId);
		}else{
			appCtrl.loadSiteId();
		}

		GFAdsType adsType = (GFAdsType) intent.getSerializableExtra(GameFeatAppController.ADS_TYPE_GET_KEY);
		if(adsType != null){
			appCtrl.setAdsType(adsType);
			// A type's own site ID overrides the intent's, so RANKING always uses "10".
			if(adsType.getSiteId() != null){
				appCtrl.setSiteId(adsType.getSiteId());
			}
		}else{
			appCtrl.setAdsType(GFAdsType.DEFAULT);
		}

		return appCtrl;

	}

}
