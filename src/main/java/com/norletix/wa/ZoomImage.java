/*
 * Pinching scales the image about the fingers' focus point, keeping the total zoom between 1 and 5
 * times the fitted size. The first pinch copies the current image matrix into zoom before
 * switching to MATRIX, so zooming starts from the fitted placement rather than from the identity.
 */
package com.norletix.wa;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that two fingers zoom, between its fitted size and five times that.
 */
public class ZoomImage extends ImageView {
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public ZoomImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The clamp is on the running total, and the step is derived from it: at scale 4 a
                // gesture factor of 2 would reach 8, is capped at 5, so factor is 1.25 and scale
                // ends at exactly 5.
                float factor = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                if (getScaleType() != ScaleType.MATRIX) {
                    zoom.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Always true, so the pointer and move events after ACTION_DOWN keep coming to this view.
        return true;
    }

    /** True when the storage that the images and theme downloads use is granted. */
    public static boolean getImages(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
