/*
 * Keeps toolbarOffset, the number of pixels the toolbar is moved up, and updates it from every
 * scroll delta. translate applies -toolbarOffset as translationY to the toolbar and to whichever
 * article mode views are set. setToolbar and setToolbarHeight must be called before the first
 * scroll or resetScroll: translate uses the toolbar without a null check, and a height of 0 keeps
 * the offset at 0.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The scroll container of a reader article. Scrolling down slides the reader's toolbar and the
 * article mode button (with its back view) up and out, by as much as the content moved and at most
 * the toolbar height; scrolling up brings them back.
 */
public class WebScrollView extends ScrollView {
    private View toolbar;
    private View articleMode;
    private View articleModeBack;
    private int toolbarHeight;
    private int toolbarOffset = 0;

    public WebScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setToolbar(View toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * The article mode views belong to the reader screen and are null once its views are unbound.
     */
    public void setArticleMode(View articleMode) {
        this.articleMode = articleMode;
    }

    public void setArticleModeBack(View articleModeBack) {
        this.articleModeBack = articleModeBack;
    }

    public void setToolbarHeight(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Deltas add up. With toolbarHeight 56, scrolls of 30 and 40 give 70, clamped to 56;
        // scrolling back 20 then gives 36, so the toolbar reappears as soon as the scroll
        // reverses.
        toolbarOffset += t - oldt;
        // Between the rest position (0) and the toolbar moved fully out (toolbarHeight).
        if (toolbarOffset > toolbarHeight) {
            toolbarOffset = toolbarHeight;
        } else if (toolbarOffset < 0) {
            toolbarOffset = 0;
        }
        translate();
    }

    /**
     * Puts the toolbar and the article mode views back at their rest position.
     */
    public void resetScroll() {
        toolbarOffset = 0;
        translate();
    }

    private void translate() {
        toolbar.setTranslationY(-toolbarOffset);
        // The article mode views may be unset or cleared, so each one moves only when present.
        if (articleMode != null) {
            articleMode.setTranslationY(-toolbarOffset);
        }
        if (articleModeBack != null) {
            articleModeBack.setTranslationY(-toolbarOffset);
        }
    }
}
