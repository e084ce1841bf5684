/*
 * Wires the reader fragment's view fields to views found by id, and later clears them. bind looks
 * up each required view in the source through the Finder, casts it to the field's type where
 * needed and assigns it to the target; for the article mode button it also installs a debounced
 * click listener that calls toggleArticleMode. bind returns an InnerUnbinder holding the target
 * and that button, so unbind is meant to run once, after bind, to null the same fields and detach
 * the listener.
 */
package ru.fensazo.android.fragment.reader;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ru.fensazo.android.R;
import ru.fensazo.android.view.PDFViewPager;
import ru.fensazo.android.view.SelectableImageButton;

public final class ReaderFragment$$ViewBinder<T extends ru.fensazo.android.fragment.reader.ReaderFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created first so the article mode view can be recorded on it as soon as it
    // is found.
    ru.fensazo.android.fragment.reader.ReaderFragment$$ViewBinder.InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;

    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");

    view = finder.findRequiredView(source, R.id.article_mode_back, "field 'articleModeBack'");
    // No cast is needed because the field is a plain View, so the found view is assigned as is.
    target.articleModeBack = view;

    view = finder.findRequiredView(source, R.id.article_mode, "field 'articleMode' and method 'toggleArticleMode'");
    target.articleMode = finder.castView(view, R.id.article_mode, "field 'articleMode'");
    // Held on the unbinder because unbind removes the click listener through this reference, not
    // through the target's field.
    unbinder.articleModeView = view;
    // Repeat clicks that arrive before the debounce resets are ignored, so one tap toggles article
    // mode once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleArticleMode();
      }
    });

    // The drawer_layout id is bound to the sliding panel field, while the left drawer uses
    // left_drawer.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'bottomToolbarLayout'");
    target.bottomToolbarLayout = finder.castView(view, R.id.drawer_layout, "field 'bottomToolbarLayout'");

    view = finder.findRequiredView(source, R.id.bottom_drawer, "field 'bottomToolbarPanel'");
    target.bottomToolbarPanel = view;

    view = finder.findRequiredView(source, R.id.previews, "field 'previews'");
    target.previews = finder.castView(view, R.id.previews, "field 'previews'");

    view = finder.findRequiredView(source, R.id.indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.indicator, "field 'indicator'");

    view = finder.findRequiredView(source, R.id.expand, "field 'expand'");
    target.expand = finder.castView(view, R.id.expand, "field 'expand'");

    view = finder.findRequiredView(source, R.id.left_drawer, "field 'leftDrawer'");
    target.leftDrawer = finder.castView(view, R.id.left_drawer, "field 'leftDrawer'");

    view = finder.findRequiredView(source, R.id.drawer_list, "field 'tocList'");
    target.tocList = finder.castView(view, R.id.drawer_list, "field 'tocList'");

    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");

    return unbinder;
  }

  public static final class InnerUnbinder<T extends ru.fensazo.android.fragment.reader.ReaderFragment> implements Unbinder {
    private T target;

    View articleModeView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind fails fast instead of touching a fragment whose bindings are already gone.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.toolbar = null;
      target.articleModeBack = null;

      // Detaching the listener drops the reference the anonymous listener keeps to the target.
      articleModeView.setOnClickListener(null);
      target.articleMode = null;
      target.bottomToolbarLayout = null;
      target.bottomToolbarPanel = null;
      target.previews = null;
      target.indicator = null;
      target.expand = null;
      target.leftDrawer = null;
      target.tocList = null;
      target.pager = null;

      // Nulling the target marks this unbinder as used, which the guard at the top of unbind
      // checks.
      this.target = null;
    }
  }
}
