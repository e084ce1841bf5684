/*
 * Builds a tutorial overlay over the reader and adds it to the anchor view's parent when run. The
 * overlay labels the article-mode control, the first three toolbar menu items, the magazine
 * preview view and a block of explanatory text, using labels made by createLabel. A click anywhere
 * on the overlay removes it and then runs the dismiss callback.
 */
package ru.fensazo.android.fragment.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.TutorialView;

final class ReaderTutorialMaker implements Runnable {
    private final Activity activity;
    private final View anchorView;
    private final Toolbar toolbar;
    private final View articleModeView;
    private final View magazineView;
    private final Runnable onDismiss;

    ReaderTutorialMaker(Activity activity, View anchorView, Toolbar toolbar, View articleModeView, View magazineView, Runnable onDismiss) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.toolbar = toolbar;
        this.articleModeView = articleModeView;
        this.magazineView = magazineView;
        this.onDismiss = onDismiss;
    }

    @Override
    public void run() {
        final String font = activity.getString(R.string.font_avenir_next);
        // Label padding is converted from dp, so it is the same physical size on every screen
        // density.
        final int padding = AndroidUtils.dpToPx(8);
        TutorialView.LabelFactory labelFactory = new TutorialView.LabelFactory() {
            @Override
            public TextView newLabel(Context context) {
                return createLabel(font, padding, context);
            }
        };
        int margin = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        int dividerColor = ContextCompat.getColor(activity, R.color.brighter);
        TutorialView tutorialView = new TutorialView(activity);
        // The top padding is one and a half toolbar heights, so a 56 px toolbar gives 84 px, which
        // keeps the first nodes clear of the toolbar area.
        tutorialView.setPadding(margin, (int) (toolbar.getHeight() * 1.5), margin, 0);
        tutorialView.setHairlineColor(dividerColor);
        tutorialView.setLabelFactory(labelFactory);
        ActionMenuView menu = null;
        // Only the first ActionMenuView among the toolbar's direct children is used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ActionMenuView) {
                menu = (ActionMenuView) view;
                break;
            }
        }
        tutorialView.addNode(R.string.article_mode, articleModeView);
        if (menu == null) {
            Log.wtf("ReaderController", "menu is null O_o");
        } else {
            // The labels are matched to the menu's children by position 0, 1 and 2, so the order
            // of the menu items must stay favourite, bookmark, table of contents.
            tutorialView.addNode(R.string.favourite, menu.getChildAt(0));
            tutorialView.addNode(R.string.bookmark, menu.getChildAt(1));
            tutorialView.addNode(R.string.table_of_contents, menu.getChildAt(2));
        }
        tutorialView.addBigText(R.string.reader_tutorial_text);
        tutorialView.addCustomNode(R.string.magazine_predprosmotr, magazineView);
        View footer = new View(activity);
        // The spacer height is 192 raw pixels, not dp, and gives space at the bottom of the
        // overlay.
        footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 192));
        tutorialView.addView(footer);
        tutorialView.setOnClickListener(v -> dismiss(v));
        ((ViewGroup) anchorView.getParent()).addView(tutorialView);
    }

    static TextView createLabel(String font, int padding, Context context) {
        CustomTextView labelView = new CustomTextView(context);
        labelView.setCustomFont(context, font, Typeface.NORMAL);
        labelView.setTextSize(18);
        labelView.setPadding(padding, padding, padding, padding);
        return labelView;
    }

    final void dismiss(View v) {
        ((ViewGroup) v.getParent()).removeView(v);
        // The overlay is detached before the callback runs, so the callback sees the reader
        // without it.
        onDismiss.run();
    }
}
