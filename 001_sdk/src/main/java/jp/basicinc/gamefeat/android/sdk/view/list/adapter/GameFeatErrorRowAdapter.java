/*
 * Adapter for a list that always holds exactly one row: an error screen with an asset icon, a
 * fixed Japanese message about lost connectivity, and back and update image buttons that call the
 * listeners passed to the constructor. getView supplies or reuses a LinearLayout, and populateView
 * rebuilds its whole content on every call, sizing the content block to the list's current height.
 */
package jp.basicinc.gamefeat.android.sdk.view.list.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.basicinc.gamefeat.android.sdk.util.GameFeatImageUtil;

public class GameFeatErrorRowAdapter extends BaseAdapter {

	private Context context;
	private View.OnClickListener updateListener;
	private View.OnClickListener backListener;

	public GameFeatErrorRowAdapter(Context context, View.OnClickListener updateListener, View.OnClickListener backListener) {
		this.context = context;
		this.updateListener = updateListener;
		this.backListener = backListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Blocking descendant focus keeps the ImageButtons from taking focus away from the row,
		// while the buttons still receive their own clicks.
		if (view == null) {
			view = new LinearLayout(context);
			((LinearLayout)view).setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
		}
		
		return populateView(position, (LinearLayout)view, parent);
	}

	protected View populateView(int position, LinearLayout convertView, ViewGroup parent) {
		// A reused row still holds the views from its last build, so they are cleared before
		// rebuilding.
		convertView.removeAllViews();
		// The content block added at the end gets this height so it fills the list; before the
		// list has been laid out this value is 0.
		int ht = parent.getHeight();

		// 1行分のLinearLayoutを構築
		LinearLayout btn_layout = new LinearLayout(context);
		btn_layout.setOrientation(LinearLayout.VERTICAL);
		btn_layout.setGravity(Gravity.CENTER);

		ImageView imageView = new ImageView(context);
		Bitmap errorBmp = GameFeatImageUtil.getAssetsImage(context,"gamefeat_icon_error.png");
		imageView.setImageBitmap(errorBmp);
		imageView.setMaxHeight(150);
		imageView.setMaxWidth(150);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setAdjustViewBounds(true);
		imageView.setPadding(0, 60, 0, 30);
		// The slot is 300x300 pixels regardless of screen density; the 150 pixel max width and
		// height only take effect because adjustViewBounds is set above.
		btn_layout.addView(imageView, new LinearLayout.LayoutParams(300,300));
		
		TextView textView = new TextView(context);
		textView.setText("インターネットに接続できません。\n通信状況を確認してください。");
		textView.setTextSize(13);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 0, 0, 20);
		btn_layout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		// 1行分のLinearLayoutを構築
		LinearLayout btn_layout2 = new LinearLayout(context);
		btn_layout2.setOrientation(LinearLayout.HORIZONTAL);
		btn_layout2.setGravity(Gravity.CENTER);

		ImageButton backBtn = new ImageButton(context);
		Bitmap backBmp = GameFeatImageUtil.getAssetsImage(context,"gamefeat_btn_back.png");
		backBtn.setImageBitmap(backBmp);
		backBtn.setBackgroundColor(Color.TRANSPARENT);
		// A null listener leaves the button without a click handler, so tapping it does nothing.
		if (backListener != null){
			backBtn.setOnClickListener(backListener);
		}
		backBtn.setPadding(0,10, 20, 40);
		btn_layout2.addView(backBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ImageButton updateBtn = new ImageButton(context);
		Bitmap updateBmp = GameFeatImageUtil.getAssetsImage(context,"gamefeat_btn_update.png");
		updateBtn.setImageBitmap(updateBmp);
		updateBtn.setBackgroundColor(Color.TRANSPARENT);
		if (updateListener != null){
			updateBtn.setOnClickListener(updateListener);
		}
		updateBtn.setPadding(0, 10, 0, 40);
		btn_layout2.addView(updateBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	
		btn_layout.addView(btn_layout2);

		// LinearLayoutをセット
		convertView.addView(btn_layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ht));

		return convertView;
	}

	@Override
	public int getCount() {
		// There is always one row, independent of any data, so position is only ever 0.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// There is no backing data, so the position itself is returned as the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
