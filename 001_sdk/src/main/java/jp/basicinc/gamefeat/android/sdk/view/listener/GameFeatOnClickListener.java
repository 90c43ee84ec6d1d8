/*
 * Abstract base for view click handlers that holds a Context for subclasses to use inside onClick.
 */
package jp.basicinc.gamefeat.android.sdk.view.listener;

import android.content.Context;
import android.view.View;

/**
 * 汎用的なOnClickListener
 * 
 * 
 */
public abstract class GameFeatOnClickListener implements View.OnClickListener {

	/**
	 * Stored exactly as passed to the constructor, with no null check.
	 */
	private Context context;

	public GameFeatOnClickListener(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
