/*
 * Image helpers: getAssetsImage decodes a bitmap from the app's assets and closes the stream on
 * every path, and convertBitmapToDrawable wraps a bitmap using the context's resources.
 */
package jp.basicinc.gamefeat.android.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * 画像の読み込み
 */
public class GameFeatImageUtil {

	// assetsの画像を読み込む。読めなければ null
	public static Bitmap getAssetsImage(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// A missing asset or any other exception gives null; data that cannot be decoded also
			// gives null, from decodeStream.
			return null;
		}
	}

	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
