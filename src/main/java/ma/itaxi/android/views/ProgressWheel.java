/*
 * Custom view drawing a faint ring with a white arc on top. setProgress and setContourSize change
 * the sweep or the paints and invalidate, and onDraw recomputes the geometry from the current size
 * every time.
 */
package ma.itaxi.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A countdown wheel: a faint rim with an arc of 0 to 360 degrees drawn clockwise from the top.
 */
public class ProgressWheel extends View {

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setColor(0x40FFFFFF);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setColor(Color.WHITE);
		setContourSize(10);
	}

	/**
	 * Degrees of the arc: 360 is a full circle, 0 an empty one.
	 */
	public void setProgress(int degrees) {
		mProgress = degrees;
		invalidate();
	}

	/**
	 * Width of the rim and the arc, in pixels.
	 */
	public void setContourSize(int size) {
		mRimPaint.setStrokeWidth(size);
		mBarPaint.setStrokeWidth(size);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The largest circle centred in the view, inset by half the stroke so it is not clipped.
		float radius = (Math.min(getWidth(), getHeight()) - mBarPaint.getStrokeWidth()) / 2;
		// For a 100 by 80 view with stroke 10, the radius is 35 and the bounds run from 15,5 to
		// 85,75.
		mBounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius,
				getHeight() / 2f + radius);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		// drawArc puts 0 degrees at three o'clock, so -90 starts at the top and a positive sweep
		// runs clockwise; the bar is drawn after the rim so it lies on top.
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
	}

}
