/*
 * Static helpers that build, for a colour scheme, the frame bitmaps and the stroke paint used by
 * the progress drawing. Both take their colour from color, and the paint's width comes from
 * CustomProgressBar.strokeWidth.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import ru.fensazo.android.view.CustomProgressBar;

/**
 * Frames and arc paint shared by CustomProgressBar and ImageLoadProgressBarDrawable. The frames' art
 * is not in the sources: one placeholder frame, a solid circle, stands in for it.
 * Colour scheme 0 draws black, any other value white.
 */
public final class ProgressFrames {
    private ProgressFrames() {
    }

    public static Bitmap[] createFrames(int colorScheme, Resources res, int width, int height) {
        // The frame is square, sized by the shorter side and at least 1 pixel, because
        // createBitmap rejects a zero size. For 48 by 32 it is a 32-pixel square with a circle of
        // radius 8 at its centre.
        int size = Math.max(Math.min(width, height), 1);
        Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color(colorScheme));
        new Canvas(frame).drawCircle(size / 2f, size / 2f, size / 4f, paint);
        return new Bitmap[]{frame};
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
