package com.vc.gui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.vc.videochat.R;

/**
 * A ring marking the point the peer aims at, centred on x and y in pixels.
 */
public class AimView extends android.view.View {
	private final int mX;
	private final int mY;
	private final float mRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AimView(Context context, int x, int y) {
		super(context);
		mX = x;
		mY = y;
		mRadius = context.getResources().getDimension(R.dimen.aim_radius);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRadius / 4);
		mPaint.setColor(context.getResources().getColor(R.color.aim_color));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mX, mY, mRadius, mPaint);
	}
}
