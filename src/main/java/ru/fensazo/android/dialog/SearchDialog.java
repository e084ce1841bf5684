/*
 * Full-screen search dialog that sends the typed query to a request supplied by a subclass, lists
 * the returned items and reports the chosen item or the raw query to a listener. Each text change
 * restarts at page one. Scrolling near the end of the list asks for the next page, starting at an
 * offset equal to the number of items already held, until an empty page marks the end. The text,
 * scroll and response callbacks share loading, reachedEnd, page and items. Starting a new search
 * cancels the previous call, so one request is active at a time.
 */
package ru.fensazo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;
import butterknife.Optional;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;

public abstract class SearchDialog<Response, Item, VH extends SearchDialog<Response, Item, VH>.SuggestionViewHolder> extends BaseFullscreenDialog {

    @BindView(R.id.search_edit_text)
    EditText mSearchEditText;

    @BindView(R.id.progress)
    View progressBar;

    @BindView(R.id.search_recycler_view)
    RecyclerView recyclerView;

    /**
     * Most recent enqueued request; searchPage cancels it before sending another.
     */
    Call pendingCall;

    public static final String COUNTRY_ID = "kz";
    public static final int COUNT = 20;

    private String query;

    protected OnSuggestionChooseListener<Item> mOnSuggestionChooseListener;

    private boolean loading = false;
    private boolean reachedEnd = false; // True if API reported an empty page

    public String mHintText;


    private SuggestionsAdapter adapter;

    /**
     * One-based; page 1 replaces the list when its response arrives, and later pages append to it.
     */
    private int page = 1;

    /**
     * Results gathered across pages, kept free of duplicates by Item equality; the adapter reads
     * this list directly.
     */
    private ArrayList<Item> items = new ArrayList<>();

    protected final View.OnClickListener onSuggestionClickListener = view -> chooseSuggestion(view);

    protected final int minimumQueryLength = 2;

    Unbinder unbinder;

    @OnClick(R.id.clear_button)
    void clearQuery() {
        // Clearing goes through the text watcher, so queryChanged runs with an empty query; an
        // already empty field is left untouched.
        if (mSearchEditText.getText().length() != 0) {
            mSearchEditText.setText("");
        }
    }

    @OnEditorAction(R.id.search_edit_text)
    protected boolean onEditorAction(int actionId) {
        // A query of at least two characters, such as "ab", closes the dialog and is reported with
        // no suggestion; "a" returns false and the editor handles the action itself.
        if (query.length() >= minimumQueryLength) {
            if (actionId == 666 || EditorInfo.IME_ACTION_NEXT == actionId || EditorInfo.IME_ACTION_DONE == actionId) {
                hide();
                if (mOnSuggestionChooseListener != null) {
                    mOnSuggestionChooseListener.onChoose(null, query);
                }
                return true;
            }
        }
        return false;
    }

