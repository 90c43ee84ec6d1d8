/*
 * Shows one advertised app as a vertical stack of a rounded-corner icon and a one-line bold name
 * label, and opens the ad's link when tapped. A controller must be attached with addLoader before
 * loadIconView, because loadIconView asks that controller to fetch the image asynchronously. The
 * success callback crops the bitmap and fills the label, and the error callback clears the view
 * through unsetView. The click handler reads the redirect URL, link type, package and ad id that
 * loadIconView stored. The shown bitmap is kept in iconBmp and recycled before it is replaced.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAsyncRequestImageListener;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatIconAdHandler;

public class GameFeatIconView extends LinearLayout implements GameFeatIconAdHandler {

	private GameFeatAppController mAdLoader;
	private Context mContext;
	private ImageView mIcon;
	private TextView mAppname;

	private String redirectUrl;
	private String linkType;
	private String mPackagename;
	private String mAdid;

	private Bitmap iconBmp = null;
	/**
	 * When true, clicks append "&from_popup=1" to the redirect URL, joined with '&' rather than
	 * '?'.
	 */
	private Boolean fromPopup = false;
	/**
	 * Size in dp, applied to the label only once in init, so changing this field later does not
	 * resize the label.
	 */
	private int appNameTextSize = 10;
	/**
	 * Read only when an icon finishes loading, so setDisplayText affects the next successful load,
	 * not the label already shown.
	 */
	private Boolean isDisplayText = true;

	public GameFeatIconView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public GameFeatIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
    /**
     * Called from both constructors; it builds the two child views and installs the click listener
     * that reads the fields set by loadIconView.
     */
    public void init() {
    	mIcon = new ImageView(mContext);
    	mAppname = new TextView(mContext);
    	setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A null redirect URL, as left by unsetView or before any load, makes a tap do
				// nothing.
				if (redirectUrl != null) {
					String url = redirectUrl;
					// ポップアップからの場合
					if (fromPopup) { url = redirectUrl + "&from_popup=1"; }
					GameFeatAppController gamefeatAppController = GameFeatAppController.getIncetance(mContext);
 					// Both recognised link types record the click for this package and ad id, then
 					// open the URL; any other link type makes the tap do nothing.
 					if (linkType.compareTo("gfbrowser") == 0) {
 						gamefeatAppController.addCpi(mPackagename, mAdid, GameFeatAppController.AD_TYPE_ICON);
 						gamefeatAppController.startOtherAppli(mContext, url);
					} else if (linkType.compareTo("gamefeat") == 0) {
 						gamefeatAppController.addCpi(mPackagename, mAdid, GameFeatAppController.AD_TYPE_ICON);
						gamefeatAppController.startOtherAppli(mContext, url);
					}
				}
			}
		});
        // The view fills its parent, and onSuccess derives the icon size from this view's own
        // width and height.
        LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        setLayoutParams(param);
        setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mAppname.setLines(1);
		mAppname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, appNameTextSize);
		mAppname.setShadowLayer(2.0f, 0.0f, 1.0f, Color.BLACK);
		mAppname.setTypeface(null,Typeface.BOLD);
		mAppname.setGravity(Gravity.CENTER);
		mAppname.setPadding(0, 0, 0, 0);
		addView(mAppname, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    // ビューをリセット
    public void unsetView() {
    	// クリックイベント削除
    	this.redirectUrl = null;
    	// Clearing redirectUrl is what disables the click handler.
    	this.linkType = null;
    	this.mPackagename = null;
    	this.mAdid = null;
    	if (iconBmp != null) {
    		// ビットマップを破棄する
    		mIcon.setImageDrawable(null);
    		iconBmp.recycle();
    	}
		mAppname.setText("");
	}
	public void loadIconView(String url, String redirectUrl, String linkType, String appname, String packagename, String adid) {
		this.redirectUrl = redirectUrl;
		this.linkType = linkType;
		this.mPackagename = packagename;
		this.mAdid = adid;
		// mAdLoader must already be set through addLoader.
		mAdLoader.getBanner(new GameFeatAsyncRequestImageListener() {
            public void onStart() {
            }
            public void onSuccess(Bitmap bmp) {
                int h = GameFeatIconView.this.getHeight();
                int w = GameFeatIconView.this.getWidth();
                if (iconBmp != null) {
                	// ビットマップを破棄する
                	mIcon.setImageDrawable(null);
                	iconBmp.recycle();
                }
                // アイコンを角丸にする
            	iconBmp = clip_radius(bmp, (int)(w * 0.8), (int)(h * 0.8), w / 10, h / 10);
                mIcon.setImageBitmap(iconBmp);
                if (isDisplayText) {
		            mAppname.setTextColor(mAdLoader.getIconTextColor());
		            mAppname.setText(appname);
		    	} else {
		    		mAppname.setText("");
		    	}
            }
            public void onFinish() {
            }
            public void onError() {
            	// ビューをリセット
                unsetView();
            }
        }, url
        );
    }
	/**
	 * 角丸ビットマップを作成
	 * @param src ソースのビットマップ
	 * @param out_w 切り抜くイメージのサイズ(width)
	 * @param out_h 切り抜くイメージのサイズ(height)
	 * @param radius_x X軸
	 * @param radius_y Y軸
	 */
	public static Bitmap clip_radius(Bitmap src, int out_w, int out_h, float radius_x, float radius_y) {
	    // Paints a white rounded rectangle, then draws the whole source scaled into the output
	    // with SRC_IN, so only pixels inside the rectangle keep the source colour. Any exception
	    // is swallowed, and the result is null if the bitmap could not be created.
	    Rect rect_in= new Rect(0, 0, src.getWidth(), src.getHeight());
	    RectF rect_out = new RectF(0, 0, out_w, out_h);
	    Bitmap dst = null;
	    try {
		    dst = Bitmap.createBitmap(out_w, out_h, Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(dst);
		    Paint paint = new Paint();
		    paint.setAntiAlias(true);
		    paint.setFilterBitmap(true);
		    c.drawARGB(0, 0, 0, 0);
		    paint.setColor(Color.WHITE);
		    c.drawRoundRect(rect_out, radius_x, radius_y, paint);
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    c.drawBitmap(src, rect_in, rect_out, paint);
	    } catch (Exception e) {
	    }
	    return dst;
    }
	public void addLoader(GameFeatAppController adLoader) {
        this.mAdLoader = adLoader;
        // Registers this view with the controller so it can call back through the icon ad handler
        // interface.
        adLoader.setIconView(this);
    }
	public void setLabelPadding(int left, int top, int right, int bottom){
		mAppname.setPadding(left, top, right, bottom);
	}
	public void setFromPopup(Boolean flag) {
		this.fromPopup = flag;
	}
	public void setDisplayText(Boolean flag) {
		this.isDisplayText = flag;
	}
}
