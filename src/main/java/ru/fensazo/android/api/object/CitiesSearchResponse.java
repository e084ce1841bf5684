/*
 * Body of a city search: the matching locations, plus the inherited error fields.
 */
package ru.fensazo.android.api.object;

import java.util.List;

public class CitiesSearchResponse extends FensazoResponse {
    public List<LocationObject> items;
}
