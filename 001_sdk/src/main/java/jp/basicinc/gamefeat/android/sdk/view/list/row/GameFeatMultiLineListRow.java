/*
 * Holds what one list row shows: ordered text lines, each with its own font size and color, plus
 * an optional icon, a review-button flag and a background color that starts as white.
 * GameFeatMultiLineListRowAdapter reads the lines by index when it builds the row.
 */
package jp.basicinc.gamefeat.android.sdk.view.list.row;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class GameFeatMultiLineListRow {
	/**
	 * texts, fontSize and colors are parallel lists; every addText overload appends to all three,
	 * so one index reads one complete line.
	 */
	List<String> texts;
	List<Float> fontSize;
	List<Integer> colors;
	boolean isShowReviewBtn = false;
	// アイコン
	private Drawable prefixImage;
	/**
	 * Defaults to true, but the adapter also needs a non-null prefix image before it shows an
	 * icon.
	 */
	private boolean isShowIcon = true;
	private int backgroundColor;

	public GameFeatMultiLineListRow() {
		texts = new ArrayList<String>();
		fontSize = new ArrayList<Float>();
		colors = new ArrayList<Integer>();
		setBackgroundColor(Color.WHITE);
	}

	public void setShowReviewButton(boolean flag) {
		isShowReviewBtn = flag;
	}

	public boolean getShowReviewButton() {
		return isShowReviewBtn;
	}

	public void setPrefixImage(Drawable drawable) {
		this.prefixImage = drawable;
	}

	public void addText(String text, float size, int color) {
		texts.add(text);
		fontSize.add(size);
		colors.add(color);
	}

	public void addText(String text, float size) {
		texts.add(text);
		fontSize.add(size);
		colors.add(Color.BLACK);
	}

	public void addText(String text) {
		texts.add(text);
		// A size of 0 marks that no size was given; the adapter leaves such lines at the default
		// text size.
		fontSize.add(0f);
		colors.add(Color.BLACK);
	}

	public Drawable getPrefixImage() {
		return prefixImage;
	}

	public String getText(int position) {
		return texts.get(position);
	}

	public float getFontSize(int position) {
		return fontSize.get(position);
	}

	public int getColor(int position) {
		return colors.get(position);
	}

	public int getTextsSize() {
		return texts.size();
	}

	public boolean isShowIcon() {
		return isShowIcon;
	}

	public void setShowIcon(boolean isShowIcon) {
		this.isShowIcon = isShowIcon;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
