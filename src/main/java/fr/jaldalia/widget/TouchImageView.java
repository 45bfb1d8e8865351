/*
 * Shows a drawable through an image matrix that starts as a centred fit and is then changed by
 * gestures. onTouchEvent hands every event to a ScaleGestureDetector, whose onScale callback
 * scales the matrix around the fingers' focus, and itself pans the matrix on single-finger moves.
 * Both paths end in keepInView, which shifts the result back inside the view. fitImage resets the
 * matrix and mZoom when the drawable or the view size changes, so mZoom only counts the scale
 * added on top of that fit.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView showing its image fitted and centred, that the user can zoom with two fingers (up to
 * {@link #MAX_ZOOM} times) and move with one while zoomed. A new image starts fitted again.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /** Zoom over the fitted size. */
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX the ImageView ignores setImageMatrix and lays the image out itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom to 1..MAX_ZOOM and applies only its ratio to the old zoom:
                // at 3.5 with a gesture factor of 1.5, zoom becomes 4 and the matrix scales by
                // 4/3.5, about 1.14.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets android:src before this class's fields exist;
        // onSizeChanged fits that one.
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector must see every event, including those handled below, to follow a two-finger
        // gesture.
        mScaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Follow on with a finger that stays down.
                int other = index == 0 ? 1 : 0;
                mLastX = event.getX(other);
                mLastY = event.getY(other);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger outside a pinch; the last position is still updated
                // below, so the end of a pinch causes no jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInView();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        if (drawable == null || width == 0 || height == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Fits the whole image: a 2000x500 image in a 1000x500 view gets min(0.5, 1) = 0.5, shows
        // as 1000x250 and is moved down by 125 to centre it.
        float scale = Math.min(width / dw, height / dh);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((width - dw * scale) / 2, (height - dh * scale) / 2);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view; elsewhere moves it so that
     * no gap shows at an edge.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // The drawable's bounds mapped through the matrix give where the image now sits in the
        // view.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        // Image smaller than the view: with size 1000 and the image at 100..700, the shift is
        // (1000 - 600) / 2 - 100 = 100, leaving it at 200..800.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
