/*
 * Fetches a popup ad and opens GameFeatPopupActivity for it, through one shared instance.
 * showPopup records the display mode and context. If the controller already has a UUID, it fetches
 * the popup JSON directly. Otherwise it first registers a UUID, then asks the controller to
 * request popup ads, and only after both succeed fetches the JSON. Each asynchronous step checks
 * isStop before moving on, so stop() cuts the chain at the next checkpoint. The parsed popup
 * values sit in instance fields, which getPopupAdsJson overwrites and then copies into the Intent
 * extras.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * ポップアップ広告の制御
 */
public class GameFeatPopupAdLoader{
	
	/**
	 * A single shared instance; every popup Intent is started from the context of the latest
	 * showPopup call (until then, from the first getInstance call's).
	 */
	private static GameFeatPopupAdLoader instance;
	private Context context;
	private GameFeatAppController appController;
	
	/**
	 * Popup values filled from the JSON response; redirectUrl and bannerUrl are cleared before
	 * each parse, and both must be non-null for a popup to open.
	 */
	private String redirectUrl = null;
	private String bannerUrl   = null;
	private String linkType    = null;
	private Bitmap banner      = null;
	private String mPackagename = null;
	private String mAdid       = null;
	
	private int displayMode    = 0;
	private boolean isStop     = false;
	
	//インスタンス取得
	public static GameFeatPopupAdLoader getInstance(Context context){
		if(instance == null){
			instance = new GameFeatPopupAdLoader();
			
			// コンテキストの取得
			instance.context = context;
		}
		return instance;
	}
	
	//ポップアップ表示
	public void showPopup(final Context context, int display_mode, int counter){
		Log.d("GF","GameFeatPopupAdLoader.showPopup");
		
		displayMode = display_mode;
		// Clearing the flag here lets a new showPopup proceed after an earlier stop; without it
		// every callback would return early.
		isStop = false;
		this.context = context;
		
		appController = GameFeatAppController.getIncetance(context);
		
		// With a UUID present registration is skipped; otherwise getPopupAdsJson is reached only
		// after two successful controller calls.
		if(appController.isUuid()){
			Log.d("GF","GameFeatPopupAdLoader.showPopup - appController.isUuid() = true");
			
			//ポップアップ画像、遷移先情報を取得
			Log.d("GF","GameFeatPopupAdLoader.showPopup - next getPopupAdsJson");
			getPopupAdsJson();
		}else{
			Log.d("GF","GameFeatPopupAdLoader.showPopup - appController.isUuid() = false");
			registUuid();
		}
	}
	
	/**
	 * No network work is cancelled; a request already sent still completes, and its callback here
	 * returns before the next request or before the activity is started.
	 */
	public void stop(){
		isStop = true;
	}
	
	//UUID登録
	private void registUuid(){
		Log.d("GF","GameFeatPopupAdLoader.registUuid");
		
		appController.registUuid(new GameFeatAppControllerListener() {
			@Override
			public void onStart() {
				Log.d("GF","GameFeatPopupAdLoader.registUuid - onStart");
			}

			@Override
			public void onSuccess() {
				Log.d("GF","GameFeatPopupAdLoader.registUuid - onSuccess");
				if(isStop){
					return;
				}
				requestPopupAds();
			}

			// A failed registration ends the chain with no log and no popup for that showPopup
			// call.
			@Override
			public void onError() {
			}

			@Override
			public void onFinish() {
			}
		});
	}
	
	//ポップアップ用広告データGET
	public void requestPopupAds(){
		Log.d("GF","GameFeatPopupAdLoader.requestPopupAds");
		
		appController.requestPopupAds(new GameFeatAppControllerListener() {
			@Override
			public void onStart() {
				Log.d("GF","GameFeatPopupAdLoader.requestPopupAds - onStart");
			}
	
			@Override
			public void onSuccess() {
				Log.d("GF","GameFeatPopupAdLoader.requestPopupAds - onSuccess");
				if(isStop){
					return;
				}
				//ポップアップ画像、遷移先情報を取得
				getPopupAdsJson();
			}
	
			@Override
			public void onError() {
				Log.d("GF","GameFeatPopupAdLoader.requestPopupAds - onError");
			}
	
			@Override
			public void onFinish() {
				Log.d("GF","GameFeatPopupAdLoader.requestPopupAds - onFinish");
			}
		});
	}
	
