package com.vc.utils.graphics.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Draws text on a plain background, for the engine's labels.
 */
public class BitmapGenerator {
	private final Resources mResources;

	public BitmapGenerator(Resources resources) {
		mResources = resources;
	}

	/**
	 * One line of text of the given size (scaled by the screen's density), shadow and colours
	 * inside the padding; text wider than maxWidth (when above zero) is cut with an ellipsis.
	 */
	public Bitmap textToBitmap(String text, float textSize, int textColor, int bgColor,
			int paddingL, int paddingT, int paddingR, int paddingB,
			float shadowRadius, float shadowDx, float shadowDy, int shadowColor, int maxWidth) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize * mResources.getDisplayMetrics().density);
		paint.setColor(textColor);
		if (shadowRadius > 0) {
			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		}
		int textWidth = (int) Math.ceil(paint.measureText(text));
		if (maxWidth > 0 && textWidth > maxWidth) {
			text = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString();
			textWidth = maxWidth;
		}
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		int width = Math.max(1, textWidth + paddingL + paddingR);
		int height = Math.max(1, metrics.bottom - metrics.top + paddingT + paddingB);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(bgColor);
		canvas.drawText(text, paddingL, paddingT - metrics.top, paint);
		return bitmap;
	}
}
