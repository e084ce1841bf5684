/*
 * Runs the issue and article search on top of SearchDialog. Each text change dismisses the old
 * completions popup and lets the base class ask getCall for pages. The first page of a query
 * records it for analytics and requests completions, and the answer fills a ListPopupWindow only
 * if the field still holds that text. A picked completion is set under applyingCompletion, so it
 * asks for no completions; a picked result opens it and reports the search. searchedQuery,
 * countPending and chosen decide in onDestroy whether the search is reported as dropped.
 */
package ru.fensazo.android.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.Html;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import retrofit2.Call;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.BaseMainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SearchResponse;

/**
 * The search over issues and articles, opened from the toolbar search item. While the user types,
 * a popup under the field offers completions of the text (search.autocomplete) and the list shows
 * the found issues and articles (search), a page at a time. A tapped completion becomes the query;
 * a tapped result opens the issue or the article.
 */
public class FensazoSearchDialog extends SearchDialog<SearchResponse, SearchResponse.Item, FensazoSearchDialog.ResultViewHolder> {

    /**
     * Sent as the match tags, so the server wraps matches in bold and Html.fromHtml in the row
     * renders them.
     */
    private static final String PRE_TAG = "<b>";
    private static final String POST_TAG = "</b>";

    /**
     * The search is reported when the user leaves the dialog: the query whose first page was asked
     * last, with the total the first answer after it gave.
     */
    private String searchedQuery;
    /**
     * Total hits of searchedQuery, taken from the first answer after that query was set.
     */
    private int foundCount;
    /**
     * True from asking for a first page until an answer arrives; reportFound reports nothing in
     * the meantime.
     */
    private boolean countPending = false;
    /**
     * Set once a result is opened, so onDestroy does not also report the results as dropped.
     */
    private boolean chosen = false;

    /**
     * Created when completions are first shown, then reused; dropped in onDestroyView.
     */
    private ListPopupWindow completionsPopup;
    /**
     * True while a picked completion is put into the field: that query asks for no completions.
     */
    private boolean applyingCompletion = false;

    public FensazoSearchDialog() {
        // A chosen row opens the item; the query argument is not used.
        mOnSuggestionChooseListener = (suggestion, query) -> open(suggestion);
    }

    /**
     * Opens the search for the toolbar item R.id.search; other items are left to the caller.
     */
    public static boolean onOptionsItemSelected(Fragment fragment, MenuItem item) {
        if (item.getItemId() != R.id.search) {
            return false;
        }
        // A new dialog on each press, shown on the fragment's activity.
        new FensazoSearchDialog().show(fragment.getActivity());
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_search;
    }

