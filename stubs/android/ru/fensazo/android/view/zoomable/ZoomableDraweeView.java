/*
 * scale, translateX and translateY hold all the zoom state, and every change passes through
 * clampTranslation and applyTransform, which rebuilds the Matrix that onDraw applies before the
 * drawee draws. onTouchEvent claims every event and feeds both detectors. Pinches call zoomTo,
 * which scales the focus point's distance from the origin so that point stays put; drags pan only
 * above 1x. clampTranslation keeps translateX between width × (1 − scale) and 0, so 2x on a 1000
 * px view gives −1000 to 0. A drag that the clamp cuts short goes back to the parent.
 */
package ru.fensazo.android.view.zoomable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A stand-in for the zoomable Fresco view the project kept as a copy of outside sample code,
 * written here from its callers (view/ZoomableImageProgressView.java, the reader's image pages
 * in fragment/reader/ReaderPageFragment.java and fragment/PreviewsFragment.java).
 *
 * A SimpleDraweeView whose picture can be zoomed with two fingers (1x to 3x) and panned while
 * zoomed; a double tap zooms to 2x at the tap, or back to 1x when zoomed. A single tap reaches
 * performClick(), so a click listener still works. The pager around it keeps horizontal drags
 * while the picture is not zoomed, or once a drag reaches the picture's edge; otherwise the view
 * keeps the drag for panning. A new size zooms back to 1x.
 */
public class ZoomableDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix transform = new Matrix();
    // The content is drawn at (x * scale + translateX, y * scale + translateY).
    private float scale = 1f;
    private float translateX;
    private float translateY;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed()) {
                    return false;
                }
                float wantedX = translateX - distanceX;
                translateX = wantedX;
                translateY -= distanceY;
                clampTranslation();
                applyTransform();
                // A one-finger, mostly horizontal drag that the edge stops goes to the pager.
                boolean stoppedAtEdge = Math.abs(wantedX - translateX) > 0.5f;
                if (stoppedAtEdge && e2.getPointerCount() == 1 && Math.abs(distanceX) > Math.abs(distanceY)) {
                    disallowParentIntercept(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    resetZoom();
                } else {
                    zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Zoomed, the drag pans the picture; not zoomed, the pager may take it.
                disallowParentIntercept(isZoomed());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                disallowParentIntercept(true);
                break;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private boolean isZoomed() {
        return scale > 1f;
    }

    /** Zooms to newScale (kept within 1x..3x) so that the point under (focusX, focusY) stays. */
    private void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        float ratio = newScale / scale;
        translateX = focusX - (focusX - translateX) * ratio;
        translateY = focusY - (focusY - translateY) * ratio;
        scale = newScale;
        clampTranslation();
        applyTransform();
    }

    private void resetZoom() {
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        applyTransform();
    }

    /** Keeps the zoomed content covering the view: no empty band at any edge. */
    private void clampTranslation() {
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        translateX = Math.max(minX, Math.min(0f, translateX));
        translateY = Math.max(minY, Math.min(0f, translateY));
    }

    private void applyTransform() {
        transform.setScale(scale, scale);
        transform.postTranslate(translateX, translateY);
        invalidate();
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
