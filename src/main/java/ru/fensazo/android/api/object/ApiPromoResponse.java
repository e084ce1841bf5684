/*
 * Wraps the promo items of a response and offers views over them: filters by type or by place tag,
 * a split of the first twenty items into two halves, and a random pick of a preferred type with a
 * fallback to the other type. Every method builds a new list and leaves items unchanged. Only the
 * two random pickers check items for null; the filters and getHalf read it directly.
 */
package ru.fensazo.android.api.object;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Random;

public class ApiPromoResponse extends FensazoResponse {
    public ArrayList<ApiPromoObject> items;

    public ArrayList<ApiPromoObject> getPromosForType(String type) {
        ArrayList<ApiPromoObject> list = new ArrayList<>();
        for (ApiPromoObject item : items) {
            // Matching calls item.type.equals, so each item needs a non-null type.
            if (item.type.equals(type))
                list.add(item);
        }

        return list;
    }

    public ArrayList<ApiPromoObject> getPromosForPlace(String place) {
        ArrayList<ApiPromoObject> list = new ArrayList<>();
        for (ApiPromoObject item : items) {
            // Each item needs a non-null placeTags list.
            if (item.placeTags.contains(place))
                list.add(item);
        }

        return list;
    }

    public ArrayList<ApiPromoObject> getHalf(boolean upper) {
        ArrayList<ApiPromoObject> list = new ArrayList<>();
        // half is capped at 10. With 7 items, half is 3, so upper returns indices 0–2 and lower
        // returns 3–6. With 30 items, upper returns 0–9 and lower returns 10–19, so items past
        // index 19 never appear.
        int half = Math.min(items.size() / 2, 10);
        if (upper) {
            for (int i = 0; i < half; i++)
                list.add(items.get(i));
        }
        else {
            for (int i = half, end = Math.min(items.size(), 20); i < end; i++)
                list.add(items.get(i));
        }

        return list;
    }

    @Nullable
    public ApiPromoObject getRandomIssuePromo() {
        // Returns null when items is null or empty, and also when neither promo type is present.
        ApiPromoObject promo = null;
        if (items != null && items.size() != 0) {
            // Prefers "issue" promos and falls back to "article" ones.
            ArrayList<ApiPromoObject> promos = getPromosForType("issue");
            if (promos.isEmpty())
                promos = getPromosForType("article");
            if (promos.isEmpty())
                return null;

            // nextInt(size) gives an index from 0 to size − 1, using a new Random on each call.
            promo = promos.get(new Random().nextInt(promos.size()));
        }

        return promo;
    }

    public ApiPromoObject getRandomArticlePromo() {
        ApiPromoObject promo = null;
        if (items != null && items.size() != 0) {
            // Mirrors getRandomIssuePromo with the preference reversed: "article" first, then
            // "issue".
            ArrayList<ApiPromoObject> promos = getPromosForType("article");
            if (promos.isEmpty())
                promos = getPromosForType("issue");
            if (promos.isEmpty())
                return null;

            promo = promos.get(new Random().nextInt(promos.size()));
        }

        return promo;
    }
}
