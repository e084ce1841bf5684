/*
 * A circular progress indicator drawn in software. Each frame it draws one bitmap from a sequence
 * made by ProgressFrames, inset by padding, and an arc around the edge. The arc either grows and
 * shrinks in a loop while indeterminate or shows progress as a fraction of a full turn. onDraw
 * builds the frames and both bounding rectangles on the first draw and keeps them for later draws.
 * It ends with invalidate(), so drawing repeats continuously and setter changes show on the next
 * frame without a redraw request. The paint is rebuilt every frame, so a new color reaches the arc
 * but not the cached bitmaps.
 */
package ru.fensazo.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;

import unnamed.ProgressFrames;

public class CustomProgressBar extends View {
  public static final int padding = AndroidUtils.dpToPx(8);
  public static final float strokeWidth = AndroidUtils.dpToPx(2);
  /**
   * Half the stroke width is used to inset the arc rectangle on every side of the canvas.
   */
  private static final float halfStroke = strokeWidth/2;

  private Bitmap[] frames;
  private long lastFrameTime;
  /**
   * Grows without wrapping; onDraw takes it modulo the frame count when picking a bitmap.
   */
  private int frameIndex;

  private int color;
  private int progress;
  /**
   * A new view starts indeterminate, so it animates until setIndeterminate(false) is called.
   */
  private boolean indeterminate = true;

  private RectF arcBounds;
  private RectF bitmapBounds;

  public CustomProgressBar(Context context) {
    super(context);
    readAttributes(context, null);
  }

  public CustomProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);
      // Reads index 0 of the CustomProgressBar styleable, defaulting to 0. With no attributes, as
      // in the one-argument constructor, color stays 0 until setColor.
      color = a.getInt(0, 0);
      a.recycle();
    }

    // Forces software rendering for this view in every constructor.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * Only the arc picks this up, because the paint is rebuilt each frame. Frames already built keep
   * the color they had at first draw.
   */
  public void setColor(int color) {
    this.color = color;
  }

  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
  }

  public void setProgress(int progress) {
    // Valid range is 0 to 100 inclusive. For example, 101 or -1 throws before the field changes.
    if (progress < 0 || progress > 100) {
      throw new IndexOutOfBoundsException("progress must be 0..100");
    }
    this.progress = progress;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Built once from the view size at the first draw; later size or color changes do not rebuild
    // them.
    if (frames == null) {
      frames = ProgressFrames.createFrames(color, getResources(), getWidth(), getHeight());
    }

    if (arcBounds == null) {
      arcBounds = new RectF(halfStroke, halfStroke, canvas.getWidth() - halfStroke, canvas.getHeight() - halfStroke);
    }

    Paint paint = ProgressFrames.createPaint(color);

    long now = SystemClock.uptimeMillis();
    // Advances at most one frame per draw, and only after more than 50 ms. For example, with
    // lastFrameTime 1000, a draw at 1040 keeps the frame and a draw at 1051 advances it.
    if (now > lastFrameTime + 50) {
      frameIndex++;
      lastFrameTime = now;
    }

    Bitmap bitmap = frames[frameIndex % frames.length];
    if (bitmapBounds == null) {
      // Scale maps bitmap width to canvas width minus padding on both sides. For example, with
      // canvas 200, padding 16 and bitmap 84x42, scale is 168/84 = 2 and aspect is 2.
      float scale = ((float) canvas.getWidth() - padding * 2) / bitmap.getWidth();
      float aspect = (float) bitmap.getWidth() / bitmap.getHeight();

      bitmapBounds = new RectF();
      bitmapBounds.left = padding;
      // Continuing the example, top = -10*2 + 16 = -4 and bottom = -4 + 168/2 = 80, so the bitmap
      // keeps its aspect ratio and can start above the canvas.
      bitmapBounds.top = -10 * scale + padding;
      bitmapBounds.right = canvas.getWidth() - padding;
      bitmapBounds.bottom = bitmapBounds.top + bitmapBounds.width() / aspect;
    }
    canvas.drawBitmap(bitmap, null, bitmapBounds, null);

    if (indeterminate) {
      drawIndeterminate(canvas, now, paint);
    } else {
      drawDeterminate(canvas, paint);
    }

    // Requests another draw immediately, which keeps both the frame sequence and the arc moving.
    invalidate();
  }

  private void drawIndeterminate(Canvas canvas, long now, Paint paint) {
    canvas.save();
    // Rotating -90 degrees about the centre moves drawArc's angle 0 from the right-hand side to
    // the top.
    canvas.rotate(-90, canvas.getWidth() / 2, canvas.getHeight() / 2);

    // The cycle is 2880 ms: now/4 runs through 0 to 719. For values up to 360, the arc grows from
    // the top. Above 360, its start moves round while the sweep shrinks. For example, now=2000
    // gives 500, so the start is 140 and the sweep is 220.
    int length = (int) ((now / 4) % 720);
    if (length > 360) {
      length -= 360;
      canvas.drawArc(arcBounds, length, 360 - length, false, paint);
    } else {
      canvas.drawArc(arcBounds, 0, length, false, paint);
    }

    canvas.restore();
  }

  private void drawDeterminate(Canvas canvas, Paint paint) {
    canvas.save();
    canvas.rotate(-90, canvas.getWidth() / 2, canvas.getHeight() / 2);

    // For example, progress 25 gives 90 degrees, a quarter turn from the top.
    int length = (int) (progress * 3.6f);
    canvas.drawArc(arcBounds, 0, length, false, paint);

    canvas.restore();
  }
}
