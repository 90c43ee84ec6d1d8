/*
 * Builds and shows a full-screen popup ad: a dimmed overlay holding a background image, a remotely
 * loaded banner, a close button, a download button, four icon ads and, in exit mode, extra exit
 * and cancel buttons. setParams must be called before the dialog is first shown, because onCreate
 * reads displayMode, exitMode, bannerImageUrl and popupIconArray while it builds the layout.
 * onCreate picks portrait or landscape sizes, turns them into pixels with scaledDensity, adds the
 * views, plays a fade-and-grow animation and then reports onViewSuccess. The banner arrives
 * asynchronously through loadPopupImage, and every way of closing ends in dismiss, which the
 * constructor forwards to the listener's onDismiss.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImage;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;
import jp.basicinc.gamefeat.android.sdk.util.GameFeatImageUtil;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

import org.json.JSONArray;

/**
 * ポップアップ広告の表示
 *
 */
public class GameFeatPopupDialog extends Dialog {
  
  private Activity mActivity;
  private GameFeatPopupListener mListener;
  
  public static final String DISPLAY_MODE     = "display_mode";
  public static final String REDIRECT_URL     = "redirect_url";
  public static final String LINK_TYPE        = "link_type";
  public static final String BANNER_IMAGE     = "banner_image";
  public static final String BANNER_IMAGE_URL = "";
  public static final String PACKAGE_NAME     = "package_name";
  public static final String POPUP_ICON_ARRAY = "popup_icon_array";
  public static final String AD_ID            = "ad_id";
  public static final String EXIT_MODE = "exit_mode";
  
  /**
   * displayMode is compared with DISPLAY_PORTRAIT in onCreate, so any value above 0 selects the
   * landscape layout, not just DISPLAY_LANDSCAPE.
   */
  public static final int    DISPLAY_PORTRAIT  = 0;
  public static final int    DISPLAY_LANDSCAPE = 1;
  
  private RelativeLayout container = null;
  private RelativeLayout dialog_container = null;
  
  private ImageView banner;
  private ImageView close;
  private ImageView dlBtn;
  private ImageView bg;
  private ImageView exit;
  private String redirectUrl = null;
  private String linkType = null;
  private String mPackagename = null;
  private String mAdid = null;
  private String bannerImageUrl = null;
  private float scaledDensity;
  
  //  Portrait
  private int bgWidth = 300; 
  /**
   * Sizes and offsets below are in unscaled units; onCreate overwrites some of them for landscape
   * and then multiplies them by scaledDensity to get pixels.
   */
  private int bgHeight = 485;
  
  private int bannerWidth = 290;
  private int bannerHeight = 240;
  private int bannerLeft = 5;
  private int bannerTop = 40;
  
  private int closeWidth = 33;
  private int closeHeight = 33;
  
  private int exitWidth = 111;
  private int exitHeight = 31;
  
  private int dlWidth = 264;
  private int dlHeight = 42;
  private int dlLeft = 15;
  
  private int dlTop = 300;
  
  private int iconWidth = 70;
  private int iconHeight = 70;
  private int iconLeft = 10;
  private int iconTop = 380;
  private int iconLeftStep = 70;
  /**
   * A vertical step of 0 keeps the four portrait icons in one row.
   */
  private int iconTopStep = 0;
  
  
  /**
   * Pixel margins for the four icon views, filled in by onCreate for the chosen orientation.
   */
  private int icon1X = 0;
  private int icon2X = 0;
  private int icon3X = 0;
  private int icon4X = 0;
  
  private int icon1Y = 0;
  private int icon2Y = 0;
  private int icon3Y = 0;
  private int icon4Y = 0;
  
  
  private boolean isPortrait = true;
  
  private GameFeatAppController myIconAdLoader;
  
  private Boolean exitMode = false;
  
  private JSONArray popupIconArray;
  
