/*
 * Wires a SearchDialog's layout into its fields and callbacks. bind looks up the search field,
 * progress view, list and clear button as required views and the back button as optional, and
 * stores them on the target. It attaches listeners that forward editor actions, text changes and
 * clicks to the dialog's own methods. It returns an InnerUnbinder that records each view it gave a
 * listener, so unbind can detach those listeners and null the target's fields. unbind works once;
 * a second call throws.
 */
package ru.fensazo.android.dialog;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;

public class SearchDialog$$ViewBinder<T extends SearchDialog> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names every field and method that depends on this view, for the error
    // raised when the view is absent.
    view = finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText', method 'onEditorAction', and method 'queryChanged'");
    target.mSearchEditText = finder.castView(view, R.id.search_edit_text, "field 'mSearchEditText'");
    unbinder.searchEditView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return target.onEditorAction(actionId);
      }
    });
    // The watcher instance is kept on the unbinder because removeTextChangedListener needs the
    // same object later.
    unbinder.searchEditViewTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only onTextChanged forwards, and castParam turns the CharSequence into the Editable that
        // queryChanged takes.
        target.queryChanged(finder.<Editable>castParam(s, "onTextChanged", 0, "queryChanged", 0));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(unbinder.searchEditViewTextWatcher);
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.search_recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.search_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.clear_button, "method 'clearQuery'");
    unbinder.clearButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession before calling
    // doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clearQuery();
      }
    });
    // The back button may be missing from a subclass layout; backButtonView then stays null, which
    // unbind checks.
    view = finder.findOptionalView(source, R.id.back_button, null);
    if (view != null) {
      unbinder.backButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.hide();
        }
      });
    }
    return unbinder;
  }

  /**
   * Overridable so a subclass binder can return its own unbinder subtype.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  public static class InnerUnbinder<T extends SearchDialog> implements Unbinder {
    private T target;

    View searchEditView;
    TextWatcher searchEditViewTextWatcher;
    View clearButtonView;
    View backButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target doubles as the already-unbound marker.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * searchEditView and clearButtonView come from required lookups and are always set; only
     * backButtonView may be null.
     */
    protected void unbind(T target) {
      ((TextView) searchEditView).setOnEditorActionListener(null);
      ((TextView) searchEditView).removeTextChangedListener(searchEditViewTextWatcher);
      target.mSearchEditText = null;
      target.progressBar = null;
      target.recyclerView = null;
      clearButtonView.setOnClickListener(null);
      if (backButtonView != null) backButtonView.setOnClickListener(null);
    }
  }
}
