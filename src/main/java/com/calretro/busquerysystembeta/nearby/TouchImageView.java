package com.calretro.busquerysystembeta.nearby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that two fingers zoom (1x .. 5x around the fingers) and one finger drags, through its image matrix.
 */
public class TouchImageView extends ImageView {
	static final float minScale = 1f;
	static final float maxScale = 5f;

	Matrix matrix = new Matrix();
	float scale = 1f;
	PointF last = new PointF();
	ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float newScale = Math.max(minScale, Math.min(maxScale, scale * factor));
				factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					setImageMatrix(matrix);
				}
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger that stays goes on dragging from where it is
				int index = (event.getActionIndex() == 0) ? 1 : 0;
				last.set(event.getX(index), event.getY(index));
				break;
		}
		return true;
	}
}
