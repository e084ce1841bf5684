/*
 * Connects each view field of an IssueFragment to the view with the matching id in the layout,
 * through Butter Knife's Finder, and wires two click handlers: the category name calls
 * goToCategory and the read button calls onReadClick. bind looks up every view as required, so a
 * missing id or a view of the wrong type makes binding fail and names the field in the error. bind
 * returns an InnerUnbinder that holds the target and the two clickable views. Its unbind removes
 * those listeners and nulls every bound field, and it can run only once per bind.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.IssuesListLayout;

// Generated code from Butter Knife. Do not modify!
@SuppressWarnings("unchecked")
public final class IssueFragment$$ViewBinder<T extends IssueFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created first so the clickable views can be recorded on it as they are
    // bound.
    IssueFragment$$ViewBinder.InnerUnbinder unbinder = new IssueFragment$$ViewBinder.InnerUnbinder(target);
    View view;
    // Each field goes through findRequiredView and then castView; the quoted text is the name used
    // in the failure message for that field.
    target.progress = (CustomProgressBar) finder.castView(finder.findRequiredView(source, R.id.progress_view, "field 'progress'"), R.id.progress_view, "field 'progress'");
    target.toolbar = (Toolbar) finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.mainContentLayout = (ScrollView) finder.castView(finder.findRequiredView(source, R.id.main_content_layout, "field 'mainContentLayout'"), R.id.main_content_layout, "field 'mainContentLayout'");
    target.magazineName = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.magazine_name, "field 'magazineName'"), R.id.magazine_name, "field 'magazineName'");
    target.haveArticles = (ImageView) finder.castView(finder.findRequiredView(source, R.id.have_articles_icon, "field 'haveArticles'"), R.id.have_articles_icon, "field 'haveArticles'");
    target.dateNumText = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.date_and_number_text_view, "field 'dateNumText'"), R.id.date_and_number_text_view, "field 'dateNumText'");
    // The description names both the field and the click method, so a missing category view
    // reports both of them.
    view = finder.findRequiredView(source, R.id.category_name, "field 'categoryName' and method 'goToCategory'");
    target.categoryName = (CustomTextView) finder.castView(view, R.id.category_name, "field 'categoryName'");
    // The view is kept on the unbinder because unbind must still detach this listener after it has
    // nulled the target's categoryName field.
    unbinder.categoryView = view;
    // Butter Knife's DebouncingOnClickListener drops clicks that arrive too soon after the
    // previous one, so one tap cannot run goToCategory twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goToCategory();
      }
    });
    target.categoryIcon = (ImageView) finder.castView(finder.findRequiredView(source, R.id.cat_icon, "field 'categoryIcon'"), R.id.cat_icon, "field 'categoryIcon'");
    target.pager = (ViewPager) finder.castView(finder.findRequiredView(source, R.id.pager, "field 'pager'"), R.id.pager, "field 'pager'");
    target.circlesLayout = (LinearLayout) finder.castView(finder.findRequiredView(source, R.id.circles, "field 'circlesLayout'"), R.id.circles, "field 'circlesLayout'");
    target.descTextView = (CustomTextView) finder.castView(finder.findRequiredView(source, R.id.description_text_view, "field 'descTextView'"), R.id.description_text_view, "field 'descTextView'");
    target.otherLayout = (IssuesListLayout) finder.castView(finder.findRequiredView(source, R.id.other_issues_layout, "field 'otherLayout'"), R.id.other_issues_layout, "field 'otherLayout'");
    target.recommendedLayout = (IssuesListLayout) finder.castView(finder.findRequiredView(source, R.id.recommended_issues_layout, "field 'recommendedLayout'"), R.id.recommended_issues_layout, "field 'recommendedLayout'");
    target.swipeRefresh = (SwipeRefreshLayout) finder.castView(finder.findRequiredView(source, R.id.swipe_refresh, "field 'swipeRefresh'"), R.id.swipe_refresh, "field 'swipeRefresh'");
    // The read button is bound the same way as the category name: field, stored view and debounced
    // click handler.
    view = finder.findRequiredView(source, R.id.button_read, "field 'readButton' and method 'onReadClick'");
    target.readButton = (Button) finder.castView(view, R.id.button_read, "field 'readButton'");
    unbinder.readButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onReadClick();
      }
    });
    target.issueDownloadProgress = (ViewGroup) finder.castView(finder.findRequiredView(source, R.id.issue_download_progress, "field 'issueDownloadProgress'"), R.id.issue_download_progress, "field 'issueDownloadProgress'");
    return unbinder;
  }

  /**
   * Holds the bound fragment until unbind. categoryView and readButtonView keep the two views
   * whose click listeners must be cleared.
   */
  public static final class InnerUnbinder<T extends IssueFragment> implements Unbinder {
    private T target;

    View categoryView;

    View readButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target means unbind has already run, so a second call throws instead of silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.progress = null;
      target.toolbar = null;
      target.mainContentLayout = null;
      target.magazineName = null;
      target.haveArticles = null;
      target.dateNumText = null;
      // Clearing the listener drops the reference from the view back to the fragment's handler.
      categoryView.setOnClickListener(null);
      target.categoryName = null;
      target.categoryIcon = null;
      target.pager = null;
      target.circlesLayout = null;
      target.descTextView = null;
      target.otherLayout = null;
      target.recommendedLayout = null;
      target.swipeRefresh = null;
      readButtonView.setOnClickListener(null);
      target.readButton = null;
      target.issueDownloadProgress = null;

      // Nulling the target releases the fragment and makes any later unbind call hit the check
      // above.
      this.target = null;
    }
  }
}
