/*
 * Binds the promocode edit text of a PromocodeDialogFragment and returns an unbinder that nulls it
 * again. The unbinder is created through a protected method, and the final unbind clears fields
 * through the protected unbind(T), so subclasses can extend both steps. Calling unbind a second
 * time throws IllegalStateException.
 */
package ru.fensazo.android.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.CustomEditText;

public class PromocodeDialogFragment$$ViewBinder<T extends PromocodeDialogFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.promocode_edit_text, "field 'editText'");
    target.editText = (CustomEditText) finder.castView(view, R.id.promocode_edit_text, "field 'editText'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends PromocodeDialogFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled only after the fields are cleared, so it marks whether bindings are still
      // live.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.editText = null;
    }
  }
}
