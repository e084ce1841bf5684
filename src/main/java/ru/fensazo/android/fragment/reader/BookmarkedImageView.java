/*
 * Image view, built on ImageProgressView, that can paint a green bookmark badge in its top-right
 * corner and dims itself while activated. The badge bitmap is static and shared by all instances;
 * every constructor rebuilds it from resources, so the most recently constructed view's context
 * produces the shared copy.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ImageProgressView;

public final class BookmarkedImageView extends ImageProgressView {

    private static Bitmap bookmarkBitmap;
    private static final int bookmarkMargin = AndroidUtils.dpToPx(4);
    private boolean bookmarked;

    public BookmarkedImageView(Context context) {
        super(context);
        loadBookmarkBitmap(context);
    }

    public BookmarkedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBookmarkBitmap(context);
    }

    public BookmarkedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBookmarkBitmap(context);
    }

    private static void loadBookmarkBitmap(final Context context) {
        bookmarkBitmap = createBookmarkIcon(context, R.drawable.ic_bookmark_green, R.drawable.circle_bookmark);
    }

    private static Bitmap createBookmarkIcon(Context context, int iconRes, int bgRes) {
        Drawable d = context.getResources().getDrawable(iconRes);
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same icon resource.
        d.mutate();
        d.setColorFilter(context.getResources().getColor(R.color.button_green), PorterDuff.Mode.SRC_ATOP);
        Drawable background = context.getResources().getDrawable(bgRes);
        Canvas c = new Canvas();
        // The bitmap takes the icon's intrinsic size and the background is stretched to match; the
        // background is drawn first so the tinted icon lands on top.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        c.setBitmap(b);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        background.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        background.draw(c);
        d.draw(c);
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The badge is placed against the right edge and the top, inset by the 4 dp margin: a 200
        // px wide view with a 48 px badge and a 12 px margin draws it at x 140, y 12.
        if (bookmarked) {
            canvas.drawBitmap(bookmarkBitmap,
                    getWidth() - bookmarkBitmap.getWidth() - bookmarkMargin,
                    bookmarkMargin, null);
        }
    }

    public void setBookmarked(boolean bookmarked) {
        // Redraws only when the value actually changes.
        if (this.bookmarked != bookmarked) {
            this.bookmarked = bookmarked;
            invalidate();
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Activated views are drawn at 60% opacity, all others fully opaque.
        setAlpha(activated ? 0.6f : 1f);
    }

}
