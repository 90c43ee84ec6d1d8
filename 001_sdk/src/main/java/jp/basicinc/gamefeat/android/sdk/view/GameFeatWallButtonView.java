/*
 * Button that opens the offer wall: a LinearLayout wrapping one ImageView whose click calls the
 * shared GameFeatAppController's show with the stored context and button id. Both constructors set
 * up the view in the same way, and callers supply the picture through getImageView and the id
 * through setBtnId.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

/**
 * オファーウォール表示ボタンの表示
 *
 */
public class GameFeatWallButtonView extends LinearLayout {
  private Context mContext;
  private GameFeatAppController gfController;
  private ImageView mImageView;
  private String mBtnId;
  private String mBtnURL;
  public GameFeatWallButtonView(Context context) {
    super(context);
    mContext = context;
    gfController = GameFeatAppController.getIncetance(context);
    mImageView = new ImageView(context);
    // The id is read when the button is clicked, not when it is built, so setBtnId can be called
    // at any time before a tap; until then show receives null.
    mImageView.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			gfController.show(GameFeatWallButtonView.this.mContext, GameFeatWallButtonView.this.getBtnId());
		}
    });
    this.addView(mImageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  /**
   * This constructor is for inflation from layout XML and does the same setup as the code-only
   * constructor.
   */
  public GameFeatWallButtonView(final Context context, AttributeSet attrs) {
    super(context,attrs);
    mContext = context;
    gfController = GameFeatAppController.getIncetance(context);
    mImageView = new ImageView(context);
    mImageView.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			gfController.show(GameFeatWallButtonView.this.mContext, GameFeatWallButtonView.this.getBtnId());
		}
      });
    this.addView(mImageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  /**
   * Callers set the button's picture on this view, since the constructors give it no image.
   */
  public ImageView getImageView(){
    return mImageView;
  }
  
  public void setBtnId(String btnId){
    mBtnId = btnId;
  }
  
  public String getBtnId(){
    return mBtnId;
  }
  
  /**
   * The URL is only stored and returned here; this class does not pass it to the click action.
   */
  public void setBtnURL(String btnURL){
	mBtnURL = btnURL;
  }
  
  public String getBtnURL(){
	return mBtnURL;
 }
}
