/*
 * Adapter that turns a list of GameFeatMultiLineListRow items into rows. Each row has an optional
 * icon on the left, then a vertical stack of the item's text lines and a right-aligned button bar
 * with an optional review button and a download button. Both buttons carry the row position as
 * their tag, so the two listeners given to the constructor can serve every row. As in the error
 * adapter, each row view is reused and rebuilt from scratch on every getView call.
 */
package jp.basicinc.gamefeat.android.sdk.view.list.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.basicinc.gamefeat.android.sdk.view.list.row.GameFeatMultiLineListRow;

public class GameFeatMultiLineListRowAdapter extends BaseAdapter {

	private Context context;
	private List<GameFeatMultiLineListRow> items;
	private View.OnClickListener dlBtnListener;
	private View.OnClickListener reviewBtnListener;
	
	public GameFeatMultiLineListRowAdapter(Context context,
			List<GameFeatMultiLineListRow> items,
			View.OnClickListener dlBtnListener,
			View.OnClickListener reviewBtnListener) {
		this.context = context;
		this.items = items;
		this.dlBtnListener = dlBtnListener;
		this.reviewBtnListener = reviewBtnListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = new LinearLayout(context);
			((LinearLayout)view).setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
		}
		
		return populateView(position, (LinearLayout)view, parent);
	}

	protected View populateView(int position, LinearLayout convertView, ViewGroup parent) {
		// Screen density converts the button sizes from dp to pixels; at density 2.0 each button
		// is 10*10*2 = 200 px wide and 10*2.5*2 = 50 px tall.
		final float scale = context.getResources().getDisplayMetrics().density;
		convertView.removeAllViews();
		GameFeatMultiLineListRow item = items.get(position);
		
		// The icon needs both an image and the show flag; without it the text column starts at the
		// left edge of the row.
		if (item.getPrefixImage() != null && item.isShowIcon()) {
			ImageView imageView = new ImageView(context);
			imageView.setMaxHeight(150);
			imageView.setMaxWidth(150);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
			imageView.setPadding(10, 10, 10, 10);
			imageView.setImageDrawable(item.getPrefixImage());
			convertView.addView(imageView, new LinearLayout.LayoutParams(150, 150));
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < item.getTextsSize(); i++) {
			TextView textView = new TextView(parent.getContext());
			textView.setText(item.getText(i));
			// Only the first line gets top padding (5), so the lines below it sit closer together.
			if (i==0){
				textView.setPadding(10, 5, 5, 5);
			}else{
				textView.setPadding(10, 0, 5,   5);
			}
			// Sizes of 1 or less, such as the 0 stored by the one-argument addText, keep the
			// TextView's default text size.
			if (item.getFontSize(i) > 1f){
				textView.setTextSize(item.getFontSize(i));
			}
			
			textView.setTextColor(item.getColor(i));
			layout.addView(textView, i);
		}

		// 1行分のLinearLayoutを構築		
		LinearLayout layout_btn = new LinearLayout(layout.getContext());
		layout_btn.setOrientation(LinearLayout.HORIZONTAL);
		layout_btn.setGravity(Gravity.RIGHT);
		
		float fsize = 10f;
		
		if (item.getShowReviewButton()){
			// レビューボタンを動的に生成する
			Button reviewBtn = new Button(parent.getContext());
			reviewBtn.setBackgroundColor(Color.argb(255, 240, 240, 240));
			reviewBtn.setText("レビューを見る");
			reviewBtn.setTextColor(Color.BLACK);
			reviewBtn.setTextSize(fsize);
			// The tag carries the row position, which is the only per-row information the shared
			// listener receives along with the clicked view.
			reviewBtn.setTag(position);
			reviewBtn.setOnClickListener(reviewBtnListener);
			ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams((int)(fsize*10.0*scale),(int)(fsize*2.5*scale));
			layout_btn.addView(reviewBtn, lp1);
		}
		
		TextView spacer = new TextView(parent.getContext());
		// The spacer is not scaled by density: it is always 30x60 pixels, which also sets a
		// minimum height for the button bar.
		ViewGroup.LayoutParams lpSpacer = new ViewGroup.LayoutParams((int)(fsize*3),(int)(fsize*6));
		layout_btn.addView(spacer, lpSpacer);
		
		// ダウンロードボタンを動的に生成する
		Button dlbtn = new Button(parent.getContext());
		dlbtn.setBackgroundColor(Color.argb(255, 61, 174, 193));
		dlbtn.setText("ダウンロードへ");
		dlbtn.setTextColor(Color.WHITE);
		dlbtn.setTextSize(fsize);
		dlbtn.setTag(position);
		dlbtn.setHeight(40);
		dlbtn.setOnClickListener(dlBtnListener);
		ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams((int)(fsize*10.0*scale),(int)(fsize*2.5*scale));
		layout_btn.addView(dlbtn, lp2);
		layout_btn.setPadding(0,10,30,10);
		
		
		// Buttonを追加
		layout.addView(layout_btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// LinearLayoutをセット
		convertView.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// 背景色をセット
		convertView.setBackgroundColor(item.getBackgroundColor());
		
		return convertView;
	}

	@Override
	public int getCount() {
		// Reads the same list passed in at construction, so later changes to that list reach the
		// view only after notifyDataSetChanged.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