    @OnTextChanged(R.id.search_edit_text)
    void queryChanged(Editable editable) {
        query = editable.toString();
        // A new query blocks scroll paging until its first page arrives and clears the end marker.
        // A blank query sends no request, so loading stays true until a later response arrives.
        loading = true;
        reachedEnd = false;
        resetPaging();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final View view = View.inflate(getContext(), getLayoutRes(), null);

        unbinder= ButterKnife.bind(this, view);

        if (mHintText != null) {
            mSearchEditText.setHint(mHintText);
        }

        adapter = createAdapter();
        final LinearLayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // query is a field, so after the view is recreated it keeps its value and the "query"
        // argument is read only the first time.
        if (query == null) {
            final Bundle arguments = getArguments();
            if (arguments != null) {
                query = arguments.getString("query");
            }
            if (query == null) {
                query = "";
            }
            mSearchEditText.setText(query);
        }
        resetPaging(); // Perform auto-complete for prefilled query, if set

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d("","abb is loading "+ loading);
                Log.d("","abb last visible position  "+layoutManager.findLastVisibleItemPosition());
                Log.d("","abb item counts  "+ adapter.getItemCount());
                // The next page is requested when the last visible row is within three of the end;
                // with 20 items that happens at position 17. The loading and reachedEnd checks
                // stop repeat requests while one is running or after the end.
                if (!reachedEnd && !loading && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    page++;
                    searchPage();
                }
            }
        });

        return view;
    }

    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onDestroyView() {
        // Unbinding before super detaches the listeners and clears the bound fields; calling it
        // twice throws.
        unbinder.unbind();
        super.onDestroyView();
    }

    protected SuggestionsAdapter createAdapter() {
        return new SuggestionsAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against running before the view is bound or after it is unbound.
        if (getContext() != null && mSearchEditText != null) {
            mSearchEditText.requestFocus();
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void resetPaging() {
        page = 1;
        searchPage();
    }

    private void searchPage() {
        // A query of only spaces sends nothing and leaves the current list as it is.
        if(!query.trim().isEmpty()) {//protect from empty query search
            if (pendingCall != null && !pendingCall.isCanceled()) {
                pendingCall.cancel();
            }
            // Page 1 starts at 0, and later pages start at the count already held; with 20
            // distinct items the next request uses start 20.
            final int start = (page == 1) ? 0 : items.size();
            Call<Response> call = getCall(COUNTRY_ID, query, start);
            // A null call sends no request and changes neither loading nor the progress view.
            if (call != null) {
                pendingCall = call;
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                call.enqueue(new FragmentResponseCallback<Response>(this) {
                    @Override
                    public void onSuccess(final Response response) {
                        // Old results are cleared only when the first page arrives, so they stay
                        // visible until they are replaced.
                        if (page == 1) {
                            items.clear();
                        }
                        final Collection<Item> items = getItems(response);
                        // A null or empty page marks the end; for page 1 this leaves the list
                        // empty.
                        if (items == null || items.size() == 0) {
                            reachedEnd = true;
                        } else {
                            SearchDialog.this.items.addAll(items);
                            // Drop duplicates
                            Set<Item> set = new LinkedHashSet<>();
                            set.addAll(SearchDialog.this.items);
                            SearchDialog.this.items.clear();
                            SearchDialog.this.items.addAll(set);
                        }
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Clearing loading lets scrolling try again; page is incremented once
                        // more, but the offset comes from items.size(), so the request starts at
                        // the same place.
                        loading = false;
                        super.onError(errorCode, message);
                    }

                    @Override
                    public void releaseUi() {
                        // The progress view is nulled on unbind, so this can run after the view is
                        // gone.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract Call<Response> getCall(String countryCode, int start);

    /**
     * Implemented by subclasses; returning null skips the request.
     */
    protected abstract Call<Response> getCall(String countryCode, String query, int start);

    /**
     * null and empty results are both treated as the end of the list.
     */
    protected abstract Collection<Item> getItems(Response response);

    public void setOnSuggestionChooseListener(OnSuggestionChooseListener<Item> onSuggestionChooseListener) {
        mOnSuggestionChooseListener = onSuggestionChooseListener;
    }

    /**
     * The dialog is hidden first, then the item at the clicked row's layout position is reported
     * together with the current query.
     */
    private void chooseSuggestion(final View view) {
        hide();
        if (mOnSuggestionChooseListener != null) {
            final int position = recyclerView.getChildLayoutPosition(view);
            if (position < items.size()) {
                mOnSuggestionChooseListener.onChoose(items.get(position), query);
            }
        }
    }

    @Optional
    @OnClick(R.id.back_button)
    @Override
    public void hide() {
        super.hide();
    }

    protected abstract VH createSuggestionViewHolder(final ViewGroup parent);

    /**
     * Every row registers the dialog's shared click listener, so each row click goes through
     * chooseSuggestion.
     */
    public abstract class SuggestionViewHolder extends RecyclerView.ViewHolder {

        protected SuggestionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(onSuggestionClickListener);
        }

        protected abstract void bind(Item item);
    }

    /**
     * Reads the outer items list directly, which is why the response handler calls
     * notifyDataSetChanged after changing it.
     */
    public class SuggestionsAdapter extends RecyclerView.Adapter<VH> {

        protected SuggestionsAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSuggestionViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            if (position < items.size()) {
                holder.bind(items.get(position));
            }
        }
    }

    /**
     * suggestion is null when the typed query is submitted from the keyboard instead of a listed
     * row.
     */
    public interface OnSuggestionChooseListener<T> {
        void onChoose(@Nullable T suggestion, @NonNull String query);
    }
}
