/*
 * Converts dimension resources and dp values into whole pixels using the app's display metrics.
 */
package com.vc.utils.convertvalues;

import android.content.Context;
import android.util.TypedValue;

import com.vc.app.App;

/**
 * Sizes in pixels from dimension resources and density-independent pixels.
 */
public class MeasurementsHelper {
	public static int dimenToPx(Context context, int dimenResId) {
		return context.getResources().getDimensionPixelSize(dimenResId);
	}

	public static int dpToPx(int dp) {
		// The value is rounded to the nearest pixel: at density 1.5, 3 dp is 4.5 and becomes 5 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				App.getAppContext().getResources().getDisplayMetrics()));
	}

	public static int getDimension(int dimenResId) {
		return dimenToPx(App.getAppContext(), dimenResId);
	}
}
