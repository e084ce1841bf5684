/*
 * Binds the recycler_view of a ProfileCategoriesDialogFragment and returns an unbinder that nulls
 * it again. bind gets its unbinder from the protected createUnbinder, and the final unbind hands
 * the field clearing to the protected unbind(T), so a subclass can add fields to both steps. A
 * second unbind throws IllegalStateException.
 */
package ru.fensazo.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class ProfileCategoriesDialogFragment$$ViewBinder<T extends ProfileCategoriesDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends ProfileCategoriesDialogFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled only after unbind(T) has cleared the fields, so it marks whether bindings
      // are still live.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.recyclerView = null;
    }
  }
}
