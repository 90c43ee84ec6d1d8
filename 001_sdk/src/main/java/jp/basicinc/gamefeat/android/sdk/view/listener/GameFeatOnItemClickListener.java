/*
 * Abstract base for adapter item click handlers that holds a Context for subclasses.
 */
package jp.basicinc.gamefeat.android.sdk.view.listener;

import android.content.Context;
import android.widget.AdapterView;

/**
 * <pre>
 * 汎用的なOnItemClickListener 
 * </pre>
 * 
 */
public abstract class GameFeatOnItemClickListener implements
		AdapterView.OnItemClickListener {

	private Context context;

	public GameFeatOnItemClickListener(Context context) {
		this.context = context;
	}

	/**
	 * Returns the Context stored by the constructor, unchanged.
	 */
	public Context getContext() {
		return context;
	}
}
