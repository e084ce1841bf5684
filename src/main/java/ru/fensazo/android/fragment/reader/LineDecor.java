/*
 * Draws a one-pixel divider under each item of a RecyclerView in the brighter color from
 * resources.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.fensazo.android.R;

public final class LineDecor extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();

    public LineDecor(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.brighter));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line sits just below the child's bottom margin, in the 1 px gap reserved by
            // getItemOffsets, and is painted beneath the children because onDraw runs before they
            // draw.
            final int bottom = child.getBottom() + params.bottomMargin;
            c.drawRect(left, bottom, right, bottom + 1, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same 1 px bottom inset, the last one included.
        outRect.bottom = 1;
    }
}
