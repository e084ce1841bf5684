/*
 * Binds the eight view fields of an ArticleFragment to views found in a source by id, and returns
 * an unbinder that later clears them. Each lookup is required, so a missing id fails with a
 * message naming the field. The unbinder holds the fragment until unbind nulls every field and
 * drops its own reference, so a second unbind throws.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;

public final class ArticleFragment$$ViewBinder<T extends ArticleFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup and holds the same target, so it clears exactly
    // the fields assigned below.
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    // findRequiredView fails when the id is absent, castView then checks the view against the
    // field type, and the quoted field name appears in either error.
    target.progress = (CustomProgressBar) finder.castView(finder.findRequiredView(source, R.id.progress, "field 'progress'"), R.id.progress, "field 'progress'");
    target.webView = (WebView) finder.castView(finder.findRequiredView(source, R.id.webView, "field 'webView'"), R.id.webView, "field 'webView'");
    target.recommendedArticles = (ArticlesPagerLayout) finder.castView(finder.findRequiredView(source, R.id.recommended_articles, "field 'recommendedArticles'"), R.id.recommended_articles, "field 'recommendedArticles'");
    target.toolbar = (Toolbar) finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.dateTextView = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.date_and_number_text_view, "field 'dateTextView'"), R.id.date_and_number_text_view, "field 'dateTextView'");
    target.titleTextView = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.title_text_view, "field 'titleTextView'"), R.id.title_text_view, "field 'titleTextView'");
    target.categoryName = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.category_name, "field 'categoryName'"), R.id.category_name, "field 'categoryName'");
    // scrollView is declared as a plain View, so no type check is needed.
    target.scrollView = (View) finder.findRequiredView(source, R.id.scroll_view, "field 'scrollView'");
    return unbinder;
  }

  public static final class InnerUnbinder<T extends ArticleFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is null only after an earlier unbind, so unbinding twice is reported rather than
      // ignored.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.progress = null;
      target.webView = null;
      target.recommendedArticles = null;
      target.toolbar = null;
      target.dateTextView = null;
      target.titleTextView = null;
      target.categoryName = null;
      target.scrollView = null;

      // Dropping the reference lets the fragment be collected and marks this unbinder as used.
      this.target = null;
    }
  }
}
