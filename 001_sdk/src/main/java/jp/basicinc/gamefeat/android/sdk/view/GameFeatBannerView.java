/*
 * An image view that first shows the bundled "gamefeat_banner.png" asset, then asks the shared
 * controller for a banner image and swaps it in when that request succeeds; the other outcomes of
 * the request are ignored.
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

public class GameFeatBannerView extends ImageView {

	private Context mContext;

	public GameFeatBannerView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public GameFeatBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	/**
	 * Viewの初期化を行うメソッドです。 バナーの画像を取得し、クリックリスナーを設定します。
	 */
	public void init() {

		try {
			InputStream is;
			is = getResources().getAssets().open("gamefeat_banner.png");

			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			setImageBitmap(bmp);

			// The listener does nothing, but setting it makes the view clickable.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} catch (IOException e) {
		}

		// An IOException above is swallowed, so the remote banner is still requested even when the
		// local asset is missing, and the view stays empty until that request succeeds.
		GameFeatAppController appController = GameFeatAppController
				.getIncetance(mContext);

		appController.getBanner(new GameFeatAsyncRequestImageListener() {
			@Override
			public void onSuccess(Bitmap bmp) {
				GameFeatBannerView.this.setImageBitmap(bmp);
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError() {
			}
		});

	}

}
