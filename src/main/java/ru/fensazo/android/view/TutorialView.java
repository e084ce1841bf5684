/*
 * Builds a vertical LinearLayout of labels over a translucent black background, then adjusts and
 * connects them after the normal layout and drawing. Labels come from the LabelFactory, which must
 * be set before any add call. Each addNode or addCustomNode call also records a Node: onLayout
 * shifts addNode labels sideways with translationX, and dispatchDraw draws the hairlines. Both
 * passes call findAnchor, which rewrites the shared anchorRect and location arrays, so each result
 * is read before the next call.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.util.AndroidUtils;

/**
 * A dimmed overlay that explains the controls of a screen. Labels are stacked from the top in the
 * order they are added; a hairline joins each label to the control it describes.
 * <ul>
 * <li>addNode: the label is moved beside its anchor's centre line, and the hairline goes from the
 * label across to that line and along it to the anchor.</li>
 * <li>addBigText: a centred paragraph that takes the free height, so later nodes sit at the
 * bottom.</li>
 * <li>addCustomNode: a centred label with a hairline straight down (or up) to its anchor, for a
 * wide control such as a bottom panel.</li>
 * </ul>
 * A node whose anchor is null or not shown gets its label only.
 */
public class TutorialView extends LinearLayout {

    /**
     * Supplies the bare TextView for every label; newLabel then sets white text and the string, so
     * any other styling comes from the factory.
     */
    public interface LabelFactory {
        TextView newLabel(Context context);
    }

    /**
     * Null until setLabelFactory is called; newLabel uses it without a check.
     */
    private LabelFactory labelFactory;
    private final Paint hairline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Node> nodes = new ArrayList<>();
    /**
     * Space in pixels between a label and its anchor's centre line.
     */
    private final int gap = AndroidUtils.dpToPx(8);
    /**
     * Reused buffers for findAnchor, so layout and drawing allocate nothing per node.
     */
    private final int[] ownLocation = new int[2];
    private final int[] anchorLocation = new int[2];
    private final Rect anchorRect = new Rect();

    public TutorialView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // An alpha of 0xCC over black dims the screen beneath while leaving it visible.
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        hairline.setStrokeWidth(AndroidUtils.dpToPx(1));
    }

    public void setLabelFactory(LabelFactory labelFactory) {
        this.labelFactory = labelFactory;
    }

    public void setHairlineColor(int color) {
        hairline.setColor(color);
        invalidate();
    }

    public void addNode(@StringRes int text, View anchor) {
        final TextView label = newLabel(text);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        nodes.add(new Node(label, anchor, false));
    }

    public void addCustomNode(@StringRes int text, View anchor) {
        final TextView label = newLabel(text);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        label.setGravity(Gravity.CENTER);
        addView(label, params);
        nodes.add(new Node(label, anchor, true));
    }

    public void addBigText(@StringRes int text) {
        final TextView label = newLabel(text);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private TextView newLabel(@StringRes int text) {
        final TextView label = labelFactory.newLabel(getContext());
        label.setTextColor(Color.WHITE);
        label.setText(text);
        return label;
    }

    /**
     * Moves each addNode label beside its anchor: to the left of the anchor's centre line when it
     * fits there, else to the right of it, inside the padding.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (Node node : nodes) {
            // Custom nodes keep their centred place, and a node without a shown anchor keeps the
            // position the LinearLayout gave it.
            if (node.custom || !findAnchor(node.anchor)) {
                continue;
            }
            final View label = node.label;
            final int anchorX = anchorRect.centerX();
            // First try: the label's right edge sits gap pixels left of the centre line; with
            // anchorX 300, gap 16 and width 200, left is 84.
            int left = anchorX - gap - label.getWidth();
            if (left < getPaddingLeft()) {
                // Otherwise the label starts gap pixels right of the line but never past the right
                // padding. With anchorX 100, gap 16, width 200 and a 720-wide view without
                // padding, left is min(116, 520) = 116.
                left = Math.min(anchorX + gap, getWidth() - getPaddingRight() - label.getWidth());
            }
            // A translation rather than a new layout position: getLeft is where super.onLayout put
            // the label, so the difference moves it to left.
            label.setTranslationX(left - label.getLeft());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the hairlines are painted over the labels.
        super.dispatchDraw(canvas);
        for (Node node : nodes) {
            if (!findAnchor(node.anchor)) {
                continue;
            }
            final View label = node.label;
            if (node.custom) {
                final float x = label.getX() + label.getWidth() / 2f;
                // If the anchor starts at or below the label's bottom, the line runs down from the
                // label's bottom to the anchor's top; otherwise it runs up from the label's top to
                // the anchor's bottom.
                if (anchorRect.top >= label.getY() + label.getHeight()) {
                    canvas.drawLine(x, label.getY() + label.getHeight(), x, anchorRect.top, hairline);
                } else {
                    canvas.drawLine(x, label.getY(), x, anchorRect.bottom, hairline);
                }
            } else {
                final float anchorX = anchorRect.centerX();
                final float y = label.getY() + label.getHeight() / 2f;
                // The horizontal segment starts at the label edge that faces the centre line: the
                // right edge when the label ends at or before the line, else the left edge.
                final float labelSide = label.getX() + label.getWidth() <= anchorX ? label.getX() + label.getWidth() : label.getX();
                canvas.drawLine(labelSide, y, anchorX, y, hairline);
                // The vertical segment stops at the anchor's near side: its bottom when the anchor
                // lies above the label's middle, else its top.
                canvas.drawLine(anchorX, y, anchorX, anchorRect.bottom <= y ? anchorRect.bottom : anchorRect.top, hairline);
            }
        }
    }

    /**
     * Puts the anchor's bounds, in this view's coordinates, into anchorRect. False when there is
     * nothing on screen to point at.
     */
    private boolean findAnchor(View anchor) {
        if (anchor == null || !anchor.isShown()) {
            return false;
        }
        // Both positions are in window coordinates, so their difference is the anchor's offset
        // from this view, whatever views lie between them.
        getLocationInWindow(ownLocation);
        anchor.getLocationInWindow(anchorLocation);
        final int left = anchorLocation[0] - ownLocation[0];
        final int top = anchorLocation[1] - ownLocation[1];
        anchorRect.set(left, top, left + anchor.getWidth(), top + anchor.getHeight());
        return true;
    }

    /**
     * custom is true only for addCustomNode nodes; addBigText creates no Node at all.
     */
    private static final class Node {
        final TextView label;
        final View anchor;
        final boolean custom;

        Node(TextView label, View anchor, boolean custom) {
            this.label = label;
            this.anchor = anchor;
            this.custom = custom;
        }
    }
}
