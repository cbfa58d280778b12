/*
 * Lets the user pinch to scale its first child between 1x and 4x and, once zoomed in, drag it
 * around. The touch listener sets a mode from the raw pointer actions and tracks a pan offset. The
 * same events go to a ScaleGestureDetector, whose onScale callback updates the shared scale. After
 * each event that leaves the layout dragging or zooming, the offset is clamped to the zoomed
 * child's bounds and written to the child.
 */
package com.alvolor.boilerplate.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Zoomable layout.
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Scale is clamped to this range in onScale, so the child never shrinks below its laid-out
     * size.
     */
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;

    private ZoomMode mode = ZoomMode.NONE;

    private float scale = 1.0f;
    /**
     * Factor of the last applied scale step; 0 means none is remembered, so the next step is never
     * skipped.
     */
    private float lastScaleFactor = 0f;

    // Where the finger first touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the child view
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offset left at the end of the last gesture, so a new drag continues from it instead of
     * snapping back.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    private OnClickListener upListener;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);
        // Single Touch Listener
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A drag only starts when zoomed in. Subtracting the stored offset lets dx
                    // continue from it: with prevDx 50 and a touch at x 100, startX is 50, and
                    // moving to x 130 gives dx 80.
                    if (scale > 1f) {
                        mode = ZoomMode.DRAG;
                        startX = event.getX() - prevDx;
                        startY = event.getY() - prevDy;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == ZoomMode.DRAG) {
                        dx = event.getX() - startX;
                        dy = event.getY() - startY;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = ZoomMode.ZOOM;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = ZoomMode.DRAG;
                    break;

                case MotionEvent.ACTION_UP:
                    mode = ZoomMode.NONE;
                    prevDx = dx;
                    prevDy = dy;
                    break;
                }

                // Every event reaches the detector, whatever the mode, so it can follow the second
                // finger.
                scaleDetector.onTouchEvent(event);

                if ((mode == ZoomMode.DRAG && scale >= 1) || mode == ZoomMode.ZOOM) {
                    // Keeps an enclosing scrolling parent from taking over the gesture while the
                    // child is moved or scaled.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The limit is half the extra size the scaled child gains: width 400 at scale
                    // 2 gives (400 - 200) / 2 * 2 = 200, so dx stays within -200..200. At scale 1
                    // the limit is 0 and the child stays put.
                    float maxDx = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                    float maxDy = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                    dx = Math.min(Math.max(dx, -maxDx), maxDx);
                    dy = Math.min(Math.max(dy, -maxDy), maxDy);
                    applyTransform();
                }
                if (event.getAction() == MotionEvent.ACTION_UP && upListener != null) {
                    upListener.onClick(ZoomLayout.this);
                }

                return true;
            }

        });

    }

    public void setOnMotionEventUpListener(OnClickListener upListener) {
        this.upListener = upListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float scaleFactor = detector.getScaleFactor();

        boolean skip = false;
        // A step whose factor sign differs from the remembered one is dropped and the memory
        // cleared, so the following step is applied.
        if (lastScaleFactor != 0 && Math.signum(scaleFactor) != Math.signum(lastScaleFactor))
            skip = true;

        if (!skip) {
            scale *= scaleFactor;
            // For example, scale 3.5 times factor 1.5 gives 5.25, which is clamped to 4.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private void applyTransform() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }

    /**
     * Only index 0 is scaled and moved, so the layout needs a child before any drag or zoom
     * reaches applyTransform.
     */
    private View child() {
        return getChildAt(0);
    }

    private enum ZoomMode {
        NONE, DRAG, ZOOM;
    }

}
