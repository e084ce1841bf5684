/*
 * Binds the views of an IssuesFragment layout to the fragment's fields and connects seven
 * clickable views to its handler methods. bind finds each required view by id, casts it to the
 * field's type and stores it on the target. Views that get a click listener are also kept in an
 * InnerUnbinder. That unbinder is returned and is called once when the views go away: it removes
 * the listeners through its own view references and nulls every bound field on the target.
 */
package ru.fensazo.android.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;

/**
 * Holds no state of its own; everything one binding needs later lives in the InnerUnbinder that
 * bind returns.
 */
public final class IssuesFragment$$ViewBinder<T extends IssuesFragment> implements ViewBinder<T> {

  /**
   * source is what each id is looked up in. Butter Knife's Finder throws when a required id is
   * absent, and the quoted text names the field or method in that error. Lookups run in the order
   * written, so a missing view stops binding with the earlier fields already set.
   */
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);

    View view = finder.findRequiredView(source, R.id.issues_lists, "field 'issuesList'");
    target.issuesList = finder.castView(view, R.id.issues_lists, "field 'issuesList'");
    view = finder.findRequiredView(source, R.id.categories_recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.categories_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // dialogLayout is a plain View, so no cast is needed. This overlay and cancel_button both call
    // onCancelClick, so tapping the overlay closes it the same way the cancel button does.
    view = finder.findRequiredView(source, R.id.dialog_layout, "field 'dialogLayout' and method 'onCancelClick'");
    target.dialogLayout = view;
    unbinder.dialogLayoutView = view;
    // Butter Knife's DebouncingOnClickListener ignores further clicks that arrive right after one
    // is handled, so a double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.download_button, "field 'downloadButton' and method 'onDownloadClick'");
    target.downloadButton = finder.castView(view, R.id.download_button, "field 'downloadButton'");
    unbinder.downloadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownloadClick();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_download_button, "field 'cancelDownloadButton' and method 'onCancelDownloadClick'");
    target.cancelDownloadButton = finder.castView(view, R.id.cancel_download_button, "field 'cancelDownloadButton'");
    unbinder.cancelDownloadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelDownloadClick();
      }
    });
    view = finder.findRequiredView(source, R.id.remove_button, "field 'removeButton' and method 'onRemoveStoredClick'");
    target.removeButton = finder.castView(view, R.id.remove_button, "field 'removeButton'");
    unbinder.removeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveStoredClick();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onCancelClick'");
    target.cancelButton = finder.castView(view, R.id.cancel_button, "field 'cancelButton'");
    unbinder.cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.unfavourite_button, "field 'unfavButton' and method 'onUnfavClick'");
    target.unfavButton = finder.castView(view, R.id.unfavourite_button, "field 'unfavButton'");
    unbinder.unfavButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnfavClick();
      }
    });
    view = finder.findRequiredView(source, R.id.favourite_button, "field 'favButton' and method 'onFavClick'");
    target.favButton = finder.castView(view, R.id.favourite_button, "field 'favButton'");
    unbinder.favButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavClick();
      }
    });
    // The price views get fields only and no listener, so the unbinder keeps no reference to them.
    view = finder.findRequiredView(source, R.id.price_layout, "field 'priceLayout'");
    target.priceLayout = finder.castView(view, R.id.price_layout, "field 'priceLayout'");
    view = finder.findRequiredView(source, R.id.price, "field 'price'");
    target.price = finder.castView(view, R.id.price, "field 'price'");
    return unbinder;
  }

  /**
   * Keeps the target and the seven views that carry listeners. unbind nulls the target's fields
   * but still needs each view to remove its listener, so the views are stored here as well.
   */
  public static final class InnerUnbinder<T extends IssuesFragment> implements Unbinder {
    private T target;

		View dialogLayoutView;

		View downloadButtonView;

		View cancelDownloadButtonView;

		View removeButtonView;

		View cancelButtonView;

		View unfavButtonView;

		View favButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target also serves as the bound flag: it is nulled at the end, so a second unbind call
      // throws instead of working on null fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.issuesList = null;
      target.recyclerView = null;
      target.toolbar = null;
      // Each listener is removed before its field is cleared, so a dropped view no longer holds a
      // click listener that points back to the fragment.
      dialogLayoutView.setOnClickListener(null);
      target.dialogLayout = null;
      downloadButtonView.setOnClickListener(null);
      target.downloadButton = null;
      cancelDownloadButtonView.setOnClickListener(null);
      target.cancelDownloadButton = null;
      removeButtonView.setOnClickListener(null);
      target.removeButton = null;
      cancelButtonView.setOnClickListener(null);
      target.cancelButton = null;
      unfavButtonView.setOnClickListener(null);
      target.unfavButton = null;
      favButtonView.setOnClickListener(null);
      target.favButton = null;
      target.priceLayout = null;
      target.price = null;

      target = null;
    }
  }
}
