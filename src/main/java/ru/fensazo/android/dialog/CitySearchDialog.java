/*
 * Adapts the generic search dialog to cities. It supplies the hint, the layout, the two API calls
 * for a page from start (one without a query and one with it), the item list of an answer and a
 * two-line row holder. SearchDialog decides when each call runs and how results are listed.
 */
package ru.fensazo.android.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;

import retrofit2.Call;

import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.CitiesSearchResponse;
import ru.fensazo.android.api.object.LocationObject;

/**
 * Looks up cities of the country as the user types. The chosen LocationObject goes to the
 * listener set with setOnSuggestionChooseListener.
 */
public class CitySearchDialog extends SearchDialog<CitiesSearchResponse, LocationObject, CitySearchDialog.CityViewHolder> {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach, the first point where a context is available and before the fragment
        // creates its view.
        mHintText = context.getString(R.string.dialog_city_search_hint);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_search;
    }

    /**
     * The cities of the country without a query.
     */
    @Override
    protected Call<CitiesSearchResponse> getCall(String countryCode, int start) {
        // Same endpoint with a null query, so an empty field still lists cities page by page.
        return FensazoApi.getApi().cities(countryCode, null, start, COUNT);
    }

    @Override
    protected Call<CitiesSearchResponse> getCall(String countryCode, String query, int start) {
        // start is the offset into the results, and COUNT is the page size for each request.
        return FensazoApi.getApi().cities(countryCode, query, start, COUNT);
    }

    @Override
    protected Collection<LocationObject> getItems(CitiesSearchResponse response) {
        // Returned as is, so a missing items list reaches SearchDialog as null.
        return response.items;
    }

    @Override
    protected CityViewHolder createSuggestionViewHolder(ViewGroup parent) {
        // A bare LinearLayout; the holder's twoLineRow call gives it its children and layout
        // params.
        return new CityViewHolder(new LinearLayout(parent.getContext()));
    }

    /**
     * One row: the city on the first line, the region and country under it.
     */
    final class CityViewHolder extends SearchDialog<CitiesSearchResponse, LocationObject, CityViewHolder>.SuggestionViewHolder {
        private final TextView firstLine;
        private final TextView secondLine;

        CityViewHolder(LinearLayout row) {
            super(row);
            // The row is built once per holder and reused, so bind only changes the text.
            TextView[] lines = twoLineRow(row);
            firstLine = lines[0];
            secondLine = lines[1];
        }

        @Override
        protected void bind(LocationObject location) {
            firstLine.setText(location.getFirstLine());
            secondLine.setText(location.getSecondLine());
        }
    }
}
