/*
 * Wires a ReaderArticleFragment to the views of its inflated layout and returns an unbinder that
 * undoes the wiring. bind looks up three required views and three optional text views through the
 * Finder and casts each one to its field type. Only magazine_name gets a click listener, and its
 * click calls the fragment's back(). InnerUnbinder keeps the target fragment and that one view, so
 * that unbind can null every field and detach the listener exactly once.
 */
package ru.fensazo.android.fragment.reader;

import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ru.fensazo.android.R;
import ru.fensazo.android.view.WebScrollView;

public final class ReaderArticleFragment$$ViewBinder<T extends ReaderArticleFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T t, Object obj) {
        InnerUnbinder<T> innerUnbinder = new InnerUnbinder<T>(t);
        // The webView, webScrollView and scroll_view lookups are required, so the layout must
        // contain all three.
        t.wv = (WebView) finder.castView((View) finder.findRequiredView(obj, R.id.webView, "field 'wv'"), R.id.webView, "field 'wv'");
        t.wsv = (WebScrollView) finder.castView((View) finder.findRequiredView(obj, R.id.webScrollView, "field 'wsv'"), R.id.webScrollView, "field 'wsv'");
        t.scrollView = (ScrollView) finder.castView((View) finder.findRequiredView(obj, R.id.scroll_view, "field 'scrollView'"), R.id.scroll_view, "field 'scrollView'");
        // Optional lookups pass null as the description, and the field stays null when a layout
        // variant lacks the view. The fragment checks for null before using these fields.
        t.dateAndNumberTextView = (TextView) finder.castView((View) finder.findOptionalView(obj, R.id.date_and_number_text_view, null), R.id.date_and_number_text_view, "field 'dateAndNumberTextView'");
        t.categoryName = (TextView) finder.castView((View) finder.findOptionalView(obj, R.id.category_name, null), R.id.category_name, "field 'categoryName'");
        // The view reference is kept apart from the cast field so that the unbinder can later
        // remove the listener from this exact view.
        View view = (View) finder.findOptionalView(obj, R.id.magazine_name, null);
        t.magazineName = (TextView) finder.castView(view, R.id.magazine_name, "field 'magazineName'");
        if (view != null) {
            innerUnbinder.magazineNameView = view;
            // The debouncing listener routes the tap to back(), which performs two forced back
            // presses on the activity.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    t.back();
                }
            });
        }
        return innerUnbinder;
    }

    /**
     * Holds the state unbind needs: the fragment whose fields get cleared and the one view that
     * received a listener.
     */
    public static final class InnerUnbinder<T extends ReaderArticleFragment> implements Unbinder {
        View magazineNameView;
        private T target;

        protected InnerUnbinder(T t) {
            this.target = t;
        }

        @Override
        public final void unbind() {
            // The target is set to null at the end of unbind, so a second call fails here instead
            // of clearing fields twice.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            this.target.wv = null;
            this.target.wsv = null;
            this.target.scrollView = null;
            this.target.dateAndNumberTextView = null;
            this.target.categoryName = null;
            // magazineNameView is set only when the optional view existed, so the listener is
            // removed only if one was registered.
            if (this.magazineNameView != null) {
                this.magazineNameView.setOnClickListener(null);
            }
            this.target.magazineName = null;
            this.target = null;
        }
    }
}
