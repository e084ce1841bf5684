/*
 * A magazine with its categories and periodicity code. The code is mapped to an enum that tells
 * whether issue dates show a day. Identity is the id alone, so sets merge duplicates across pages.
 */
package ru.fensazo.android.api.object;

import java.util.List;

import ru.fensazo.android.util.Formatter;

public class MagazineObject {
    public int id;
    public String name;
    public String description;

    /**
     * Category ids; the first one is the magazine's main category.
     */
    public List<Integer> categories;

    /**
     * Periodicity code, see Periodicity.
     */
    public int periodicity;

    public int categoryId() {
        // categories must be non-null and non-empty; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return categories.get(0);
    }

    /**
     * Null for a code that no Periodicity has; IssueObject then shows the month without a day.
     */
    public Periodicity getPeriodicity() {
        // A linear scan over the four constants; for example, code 3 returns MONTHLY.
        for (Periodicity value : Periodicity.values()) {
            if (value.code == periodicity)
                return value;
        }
        return null;
    }

    /**
     * Issues of daily and weekly magazines are dated with their day, the others by month only
     * (util.Formatter.isPeriodicityOnlyMonth: codes above 2).
     */
    public enum Periodicity {
        DAILY(1),
        WEEKLY(2),
        MONTHLY(3),
        QUARTERLY(4);

        public final int code;
        public final boolean hasDay;

        Periodicity(int code) {
            this.code = code;
            // Derived once per constant: codes 1 and 2 get true, codes 3 and 4 get false.
            this.hasDay = !Formatter.isPeriodicityOnlyMonth(code);
        }
    }

    /**
     * Magazines are merged across pages through sets, one per id.
     */
    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so the same magazine from two pages is kept once.
        return o instanceof MagazineObject && ((MagazineObject) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id is the hash, which matches equals.
        return id;
    }
}
