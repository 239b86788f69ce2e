package com.talsaTec;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: the ad space stays empty and hidden.
 */
public class AdHelper {

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing to refresh without an ad network. */
	public static void refresh() {
	}
}
