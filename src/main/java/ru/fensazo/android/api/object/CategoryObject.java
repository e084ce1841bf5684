/*
 * Category record used both as a Gson-mapped API object and as an ORMLite row in the category
 * table. refreshAll downloads the list, wipes the table, and writes each category to the table and
 * to a static in-memory cache keyed by id. It then hands the response to CategoriesResponse.save.
 * initFromCache refills the cache from the database. findById and findParents return null or an
 * empty list until one of these two has filled the cache. The class also resolves drawable icons
 * by naming convention and orders categories by name.
 */
package ru.fensazo.android.api.object;

import android.support.v4.util.LongSparseArray;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.db.ActiveRecord;
import ru.fensazo.android.fragment.BaseFragment;

@DatabaseTable(tableName = "category")
public class CategoryObject extends ActiveRecord implements Comparable<CategoryObject>{

    /**
     * Static id-to-category map shared by all lookups; it is null until refreshAll succeeds or
     * initFromCache finds rows.
     */
    protected static LongSparseArray<CategoryObject> cacheCategories;

    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public String name;
    @SerializedName("parent_id")
    @DatabaseField
    public int parentId;
    @DatabaseField
    public String tag;
    @DatabaseField
    public boolean selected;

    /**
     * tag defaults to an empty string so getResourceByTag can build a name without a null check.
     */
    public CategoryObject() {
        this.tag = "";
    }

    public CategoryObject(int id, String name) {
        this.id = id;
        this.tag = "";
        this.name = name;
    }

    public CategoryObject(int id, String name, String tag) {
        this.id = id;
        this.tag = tag == null ? "" : tag;
        this.name = name;
    }

    /**
     * Subcategories use their parent's icon: id 14 with parentId 3 gives "category_3", or
     * "category_3_white" when constant is true. getIdentifier returns 0 when no such drawable
     * exists.
     */
    public int getResourceId(boolean constant) {
        int id = this.id;
        if (parentId != 0)
            id = parentId;
        String res = "category_" + id;
        if (constant)
            res += "_white";
        return FensazoApp.getAppContext().getResources()
                .getIdentifier(res, "drawable", FensazoApp.getAppContext().getPackageName());
    }

    public int getResourceByTag(boolean constant) {
        // Hyphens are not allowed in resource names, so the tag "home-decor" becomes
        // "category_home_decor".
        String res = "category_" + tag.replace('-', '_');
        if (constant)
            res += "_white";
        return FensazoApp.getAppContext().getResources()
                .getIdentifier(res, "drawable", FensazoApp.getAppContext().getPackageName());
    }

    /**
     * Lowercases the input and capitalizes the first letter only when the input is longer than two
     * characters: "MUSIC" becomes "Music" and "TV" becomes "tv".
     */
    private static String capFirstLetter(String input) {
        String capped = input.toLowerCase();
        if (input.length() > 2) {
            char[] array = capped.toCharArray();
            array[0] = Character.toUpperCase(array[0]);
            capped = new String(array);
        }
        return capped;
    }

    @Override
    public int compareTo(CategoryObject another) {
        // Orders categories by name for Collections.sort in CategoriesResponse; a null name throws
        // NullPointerException.
        return this.name.compareTo(another.name);
    }

    @Override
    public int hashCode() {
        // Hash and equality both depend only on id, so two categories with the same id count as
        // one in sets and maps, whatever their names.
        return this.id;
    }

    @Override
    public boolean equals(Object obj) {
        return ((CategoryObject) obj).id == id;
    }

    public static Dao<CategoryObject, Integer> getDao() throws SQLException {
        return getDb().getCategoryDao();
    }

    public static void refreshAll(final BaseFragment fragment, final DownloadManager.Callback<Void> callback) {
        // Uses the first two letters of the default locale's language code, for example "ru", as
        // the request language.
        refreshAll(fragment, callback, Locale.getDefault().getLanguage().substring(0, 2).toLowerCase());
    }

    public static void refreshAll(final BaseFragment fragment, final DownloadManager.Callback<Void> callback, String lang) {
        fragment.enqueue(FensazoApi.getApi().categoriesList(lang), new FragmentResponseCallback<CategoriesResponse>(fragment) {
            @Override
            public void onSuccess(CategoriesResponse response) {
                try {
                    // Deletes every row first so categories missing from the new response don't
                    // linger. On failure the callback gets the error, and the cache and saved
                    // response stay unchanged.
                    getDao().deleteBuilder().delete();
                } catch (SQLException e) {
                    callback.onError(e);
                    e.printStackTrace();
                    return;
                }

                // The cache is replaced before rows are written. If a write fails mid-loop, the
                // cache holds only the categories processed so far and save is skipped.
                cacheCategories = new LongSparseArray<>();
                for (CategoryObject category : response.items) {
                    cacheCategories.put(category.id, category);
                    try {
                        getDao().createOrUpdate(category);
                    } catch (SQLException e) {
                        callback.onError(e);
                        e.printStackTrace();
                        return;
                    }
                }

                // The response becomes the CategoriesResponse instance, and success is reported,
                // only after every row is written.
                CategoriesResponse.save(response);
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String message) {
                // API errors become a plain Exception carrying only the message; the code is not
                // passed on.
                callback.onError(new Exception(message));
            }
        });
    }

    public static CategoryObject findById(String id) {
        // Integer.valueOf unboxes into the int overload; a non-numeric id throws
        // NumberFormatException.
        return findById(Integer.valueOf(id));
    }

    public static CategoryObject findById(int id) {
        // Ids of 0 or below, or an unfilled cache, give null; an unknown id also gives null from
        // LongSparseArray.get.
        if (id > 0 && cacheCategories != null)
            return cacheCategories.get(id);

        return null;
    }

    public static List<CategoryObject> findParents() {
        List<CategoryObject> result = new ArrayList<>();
        if (cacheCategories != null) {
            // Walks the sparse array by position; LongSparseArray keeps keys in ascending order,
            // so parents come out ordered by id.
            for (int i = 0; i < cacheCategories.size(); i++) {
                CategoryObject item = cacheCategories.valueAt(i);
                if (item.parentId == 0) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    public static boolean initFromCache() {
        try {
            List<CategoryObject> categoryObjects = getDao().queryForAll();

            // An empty table leaves the cache as it was and returns false, so callers can tell
            // that nothing was loaded.
            if (!categoryObjects.isEmpty()) {
                cacheCategories = new LongSparseArray<>();
                for (CategoryObject category : categoryObjects) {
                    cacheCategories.put(category.id, category);
                }
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static long count() {
        long count = 0;
        try {
            // A database error is logged and reported as 0, which looks the same as an empty
            // table.
            count = getDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }
}
