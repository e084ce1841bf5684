package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import ru.fensazo.android.view.CustomProgressBar;

/**
 * Frames and arc paint shared by CustomProgressBar and ImageLoadProgressBarDrawable. The frames show
 * an open magazine whose right page turns over to the left; they are played one after another.
 * Colour scheme 0 draws black, any other value white.
 */
public final class ProgressFrames {
    private static final int FRAME_COUNT = 12;
    /**
     * Frame side used while the host has no size yet.
     */
    private static final int DEFAULT_SIZE_DP = 48;
    /**
     * Empty rows above the drawing; CustomProgressBar draws the frames 10 px higher to make up for it.
     */
    private static final int TOP_PADDING = 10;

    private ProgressFrames() {
    }

    public static Bitmap[] createFrames(int colorScheme, Resources res, int width, int height) {
        int size;
        if (width > 0 && height > 0) {
            size = Math.min(width, height);
        } else if (width > 0 || height > 0) {
            size = Math.max(width, height);
        } else {
            size = Math.round(DEFAULT_SIZE_DP * res.getDisplayMetrics().density);
        }
        size = Math.max(size, TOP_PADDING * 2 + 4);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(1f, size / 24f));
        paint.setColor(color(colorScheme));

        float margin = size / 8f;
        float left = margin;
        float right = size - margin;
        float spine = size / 2f;
        float pageWidth = spine - left;
        float top = TOP_PADDING + margin / 2;
        float bottom = size - margin;
        float lift = (bottom - top) / 8f;

        Bitmap[] frames = new Bitmap[FRAME_COUNT];
        for (int i = 0; i < FRAME_COUNT; i++) {
            Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawRect(left, top, spine, bottom, paint);
            canvas.drawRect(spine, top, right, bottom, paint);

            double angle = Math.PI * i / FRAME_COUNT;
            float edge = spine + (float) Math.cos(angle) * pageWidth;
            float rise = (float) Math.sin(angle) * lift;
            Path page = new Path();
            page.moveTo(spine, top);
            page.lineTo(edge, top - rise);
            page.lineTo(edge, bottom - rise);
            page.lineTo(spine, bottom);
            canvas.drawPath(page, paint);
            frames[i] = frame;
        }
        return frames;
    }

    public static Paint createPaint(int colorScheme) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CustomProgressBar.strokeWidth);
        paint.setColor(color(colorScheme));
        return paint;
    }

    private static int color(int colorScheme) {
        return colorScheme == 0 ? Color.BLACK : Color.WHITE;
    }
}