    /**
     * The results are listed while typing, so the keyboard action only hides the keyboard to
     * uncover them.
     */
    @Override
    protected boolean onEditorAction(int actionId) {
        // Any other action returns false and is left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * A search needs a query.
     */
    @Override
    protected Call<SearchResponse> getCall(String countryCode, int start) {
        // Returns no call, so nothing is requested without a query.
        return null;
    }

    /**
     * The completions shown are those of the previous text.
     */
    @Override
    void queryChanged(Editable editable) {
        // Dismissed before the base class handles the change, so the popup never lists completions
        // of older text.
        if (completionsPopup != null) {
            completionsPopup.dismiss();
        }
        super.queryChanged(editable);
    }

    /**
     * A query under minimumQueryLength characters is not sent. The first page of a typed query
     * also asks for the completions of the text; a completion the user has just picked asks for
     * none.
     */
    @Override
    protected Call<SearchResponse> getCall(String countryCode, String query, int start) {
        // Trimmed before measuring, so a query of spaces alone is never sent; if
        // minimumQueryLength were 3, " ab " would be dropped.
        if (query.trim().length() < minimumQueryLength) {
            return null;
        }
        // Only the first page starts a new query; later pages keep searchedQuery and its count.
        if (start == 0) {
            searchedQuery = query;
            countPending = true;
            if (!applyingCompletion) {
                loadCompletions(query);
            }
        }
        return FensazoApi.getApi().search(query, "1", start, COUNT, PRE_TAG, POST_TAG);
    }

    @Override
    protected Collection<SearchResponse.Item> getItems(SearchResponse response) {
        // Only the first answer after a new query sets the total; answers for later pages leave it
        // as it is.
        if (countPending) {
            foundCount = response.count;
            countPending = false;
        }
        return response.items;
    }

    /**
     * Reports the search, if an answer to it came; returns whether it did.
     */
    private boolean reportFound() {
        // With no search yet, or with its first answer still pending, there is nothing to report.
        if (searchedQuery == null || countPending) {
            return false;
        }
        FensazoApp.getAnalyticsStrategy().found(searchedQuery, foundCount);
        return true;
    }

    private void loadCompletions(final String query) {
        // Bound to this fragment through FragmentResponseCallback; a failure is ignored and no
        // popup is shown.
        FensazoApi.getApi().searchAutocomplete(query, COUNT, FensazoTokenObject.getCurToken()).enqueue(new FragmentResponseCallback<Set<String>>(this) {
            @Override
            public void onSuccess(Set<String> completions) {
                // query is the text this request was made for, and showCompletions compares it
                // with the field.
                showCompletions(query, completions);
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Completions of a query the user has already changed are dropped.
     */
    final void showCompletions(String query, Set<String> completions) {
        // The request is asynchronous, so if the user has typed since, the answer is stale; an
        // empty set shows nothing.
        if (completions.isEmpty() || !query.equals(mSearchEditText.getText().toString())) {
            return;
        }
        if (completionsPopup == null) {
            completionsPopup = new ListPopupWindow(getContext());
            completionsPopup.setAnchorView(mSearchEditText);
            // Lets the popup work alongside the open keyboard, so typing can go on under it.
            completionsPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
            completionsPopup.setOnItemClickListener((parent, view, position, id) -> applyCompletion((String) parent.getItemAtPosition(position)));
        }
        // A new adapter for each answer; the set is copied into a list in its iteration order.
        completionsPopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(completions)));
        completionsPopup.show();
    }

    /**
     * The completion replaces the text, which starts its search.
     */
    final void applyCompletion(String completion) {
        // setText notifies the text watcher during the call, and the flag is true only for that
        // moment.
        applyingCompletion = true;
        mSearchEditText.setText(completion);
        applyingCompletion = false;
        // Puts the cursor after the last character, e.g. at 6 for a six-letter completion.
        mSearchEditText.setSelection(completion.length());
    }

    /**
     * The popup belongs to the dialog's window, which goes with the view.
     */
    @Override
    public void onDestroyView() {
        // Dismissed and dropped along with the view, so a later view builds a new popup anchored
        // to its own field.
        if (completionsPopup != null) {
            completionsPopup.dismiss();
            completionsPopup = null;
        }
        super.onDestroyView();
    }

    /**
     * Runs after the dialog was hidden: the issue or the article opens on the activity below.
     */
    final void open(SearchResponse.Item item) {
        // Set before reporting, so onDestroy will not also count this search as dropped.
        chosen = true;
        // Logs the query and its total, if its first answer came, before the item's own event.
        reportFound();
        // The host activity must be a BaseActivity for this cast.
        final BaseActivity activity = (BaseActivity) getActivity();
        // A type other than "issue" or "article" opens nothing.
        switch (item.type) {
            case "issue":
                FensazoApp.getAnalyticsStrategy().foundIssue(item.id);
                BaseMainActivity.showIssue(item.id, activity);
                break;
            case "article":
                FensazoApp.getAnalyticsStrategy().foundArticle(item.id);
                BaseMainActivity.showArticle(item.id, item.issueId, activity);
                break;
        }
    }

    /**
     * Leaving shown results without opening one is reported, unless the dialog is only recreated
     * for a configuration change.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // reportFound comes last in the condition, so the search is only reported when the user
        // left without choosing and the activity is not being recreated.
        if (!chosen && !getActivity().isChangingConfigurations() && reportFound()) {
            FensazoApp.getAnalyticsStrategy().searchResultsDropped();
        }
    }

    @Override
    protected ResultViewHolder createSuggestionViewHolder(ViewGroup parent) {
        return new ResultViewHolder(new LinearLayout(parent.getContext()));
    }

    /**
     * One row: the title, and under it the found text with the matches in bold.
     */
    final class ResultViewHolder extends SearchDialog<SearchResponse, SearchResponse.Item, ResultViewHolder>.SuggestionViewHolder {
        private final TextView title;
        private final TextView text;

        ResultViewHolder(LinearLayout row) {
            super(row);
            TextView[] lines = twoLineRow(row);
            title = lines[0];
            text = lines[1];
            // The found text is capped at three lines so that long snippets keep the rows short.
            text.setMaxLines(3);
        }

        @Override
        protected void bind(SearchResponse.Item item) {
            title.setText(item.title);
            // Parsed as HTML, so the bold tags around the matches are rendered rather than shown
            // as text.
            text.setText(Html.fromHtml(item.text));
        }
    }
}