	//ポップアップ表示内容GET
	protected void getPopupAdsJson(){
		Log.d("GF","GameFeatPopupAdLoader.getPopupAdsJson = " + appController.getPopupApiUrl());
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(
				new GameFeatAsyncRequestListener(){
					@Override
					public void onStart() {
						Log.d("GF","GameFeatPopupAdLoader.getPopupAdsJson - onStart");
					}

					@Override
					public void onSuccess(String response) {
						Log.d("GF","GameFeatPopupAdLoader.getPopupAdsJson - onSuccess");
						// 前回のポップアップの値を残さない
						redirectUrl = null;
						bannerUrl = null;
						try {
							JSONObject json = new JSONObject(response);
							
							//ポップアップ表示情報
							JSONObject data = json.getJSONObject("Items");
							JSONObject popup = data.getJSONObject("Popup");
							redirectUrl = popup.getString("redirect_url");
							bannerUrl = popup.getString("banner_url");
							
							linkType   = popup.getString("link_type");
							mPackagename = popup.getString("package_name");
							mAdid      = popup.getString("ad_id");
							
							//アイコン情報
							JSONArray ary = data.getJSONArray("Icon");
							appController.setIconArray(ary);
							
						} catch (Exception e) {
							
						}
						
						if(redirectUrl == null || bannerUrl == null){
							return;
						}
						
						// Checked after parsing, so a stop during the request still lets the icon
						// array be stored but keeps the activity from starting.
						if(isStop){
							return;
						}
						
						//ポップアップ表示
						Intent i = new Intent(context, GameFeatPopupActivity.class);
						i.putExtra("display_mode", displayMode);
						i.putExtra("redirect_url", redirectUrl);
						i.putExtra("link_type", linkType);
						i.putExtra("package_name", mPackagename);
						i.putExtra("ad_id", mAdid);
						i.putExtra("", bannerUrl);
						context.startActivity(i);
					}

					@Override
					public void onFinish() {
						
					}

					@Override
					public void onError() {
						
					}
		});
		client.get(appController.getPopupApiUrl());
	}
	
	//ポップアップ画像を取得後に表示
	protected void loadPopupImage(String url){
		
		Log.d("GF","GameFeatPopupAdLoader.loadPopupImage = " + bannerUrl);
		
		GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(
				new GameFeatAsyncRequestImageListener(){
					@Override
					public void onStart() {
						Log.d("GF","GameFeatPopupAdLoader.loadPopupImage - onStart");
					}

					@Override
					public void onSuccess(Bitmap bmp) {
						Log.d("GF","GameFeatPopupAdLoader.loadPopupImage - onSuccess");
						
						if(isStop){
							return;
						}
						
						// The downloaded bitmap is copied, then PNG-encoded into a byte array and
						// sent as the banner_image extra. The quality value 100 has no effect
						// because PNG is lossless. getPopupAdsJson, by contrast, passes only URLs.
						banner = Bitmap.createBitmap(bmp);
						//ポップアップ表示
						Intent i = new Intent(context, GameFeatPopupActivity.class);
						i.putExtra("display_mode", displayMode);
						i.putExtra("redirect_url", redirectUrl);
						i.putExtra("link_type", linkType);
						i.putExtra("package_name", mPackagename);
						i.putExtra("ad_id", mAdid);
									
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						banner.compress(Bitmap.CompressFormat.PNG, 100, os);
						byte[] bin = os.toByteArray();
						i.putExtra("banner_image", bin);
						context.startActivity(i);
					}

					@Override
					public void onError() {
					}

					@Override
					public void onFinish() {
					}
		});
		client.get(url);
	}
}
