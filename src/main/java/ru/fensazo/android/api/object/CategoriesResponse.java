/*
 * Keeps one process-wide category list, loaded lazily from shared preferences under the
 * "categories" key and replaced by save. save also derives displayedItems, the top-level
 * categories. getSortedItems marks those against the profile's selected ids and sorts them by
 * name. getCategoryById only reads the cached instance and never loads it, so it depends on
 * getInstance or save having run first.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fensazo.android.api.SharedPreferencesAPI;

public class CategoriesResponse extends FensazoResponse {
    List<CategoryObject> items;

    List<CategoryObject> displayedItems;

    private static CategoriesResponse instance;

    /**
     * Returns the cached instance, or loads it from storage on the first call. If the load yields
     * null, instance stays null and the next call tries again.
     */
    public static CategoriesResponse getInstance() {
        if (instance != null)
            return instance;

        instance = SharedPreferencesAPI.getObject("categories", CategoriesResponse.class);
        return instance;
    }

    /**
     * Fallback that getCategoryById returns so callers always receive an object: id 1, not
     * selected.
     */
    private static final CategoryObject dummyCategory = new CategoryObject();
    static {
        dummyCategory.id = 1;
        dummyCategory.selected = false;
    }
    /**
     * Returns the dummy category when instance is null or no id matches. A non-numeric id throws
     * NumberFormatException.
     */
    public static CategoryObject getCategoryById(String id) {
        int iid = Integer.parseInt(id);
        CategoryObject result = dummyCategory;
        if (instance != null) {
            for (CategoryObject category : instance.getItems()) {
                if (category.id == iid) {
                    result = category;
                    break;
                }
            }
        }

        return result;
    }

    public static void save(CategoriesResponse categoriesResponse) {
        if (categoriesResponse == null) {
            // With no response, stores a placeholder list of ids 1 through 11 with no names and
            // parentId 0, so all eleven become displayed items.
            categoriesResponse = new CategoriesResponse();
            ArrayList<CategoryObject> items = new ArrayList<>();
            for (int i = 1; i <= 11; i++) {
                CategoryObject category  = new CategoryObject();
                category.id = i;
                items.add(category);
            }
            categoriesResponse.items = items;
        }

        instance = categoriesResponse;
        // Must run before getDisplayedItems or getSortedItems read displayedItems.
        instance.filterParents();
        SharedPreferencesAPI.saveObject("categories", categoriesResponse);
    }

    public void filterParents() {
        displayedItems = new ArrayList<>();
        for (CategoryObject item : items) {
            // parentId 0 marks a top-level category.
            if (item.parentId == 0)
                displayedItems.add(item);
        }
    }

    public List<CategoryObject> getItems() {
        return items;
    }

    public List<CategoryObject> getDisplayedItems() {
        return displayedItems;
    }

    /**
     * Marks selected the displayed items among the profile's categories, clears the others, and
     * then sorts displayedItems in place by name.
     * Every name must be non-null, and the returned list is that same list.
     */
    public List<CategoryObject> getSortedItems() {
        List<Integer> selected = FensazoProfileObject.getInstance().categories;

        for (CategoryObject object : displayedItems) {
            // A null list of profile categories clears every selection.
            object.selected = selected != null && selected.contains(object.id);
        }

        Collections.sort(displayedItems);

        return displayedItems;
    }
}
