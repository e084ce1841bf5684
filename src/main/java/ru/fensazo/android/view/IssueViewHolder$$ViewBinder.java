/*
 * Wires an IssueViewHolder to its layout with ButterKnife: bind finds each required child view in
 * the source, casts it to its field's type, stores it on the target and routes the cover view's
 * click and long click to the holder's click and longClick. The returned InnerUnbinder keeps the
 * target and the cover view so that unbind can detach both handlers and null every bound field.
 * Unbinding may happen only once per bind.
 */
package ru.fensazo.android.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class IssueViewHolder$$ViewBinder<T extends IssueViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with an error quoting this description if the id is absent from the
    // layout, so a missing view shows up at bind time rather than as a later null.
    view = finder.findRequiredView(source, R.id.issue_cover_view, "field 'issueCoverView', method 'click', and method 'longClick'");
    target.issueCoverView = finder.castView(view, R.id.issue_cover_view, "field 'issueCoverView'");
    // Kept on the unbinder because unbind must remove the two listeners from this exact view.
    unbinder.view = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so a fast
    // double tap reaches click once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.click();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        // The result of longClick tells the view whether the long press was consumed; false lets
        // ordinary click handling go on.
        return target.longClick();
      }
    });
    target.favorite = finder.castView(finder.<View>findRequiredView(source, R.id.favourite_check_box, "field 'favorite'"), R.id.favourite_check_box, "field 'favorite'");
    target.magazineName = finder.castView(finder.<View>findRequiredView(source, R.id.magazin_name_text_view, "field 'magazineName'"), R.id.magazin_name_text_view, "field 'magazineName'");
    target.dateText = finder.castView(finder.<View>findRequiredView(source, R.id.date_and_number_text_view, "field 'dateText'"), R.id.date_and_number_text_view, "field 'dateText'");
    target.articles = finder.castView(finder.<View>findRequiredView(source, R.id.have_articles_icon, "field 'articles'"), R.id.have_articles_icon, "field 'articles'");
    target.readLaterLayout = finder.findRequiredView(source, R.id.read_later_layout, "field 'readLaterLayout'");
    target.comingSoonLayout = finder.findRequiredView(source, R.id.coming_soon_layout, "field 'comingSoonLayout'");
    target.dimLayout = finder.findRequiredView(source, R.id.dim_picture_layout, "field 'dimLayout'");
    target.freeImageView = finder.findRequiredView(source, R.id.free_image_view, "field 'freeImageView'");
    target.progressBar = finder.castView(finder.<View>findRequiredView(source, R.id.issue_download_progress, "field 'progressBar'"), R.id.issue_download_progress, "field 'progressBar'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  public static class InnerUnbinder<T extends IssueViewHolder> implements Unbinder {
    private T target;

    View view;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call finds target already null and throws, so unbinding twice is an error rather
      // than a silent no-op.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      view.setOnClickListener(null);
      view.setOnLongClickListener(null);
      target.issueCoverView = null;
      target.favorite = null;
      target.magazineName = null;
      target.dateText = null;
      target.articles = null;
      target.readLaterLayout = null;
      target.comingSoonLayout = null;
      target.dimLayout = null;
      target.freeImageView = null;
      target.progressBar = null;
    }
  }
}
