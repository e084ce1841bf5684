/*
 * Draws the loading indicator that Fresco shows while an image loads: animated bitmap frames from
 * ProgressFrames in the middle, with an arc around them whose sweep follows the drawable level.
 * onLevelChange stores the level and asks for a redraw. draw builds the frames once and steps to
 * the next frame when at least 50 ms have passed since the last step. It then draws the frame and
 * the arc into bounds worked out on the first draw from the canvas size.
 */
package ru.fensazo.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.facebook.drawee.drawable.ProgressBarDrawable;

import ru.fensazo.android.util.AndroidUtils;

import unnamed.ProgressFrames;

public class ImageLoadProgressBarDrawable extends ProgressBarDrawable {
    private RectF imageBounds;
    private RectF ringBounds;
    private float level;
    private final View hostView;
    private int colorScheme;

    /**
     * paint is a field initializer, so it already exists here. Scheme 0 strokes in black and any
     * other value in white, and the same value selects the frame set.
     */
    public ImageLoadProgressBarDrawable(int colorScheme, View hostView) {
        this.colorScheme = colorScheme;
        this.hostView = hostView;

        paint.setStrokeWidth(AndroidUtils.dpToPx(2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorScheme == 0 ? Color.BLACK : Color.WHITE);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The level is kept for draw, and invalidateSelf schedules that draw so the arc follows
        // the load.
        this.level = level;
        invalidateSelf();
        return true;
    }

    /** Рисует текущий кадр анимации и дугу прогресса вокруг него. */
    @Override
    public void draw(Canvas canvas) {
        // Frames are made on the first draw. Each side is the host's size capped at 64dp.
        if(frames == null) {
            frames = ProgressFrames.createFrames(colorScheme, hostView.getResources(), Math.min(hostView.getWidth
                    (), AndroidUtils
                    .dpToPx(64)), Math.min(hostView.getHeight(), AndroidUtils.dpToPx(64)));
        }

        long currentTime = SystemClock.uptimeMillis();
        // The frame steps only when draw runs, at most once per 50 ms. lastFrameTime starts at 0,
        // so the first draw steps at once, and the modulo below wraps the index around the frames.
        if(currentTime > lastFrameTime + 50) {
            frameIndex++;
            lastFrameTime = currentTime;
        }
        Bitmap frame = frames[frameIndex % frames.length];

        // Bounds are computed from the first canvas and kept for all later draws. At density 1 on
        // a 200px-wide canvas, left is (200 - 40) / 2 = 80, and the image sits 5dp above centre.
        if(imageBounds == null) {
            imageBounds = new RectF();
            imageBounds.left = (canvas.getWidth() - imageSize) / 2;
            imageBounds.top = (canvas.getHeight() - imageSize) / 2 + imageOffsetY;
            imageBounds.right = imageBounds.left + imageSize;
            imageBounds.bottom = imageBounds.top + imageSize;
        }
        canvas.drawBitmap(frame, null, imageBounds, null);

        if(ringBounds == null) {
            ringBounds = new RectF();
            // The 60dp ring is centred with no offset, so it surrounds the 40dp frame.
            ringBounds.left = (canvas.getWidth() - ringSize) / 2;
            ringBounds.top = (canvas.getHeight() - ringSize) / 2;
            ringBounds.right = ringBounds.left + ringSize;
            ringBounds.bottom = ringBounds.top + ringSize;
        }
        drawProgressArc(canvas, level);
    }

    private static final int imageSize = AndroidUtils.dpToPx(40);
    private static final int ringSize = AndroidUtils.dpToPx(60);
    private static final float imageOffsetY = AndroidUtils.dpToPx(-5);

    private Bitmap[] frames;
    private int frameIndex;
    private long lastFrameTime;

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The sweep starts at 0° (three o'clock) and runs clockwise; for example, level 2500 gives 90°.
     */
    private void drawProgressArc(Canvas canvas, float level) {
        // Уровень drawable от 0 до 10000: здесь по 0.036 градуса на единицу уровня
        canvas.drawArc(ringBounds, 0, Math.round(0.036f * level), false, paint);
    }

}
