/*
 * Gson-mapped magazine issue whose helpers derive display values: integer flags become booleans,
 * cover images become URLs, and the date becomes a localized label. getNumAndDate, which
 * ApiPromoObject also uses, parses the server date. It shows the day only when the magazine's
 * periodicity has one. Without a day, it uses nominative Russian month names when the locale's
 * country is Russia. getTitle caches its first result, so later calls ignore the magazine passed
 * in.
 */
package ru.fensazo.android.api.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import ru.fensazo.android.FensazoApp;

public class IssueObject extends FensazoResponse {

    public int id;
    public MagazineObject magazine;
    public String number;
    public ArrayList<ArrayList<ImageObject>> previews;
    public ArrayList<ImageObject> cover;
    public String description;
    public String date;

    public String url;

    @SerializedName("magazine_id")
    public int magazineId;

    public Integer amount;

    public int bought;
    public int free;

    public int has_articles;
    public int in_favorite;

    /**
     * Only exactly 1 counts as bought or free; 0 and any other value give false.
     */
    public boolean isBought() {
        return bought == 1;
    }

    public boolean isFree() {
        return free == 1;
    }

    public String getImageUrl() {
        return ImageObject.getProperImage(cover);
    }

    public String getLargeImageUrl() {
        return ImageObject.getLargeImage(cover);
    }

    private String lazyTitle;

    /**
     * @param magazineObject pass null if you don't know yet what periodicity it is.
     */
    public String getLongNumAndDate(@Nullable MagazineObject magazineObject) {
        // A null magazine means no periodicity, so the label leaves out the day.
        return getNumAndDate(number, date, magazineObject == null ? null : magazineObject.getPeriodicity(), Calendar.LONG);
    }

    /**
     * @param magazineObject pass null if you don't know yet what periodicity it is.
     */
    public String getShortNumAndDate(MagazineObject magazineObject) {
        return getNumAndDate(number, date, magazineObject == null ? null : magazineObject.getPeriodicity(), Calendar.SHORT);
    }

    /**
     *
     * @param number number of issue
     * @param date date of issue
     * @param periodicity periodicity of the magazine; if null, the day of month is omitted
     */
    public static String getNumAndDate(String number, String date, MagazineObject.Periodicity periodicity, int dateStyle) {
        // A null or unparsable date yields an empty string.
        StringBuilder numAndDate = new StringBuilder();
        if (date != null) {
            try {
                SimpleDateFormat formatter = FensazoApp.DATE_BACK;
                Date serDate = formatter.parse(date);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(serDate);
                String month;
                // With a periodicity that has a day, LONG style and an English locale, 5 March
                // 2018 gives "5 March 2018". Without a day and with a Russian locale, it gives
                // "Март 2018".
                if (periodicity == null || !periodicity.hasDay) {
                    month = getMonthWithoutNumberOfDay(calendar, Locale.getDefault());
                } else {
                    numAndDate.append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ");
                    month = calendar.getDisplayName(Calendar.MONTH, dateStyle, Locale.getDefault());
                }


                // Month names can come back lowercase in some locales, so the first letter is
                // raised; the length check guards against an empty name.
                if (month.length() > 0) {
                    char[] array = month.toCharArray();
                    array[0] = Character.toUpperCase(array[0]);
                    month = new String(array);
                }
                numAndDate.append(month).append(" ");
                numAndDate.append(String.valueOf(calendar.get(Calendar.YEAR)));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return numAndDate.toString();
    }

    /*
    Russian - is the only language tracked down, because the most popular nominative
    of months should be like "January, February,..." not "Of January, Of February,...".
     */
    private static final Map<Integer, String> RU_MONTHS_COMMON_CASE;

    /**
     * The check is on the three-letter country code RUS, not the language. getISO3Country throws
     * MissingResourceException when the country has no such code, and that case falls back to the
     * standard month name.
     */
    private static String getMonthWithoutNumberOfDay(Calendar calendar, Locale locale) {
        try {
            if (locale.getISO3Country().equals("RUS")) {
                return RU_MONTHS_COMMON_CASE.get(calendar.get(Calendar.MONTH));
            }
        } catch (MissingResourceException ignored) {}

        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
    }

    static {
        // Keyed by the Calendar month constants, 0 for January through 11 for December, which
        // match calendar.get(Calendar.MONTH).
        Map<Integer, String> aMap = new HashMap<>(12);
        aMap.put(Calendar.JANUARY, "Январь");
        aMap.put(Calendar.FEBRUARY, "Февраль");
        aMap.put(Calendar.MARCH, "Март");
        aMap.put(Calendar.APRIL, "Апрель");
        aMap.put(Calendar.MAY, "Май");
        aMap.put(Calendar.JUNE, "Июнь");
        aMap.put(Calendar.JULY, "Июль");
        aMap.put(Calendar.AUGUST, "Август");
        aMap.put(Calendar.SEPTEMBER, "Сентябрь");
        aMap.put(Calendar.OCTOBER, "Октябрь");
        aMap.put(Calendar.NOVEMBER, "Ноябрь");
        aMap.put(Calendar.DECEMBER, "Декабрь");
        RU_MONTHS_COMMON_CASE = Collections.unmodifiableMap(aMap);
    }

    public String getTitle(@NonNull MagazineObject magazine) {
        // Computed once per object; a later call with another magazine still returns the first
        // title.
        if (lazyTitle == null) {
            lazyTitle = magazine.name + " " + getShortNumAndDate(magazine);
        }
        return lazyTitle;
    }
}
