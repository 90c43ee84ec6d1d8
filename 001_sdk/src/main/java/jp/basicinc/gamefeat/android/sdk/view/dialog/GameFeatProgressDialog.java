/*
 * Shows a title-less loading dialog: a bitmap loaded from the app assets forms the backdrop, with
 * a large spinning progress indicator centered over it on a transparent window. All views are
 * built in code inside onCreate, so the layout exists only once the dialog is created.
 */
package jp.basicinc.gamefeat.android.sdk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.basicinc.gamefeat.android.sdk.util.GameFeatImageUtil;

public class GameFeatProgressDialog extends Dialog {
	public GameFeatProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout layout = new FrameLayout(getContext());
		ImageView imageView = new ImageView(getContext());
		Bitmap bm = GameFeatImageUtil.getAssetsImage(getContext(),
				"gamefeat_bg_loading.png");
		imageView.setImageDrawable(GameFeatImageUtil.convertBitmapToDrawable(
				getContext(), bm));
		layout.addView(imageView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleLarge);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Index 1 places the spinner after the image in the FrameLayout, so it is drawn on top of
		// the image.
		layout.addView(progressBar, 1, params);

		setContentView(layout);
		getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
	}
}
