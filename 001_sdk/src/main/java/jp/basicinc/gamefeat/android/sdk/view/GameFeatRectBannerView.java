/*
 * Shows a rectangular banner ad image: a bundled placeholder appears straight away, then the
 * banner fetched through the shared GameFeatAppController replaces it if the request succeeds.
 * Both constructors store the context before calling init, because init needs it to obtain the
 * controller.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;

/**
 * 四角形バナー広告の表示
 *
 */
public class GameFeatRectBannerView extends ImageView {
  private Context mContext;
  
  public GameFeatRectBannerView(Context context) {
    super(context);
    mContext = context;
    init();
  }

  public GameFeatRectBannerView(Context context, AttributeSet attrs) {
    super(context,attrs);
    mContext = context;
    init();
  }
  
  /**
   * レイアウトの初期化
   */
  public void init() {
  		// The bundled asset gives the view an image before any network result; if it cannot be
  		// opened, the IOException is swallowed and the view stays blank until the remote banner
  		// arrives.
  		try{
  			InputStream is = getResources().getAssets().open("gamefeat_rect_banner.png");
  			Bitmap bmp = BitmapFactory.decodeStream(is);
  			is.close();
  			this.setImageBitmap(bmp);
  			// The click listener does nothing, so taps only make the view count as clickable.
  			this.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
				}});
  			
  		}catch(IOException e){}
  	
  		// The remote request runs even when the placeholder failed to load; the empty start,
  		// finish and error callbacks leave the current image as it is.
  		GameFeatAppController appController = GameFeatAppController.getIncetance(mContext);
  		appController.getRectBanner(new GameFeatAsyncRequestImageListener() {
			@Override
			public void onStart() {}

			@Override
			public void onFinish() {}

			@Override
			public void onError() {}

			@Override
			public void onSuccess(Bitmap bmp) {
				// A successful download replaces whatever image the view showed before.
				GameFeatRectBannerView.this.setImageBitmap(bmp);
			}
		});
  }
}
