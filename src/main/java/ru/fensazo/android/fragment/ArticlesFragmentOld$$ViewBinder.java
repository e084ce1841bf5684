/*
 * Binds the fragment's category strip, toolbar and article list fields from its layout, and
 * returns an unbinder that clears them again. bind looks up each id, casts the view to the field's
 * type and stores it on the target. The returned InnerUnbinder keeps the same target until unbind
 * nulls the three fields and then drops the target.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

/**
 * The category strip, the toolbar and the article list are bound here. findRequiredView fails when
 * any of these ids is missing from the layout.
 */
public final class ArticlesFragmentOld$$ViewBinder<T extends ArticlesFragmentOld> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup, and it holds the target that unbind will later
    // clear.
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, R.id.categories_recycler_view, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) finder.castView(view, R.id.categories_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.articles_recycler_view, "field 'articleList'");
    target.articleList = (RecyclerView) finder.castView(view, R.id.articles_recycler_view, "field 'articleList'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ArticlesFragmentOld> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Because target is set to null at the end of the first call, a second unbind call throws
      // instead of clearing the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.recyclerView = null;
      target.toolbar = null;
      target.articleList = null;

      target = null;
    }
  }
}
