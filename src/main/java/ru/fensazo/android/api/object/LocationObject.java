/*
 * One city with its region and country. It is identified by cityId alone, so a set keeps one entry
 * per city when search pages are merged.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

/**
 * A city with its region and country: the body of database.city-get and the item of a city search.
 */
public class LocationObject extends FensazoResponse {
    @SerializedName("country_id")
    public Integer countryId;

    @SerializedName("city_id")
    public Integer cityId;

    public String city;
    public String region;
    public String country;

    public String getFirstLine() {
        return city;
    }

    public String getSecondLine() {
        // A missing region or country prints as the text "null".
        return region + ", " + country;
    }

    /**
     * Same city, same location: search pages are merged through a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LocationObject))
            return false;
        LocationObject other = (LocationObject) o;
        // Only cityId is compared, and two locations without a city id count as equal.
        return cityId == null ? other.cityId == null : cityId.equals(other.cityId);
    }

    @Override
    public int hashCode() {
        // The city id itself is the hash, or 0 without one.
        return cityId == null ? 0 : cityId;
    }
}
