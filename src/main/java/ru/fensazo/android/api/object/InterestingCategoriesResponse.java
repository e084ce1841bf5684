/*
 * Holds the ids of categories the user marked as interesting, cached in a static instance and in
 * shared preferences under "interesting_categories". save also sets the selected flag on every
 * item of the cached category list to match those ids.
 */
package ru.fensazo.android.api.object;

import java.util.List;

import ru.fensazo.android.api.SharedPreferencesAPI;

public class InterestingCategoriesResponse extends FensazoResponse {
    List<Integer> response;

    private static InterestingCategoriesResponse instance;

    public static InterestingCategoriesResponse getInstance() {
        if (instance != null)
            return instance;

        instance = SharedPreferencesAPI.getObject("interesting_categories", InterestingCategoriesResponse.class);
        return instance;
    }

    public static void save(InterestingCategoriesResponse catListResponse) {
        // CategoriesResponse.getInstance must return a non-null instance whose items are non-null,
        // or this line throws.
        List<CategoryObject> items = CategoriesResponse.getInstance().getItems();

        // Nothing is stored when the response has no id list or no categories are known, so the
        // previous instance stays in place.
        if (catListResponse.response == null || items.isEmpty())
            return;

        instance = catListResponse;
        for (CategoryObject object : items) {
            if (catListResponse.response.contains(object.id)) {
                object.selected = true;
            }
            else {
                object.selected = false;
            }

        }
        SharedPreferencesAPI.saveObject("interesting_categories", catListResponse);
    }

    public List<Integer> getItems() {
        return response;
    }
}
