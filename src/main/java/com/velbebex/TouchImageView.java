package com.velbebex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted in the view. A pinch zooms it, from the fitted size up to MAX_ZOOM
 * times, and a drag moves the zoomed image, both through the image matrix.
 */
public class TouchImageView extends ImageView
{
	private static final float MAX_ZOOM = 4f;
	
	private Matrix mMatrix = new Matrix();
	private float mZoom = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	
	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Kept between the fitted size and MAX_ZOOM times it.
				float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
				mZoom *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				showMatrix();
				return true;
			}
		});
		// GestureDetector follows the fingers' focus, also when one of two fingers is lifted.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				mMatrix.postTranslate(-distanceX, -distanceY);
				showMatrix();
				return true;
			}
		});
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable drawable = getDrawable();
		if (drawable == null)
		{
			return;
		}
		float fit = Math.min((float) w / drawable.getIntrinsicWidth(), (float) h / drawable.getIntrinsicHeight());
		mMatrix.setScale(fit, fit);
		mZoom = 1f;
		showMatrix();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (getDrawable() == null)
		{
			return false;
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
	
	/**
	 * Centres the image where it is smaller than the view, leaves no empty edge where it is
	 * larger, then shows the matrix.
	 */
	private void showMatrix()
	{
		float[] values = new float[9];
		mMatrix.getValues(values);
		Drawable drawable = getDrawable();
		float freeX = getWidth() - drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		float freeY = getHeight() - drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
		mMatrix.postTranslate(limit(values[Matrix.MTRANS_X], freeX), limit(values[Matrix.MTRANS_Y], freeY));
		setImageMatrix(mMatrix);
	}
	
	private static float limit(float translation, float free)
	{
		if (free >= 0)
		{
			return free / 2 - translation;
		}
		return Math.min(Math.max(translation, free), 0) - translation;
	}
}
