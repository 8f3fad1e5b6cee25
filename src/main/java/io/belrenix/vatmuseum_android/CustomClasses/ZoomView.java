package io.belrenix.vatmuseum_android.CustomClasses;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Shows its child zoomed (1 to the maximum zoom) and panned. The child is scaled and moved with
 * its own transformation, so taps reach its views where they are drawn, at any zoom. A pinch
 * zooms, a drag pans; taps go on to the child. Positions given to and reported by this view are
 * in the child's (content) coordinates.
 */
public class ZoomView extends FrameLayout {

    /**
     * Reports the user's gestures only: zoomTo and smoothZoomTo report nothing.
     */
    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomx, float zoomy);
        void onZooming(float zoom, float zoomx, float zoomy);
        void onZoomEnded(float zoom, float zoomx, float zoomy);
        void onScrollStarted(float x, float y);
    }

    private ZoomViewListener listener;
    private float maxZoom = 1f;
    private int contentWidth, contentHeight;

    // The zoom, and where the content's top-left corner is drawn in this view
    private float zoom = 1f;
    private float offsetX, offsetY;

    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private ValueAnimator animator;

    public ZoomView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomStarted(zoom, toContentX(detector.getFocusX()), toContentY(detector.getFocusY()));
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The content point under the fingers stays under them
                float x = toContentX(detector.getFocusX());
                float y = toContentY(detector.getFocusY());
                zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                moveTo(detector.getFocusX() - x * zoom, detector.getFocusY() - y * zoom);
                if (listener != null) {
                    listener.onZooming(zoom, x, y);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomEnded(zoom, toContentX(detector.getFocusX()), toContentY(detector.getFocusY()));
                }
            }
        });
    }

    public void setListner(ZoomViewListener listener) {
        this.listener = listener;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        moveTo(offsetX, offsetY);
    }

    /**
     * Brings content point (x, y) to the centre of this view at that zoom, as far as the content
     * reaches.
     */
    public void zoomTo(float zoom, float x, float y) {
        if (animator != null) {
            animator.cancel();
        }
        centreOn(zoom, x, y);
    }

    /**
     * zoomTo, animated.
     */
    public void smoothZoomTo(final float zoom, final float x, final float y) {
        final float startZoom = this.zoom;
        final float startX = toContentX(getWidth() / 2f);
        final float startY = toContentY(getHeight() / 2f);
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                centreOn(startZoom + (zoom - startZoom) * f, startX + (x - startX) * f, startY + (y - startY) * f);
            }
        });
        animator.start();
    }

    private void centreOn(float zoom, float x, float y) {
        this.zoom = Math.max(1f, Math.min(maxZoom, zoom));
        moveTo(getWidth() / 2f - x * this.zoom, getHeight() / 2f - y * this.zoom);
    }

    private void moveTo(float x, float y) {
        offsetX = clampOffset(x, getWidth(), contentWidth * zoom);
        offsetY = clampOffset(y, getHeight(), contentHeight * zoom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            child.setTranslationX(offsetX);
            child.setTranslationY(offsetY);
        }
    }

    /**
     * Content smaller than the view stays at the origin; larger content keeps the view covered.
     */
    private static float clampOffset(float offset, int viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : Math.max(viewSize - contentSize, Math.min(0, offset));
    }

    private float toContentX(float x) {
        return (x - offsetX) / zoom;
    }

    private float toContentY(float y) {
        return (y - offsetY) / zoom;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);

        // The centre of the fingers that stay down
        int lifted = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float x = 0, y = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != lifted) {
                x += ev.getX(i);
                y += ev.getY(i);
            }
        }
        int count = ev.getPointerCount() - (lifted < 0 ? 0 : 1);
        x /= count;
        y /= count;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                }
                downX = x;
                downY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getPointerCount() == 1 && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    if (listener != null) {
                        listener.onScrollStarted(toContentX(x), toContentY(y));
                    }
                }
                if (dragging || scaleDetector.isInProgress()) {
                    moveTo(offsetX + x - lastX, offsetY + y - lastY);
                }
                break;
        }
        lastX = x;
        lastY = y;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A drag or a second finger is taken from the child (it gets a cancel); taps go on to it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging || scaleDetector.isInProgress() || ev.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