  /**
   * The translucent no-title theme lets the container's half-transparent black show the screen
   * behind; the dismiss listener means each dismissal, whichever button caused it, reaches
   * mListener.onDismiss.
   */
  public GameFeatPopupDialog(Activity activity, GameFeatPopupListener listener) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar);
    mActivity = activity;
    mListener = listener;
    
    setOnDismissListener(new OnDismissListener(){
      
        @Override
        public void onDismiss(DialogInterface dialog) { 
          mListener.onDismiss();
        }
      });
  }
  
  /**
   * レイアウトの構築
   */
  @Override
  protected void onCreate(Bundle savedInstanceState){
    // Dialog calls this on first show, so every value given to setParams must already be set by
    // then.
    super.onCreate(savedInstanceState);
    DisplayMetrics dm = new DisplayMetrics();
    mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    this.scaledDensity = dm.scaledDensity;
    
    // Landscape replaces the portrait base sizes; exitWidth and exitHeight keep their portrait
    // values in both layouts.
    if(displayMode > DISPLAY_PORTRAIT){
       isPortrait = false;
       bgWidth = 404; 
       bgHeight = 282;
       
       bannerWidth = 271;
       bannerHeight = 226;
       bannerLeft = 124;
       bannerTop = 11;
       
       closeWidth = 30;
       closeHeight = 30;
       
       
       dlWidth = 270;
       dlHeight = 31;
       dlLeft = 123;
       dlTop = 244;
       
       iconWidth = 55;
       iconHeight = 60;
       
       icon1X = (int)(scaledDensity * 4);
       // Exit mode lifts the landscape icons to make room for the exit button; with scaledDensity
       // 1.5, icon1Y is 165 px in exit mode and 217 px otherwise (145 × 1.5 = 217.5, truncated).
       icon1Y = (exitMode) ? (int)(scaledDensity * 110) : (int)(scaledDensity * 145);
       icon2X = (int)(scaledDensity * 59);
       icon2Y = (exitMode) ? (int)(scaledDensity * 110) : (int)(scaledDensity * 145);
       
       icon3X = (int)(scaledDensity * 4);
       icon3Y = (exitMode) ? (int)(scaledDensity * 175) : (int)(scaledDensity * 210);
       icon4X = (int)(scaledDensity * 59);
       icon4Y = (exitMode) ? (int)(scaledDensity * 175) : (int)(scaledDensity * 210);
       
    }else{
      // The steps are scaled here first, so the lines below add an already-scaled step to the
      // scaled left offset; with scaledDensity 2, the step is 140 and icon2X is 20 + 140 = 160.
      iconLeftStep = (int)(scaledDensity * iconLeftStep);
      iconTopStep = (int)(scaledDensity * iconTopStep);
      
      icon1X = (int)(scaledDensity * iconLeft);
      icon1Y = (int)(scaledDensity * iconTop);
      icon2X = (int)(scaledDensity * iconLeft+iconLeftStep*1);
      icon2Y = (int)(scaledDensity * iconTop+iconTopStep*1);
      icon3X = (int)(scaledDensity * iconLeft+iconLeftStep*2);
      icon3Y = (int)(scaledDensity * iconTop+iconTopStep*2);
      icon4X = (int)(scaledDensity * iconLeft+iconLeftStep*3);
      icon4Y = (int)(scaledDensity * iconTop+iconTopStep*3);
    } 
    
    // Backgroundサイズ調整
    bgWidth = (int)(scaledDensity * bgWidth);
    // Each size is turned into pixels exactly once here; banner sizes stay unscaled because resize
    // and the banner's onSuccess scale them themselves.
    bgHeight = (int)(scaledDensity * bgHeight);
    closeWidth = (int)(scaledDensity * closeWidth);
    closeHeight = (int)(scaledDensity * closeHeight);
    exitWidth = (int)(scaledDensity * exitWidth);
    exitHeight = (int)(scaledDensity * exitHeight);
    dlWidth = (int)(scaledDensity * dlWidth);
    dlHeight = (int)(scaledDensity * dlHeight);
    iconWidth = (int)(scaledDensity * iconWidth);
    iconHeight = (int)(scaledDensity * iconHeight);
    
    // Set container
    container = new RelativeLayout(mActivity);
    // Alpha 150 of 255 dims the screen behind the popup, and FILL_PARENT stretches the overlay to
    // the whole window.
    container.setBackgroundColor(Color.argb(150, 0, 0, 0));
    container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    
    // -- Dialog Container
    dialog_container = new RelativeLayout(mActivity);
    
    // Set popup background to container
    bg = new ImageView(mActivity);
    // The background asset depends on orientation and, in landscape only, on exit mode; portrait
    // uses one image for both modes.
    String bgBmpName = "";
    
    if(isPortrait)
    {
      bgBmpName = "gamefeat_popup_bg.png";
    } 
    else
    {
      if(exitMode)
      {
        bgBmpName = "gamefeat_popup_bg_land_exit.png";
      }
      else
      {
        bgBmpName = "gamefeat_popup_bg_land.png";
      }
    }
    Bitmap bgBmp = GameFeatImageUtil.getAssetsImage(mActivity, bgBmpName);
    bg.setImageBitmap(bgBmp);
    RelativeLayout.LayoutParams bg_params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
    bg_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    dialog_container.addView(bg, bg_params);
    
    
    // Set banner image
    banner = new ImageView(mActivity);
    // The banner is fetched asynchronously, so it is not added here; it only joins
    // dialog_container if the download succeeds.
    loadPopupImage(bannerImageUrl);
    // These params are sized from the background bitmap and are replaced by bgWidth and bgHeight
    // when resize runs later in onCreate.
    RelativeLayout.LayoutParams dialog_params  = new RelativeLayout.LayoutParams(bgBmp.getWidth(), bgBmp.getHeight() + 200);
    dialog_params.addRule(RelativeLayout.CENTER_IN_PARENT);
    container.addView(dialog_container, dialog_params);
    
    // Set close button
    close = new ImageView(mActivity);
    Bitmap closebmp = GameFeatImageUtil.getAssetsImage(mActivity, (isPortrait) ? "gamefeat_popup_close.png" : "gamefeat_popup_close_land.png");
    close.setImageBitmap(closebmp);
    RelativeLayout.LayoutParams close_params = new RelativeLayout.LayoutParams(closeWidth, closeHeight);
    close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    dialog_container.addView(close, close_params);
    
    // Close reports onClickClosed before dismissing, so the listener gets onClickClosed and then
    // onDismiss.
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onClickClosed();
        GameFeatPopupDialog.this.dismiss();
      }
    });
    
    // Exit 表示モードの場合、ボタンを追加表示
    if(exitMode){
      
      exit = new ImageView(mActivity);
      Bitmap exitBmp = GameFeatImageUtil.getAssetsImage(mActivity, (isPortrait) ? "gamefeat_popup_exit.png" : "gamefeat_popup_exit_land.png");
      exit.setImageBitmap(exitBmp);
      RelativeLayout.LayoutParams exit_params = new RelativeLayout.LayoutParams(exitWidth, exitHeight);
      
      // Exit button margins are in unscaled units and are scaled just below; for example, portrait
      // with scaledDensity 2 places it at 20, 916 px.
      int mLeft = (isPortrait)? 10 : 5;
      int mTop  = (isPortrait)? 458 : 245;
      
      int left = (int)(scaledDensity * mLeft);
      int top = (int)(scaledDensity * mTop);
      
      exit_params.setMargins(left, top, 0, 0);
      dialog_container.addView(exit, exit_params);
      
      // Unlike the close button, exit dismisses first and then reports onClickFinished.
      exit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GameFeatPopupDialog.this.dismiss();
          mListener.onClickFinished();
        }
      });
      exit.bringToFront();
      
      if(isPortrait)
      {
        // Only portrait exit mode gets a cancel button, placed on the same row as exit and
        // behaving like close.
        ImageView closeBtn = new ImageView(mActivity);
        Bitmap cancelBmp = GameFeatImageUtil.getAssetsImage(mActivity, "gamefeat_popup_cancel.png");
        closeBtn.setImageBitmap(cancelBmp);
        RelativeLayout.LayoutParams cancel_params = new RelativeLayout.LayoutParams(exitWidth, exitHeight);
        
        int cancelLeft = 180;
        int cancelTop = 458;
        
        int cancelLeftPx = (int)(scaledDensity * cancelLeft);
        int cancelTopPx = (int)(scaledDensity * cancelTop);
        
        cancel_params.setMargins(cancelLeftPx, cancelTopPx, 0, 0);
        dialog_container.addView(closeBtn, cancel_params);
        
        closeBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mListener.onClickClosed();
            GameFeatPopupDialog.this.dismiss();
          }
          });
      }
      exit.bringToFront();
    }

    // Set download btn
    dlBtn = new ImageView(mActivity);
    Bitmap dlbtnbmp = GameFeatImageUtil.getAssetsImage(mActivity, (isPortrait) ? "gamefeat_popup_dl.png" : "gamefeat_popup_dl_land.png");
    dlBtn.setImageBitmap(dlbtnbmp);
    
    RelativeLayout.LayoutParams dlbtn_params = new RelativeLayout.LayoutParams(dlWidth, dlHeight);
    // dlLeft and dlTop were not scaled with the other sizes above, so they are converted to pixels
    // here.
    int left = (int)(scaledDensity * dlLeft);
    int top = (int)(scaledDensity * dlTop);
    
    dlbtn_params.setMargins(left, top, 0, 0);
    dialog_container.addView(dlBtn, dlbtn_params);
    
    dlBtn.setOnClickListener(new View.OnClickListener() {
      
        @Override
        public void onClick(View v) {
          // The download button goes through popupAdClick, which dismisses the dialog in every
          // case.
          popupAdClick();
        }
      });
    
    
    // Each dialog gets its own controller, fed the popupIconArray from setParams, with auto
    // refresh off so the icons stay fixed while the popup is open.
    this.myIconAdLoader = new GameFeatAppController();
    myIconAdLoader.init(this.mActivity);
    myIconAdLoader.setIconArray(this.popupIconArray);
    
    myIconAdLoader.setAutoRefresh(false);
    
    // The four icon views all share one loader, which later fills them through drawIcon.
    GameFeatIconView icon1 = new GameFeatIconView(mActivity);
    icon1.setLabelPadding(0,3,0,0);
    icon1.setFromPopup(true);
    icon1.addLoader(myIconAdLoader);
    
    RelativeLayout.LayoutParams icon1_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
    icon1_params.setMargins(icon1X, icon1Y, 0, 0);
    dialog_container.addView(icon1, icon1_params);
    
    
    GameFeatIconView icon2 = new GameFeatIconView(mActivity);
    icon2.setLabelPadding(0,3,0,0);
    icon2.setFromPopup(true);
    icon2.addLoader(myIconAdLoader);
    RelativeLayout.LayoutParams icon2_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
    icon2_params.setMargins(icon2X, icon2Y, 0, 0);
    
    dialog_container.addView(icon2, icon2_params);
    
    
    GameFeatIconView icon3 = new GameFeatIconView(mActivity);
    icon3.setLabelPadding(0,3,0,0);
    icon3.setFromPopup(true);
    icon3.addLoader(myIconAdLoader);
    RelativeLayout.LayoutParams icon3_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
    icon3_params.setMargins(icon3X, icon3Y, 0, 0);

    dialog_container.addView(icon3, icon3_params);
    
    
    GameFeatIconView icon4 = new GameFeatIconView(mActivity);
    icon4.setLabelPadding(0,3,0,0);
    icon4.setFromPopup(true);
    icon4.addLoader(myIconAdLoader);
    RelativeLayout.LayoutParams icon4_params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
    icon4_params.setMargins(icon4X, icon4Y, 0, 0);
    dialog_container.addView(icon4, icon4_params);
    
    // Icons are drawn once all four views are registered with the loader, so each of them can
    // receive an ad.
    myIconAdLoader.drawIcon(myIconAdLoader.getPopupIconArray());
    
    setContentView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    
    // Resize
    resize();
    
    WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
    
    // Passing true makes the alpha and scale animations share one interpolator and run together
    // over the 200 ms set below.
    AnimationSet set=new AnimationSet(true);//初期化

    AlphaAnimation alpha=new AlphaAnimation(0.1f, 1);//透明度の開始、終了
    set.addAnimation(alpha);//追加
    
    Display disp = wm.getDefaultDisplay();
    int dispWidth = disp.getWidth();
    int dispHeight = disp.getHeight();

    // The pivot is the centre of the display in pixels, so the popup grows from 20% to full size
    // around the screen centre.
    int px = dispWidth / 2;  // pivotX
    int py = dispHeight / 2; // pivotY

    ScaleAnimation scale1=new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, px, py);//拡大縮小の開始、終了、X軸、Y軸の拡大縮小の中心
    set.addAnimation(scale1);//追加
    
    set.setDuration(200);
    container.setAnimation(set);
    
    // Success is reported once the layout is built, before the banner download has finished.
    mListener.onViewSuccess();
  }
  
  /**
   * ポップアップのリサイズ
   */
  private void resize(){
    
    // Banner sizes are still unscaled at this point, so they are converted here; the banner has no
    // parent yet, and onSuccess later adds it with its own params.
    int bWidth =  (int)(this.scaledDensity * bannerWidth);
    int bHeight = (int)(this.scaledDensity * bannerHeight);
    int left = (int)(this.scaledDensity * bannerLeft);
    int top = (int)(this.scaledDensity * bannerTop);
    
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bWidth, bHeight);
    params.setMargins(left, top, 0, 0);
    banner.setLayoutParams(params);
    
    // The dialog container is sized to the scaled background and centred, replacing the
    // provisional size set earlier in onCreate.
    RelativeLayout.LayoutParams dialog_params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
    dialog_params.addRule(RelativeLayout.CENTER_IN_PARENT);
    
    dialog_container.setLayoutParams(dialog_params);
    dialog_container.setVisibility(View.VISIBLE);
  }
  
  /**
   * ポップアップ広告
   */
  private void popupAdClick(){
    // Both link types act the same way, recording a CPI with the package and ad ids and then
    // opening redirectUrl; for any other link type, or with no URL, the dialog only closes.
    if(redirectUrl != null
        && linkType.compareTo("gfbrowser") == 0) {
        myIconAdLoader.addCpi(mPackagename , mAdid , GameFeatAppController.AD_TYPE_POPUP);
        myIconAdLoader.startOtherAppli(mActivity, redirectUrl);
    } 
    else if(redirectUrl != null
      && linkType.compareTo("gamefeat") == 0) {
      
       myIconAdLoader.addCpi(mPackagename , mAdid , GameFeatAppController.AD_TYPE_POPUP);
       myIconAdLoader.startOtherAppli(mActivity, redirectUrl);
       
    }
    // Dismissing here also triggers the listener's onDismiss through the constructor's dismiss
    // listener.
    this.dismiss();
  }
  
  /**
   * ポップアップデータの設置
   */
  public void setParams(int displayMode, String redirectUrl, String linkType, String packageName, String adId, String bannerUrl, JSONArray popupIconArray, String exitMode){
    // Only stores values; they take effect when onCreate runs on first show, so calling this after
    // the dialog is shown does not change its layout.
    this.displayMode = displayMode;
    this.redirectUrl = redirectUrl;
    this.linkType = linkType;
    this.mPackagename = packageName;
    this.mAdid = adId;
    this.bannerImageUrl = bannerUrl;
    // Any non-null string turns exit mode on, whatever its content; only null leaves it off.
    this.exitMode   = (exitMode != null);
    this.popupIconArray = popupIconArray;
  }
  
  private int displayMode;
  
  /**
   * バナー画像の取得
   * @param url
   */
  protected void loadPopupImage(String url){
    // The start, finish and error callbacks do nothing, so a failed download simply leaves the
    // popup without a banner.
    GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(new GameFeatAsyncRequestImageListener() {

        @Override
        public void onStart() {

        }
  
        @Override
        public void onFinish() {

        }
  
        @Override
        public void onSuccess(Bitmap bmp) {
          
          banner.setImageBitmap(bmp);
          
          // The banner is placed with these margins (top 50 in portrait, 8 in landscape, scaled)
          // rather than with the bannerTop values that resize used.
          int bWidth =  (int)(GameFeatPopupDialog.this.scaledDensity * bannerWidth);
          int bHeight = (int)(GameFeatPopupDialog.this.scaledDensity * bannerHeight);
          int top  = (isPortrait) ? (int)(GameFeatPopupDialog.this.scaledDensity * 50) : (int)(GameFeatPopupDialog.this.scaledDensity * 8);
          int left = (isPortrait) ? (int)(GameFeatPopupDialog.this.scaledDensity * 5) : (int)(GameFeatPopupDialog.this.scaledDensity * 124);
          
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bWidth, bHeight);
          params.setMargins(left, top, 0, 0);
          dialog_container.addView(banner, params);
          
          // The banner is added after the close button, so close is raised again to stay above it
          // and remain clickable.
          close.bringToFront();
        
        }
  
        @Override
        public void onError() {
        
        }
        
      });
    
    // The request is started last, after the listener that will add the banner is in place.
    client.get(url);
  }
}
