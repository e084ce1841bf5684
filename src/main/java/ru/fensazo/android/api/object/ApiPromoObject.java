/*
 * Holds one promotional item as Gson deserializes it, with the @SerializedName annotations mapping
 * snake_case JSON keys onto camelCase fields. Its helpers turn the raw payload into display
 * strings. The background image list is reduced to a single URL suited to the screen density. The
 * issue number and issue date are combined into a long label, built here with a two-digit year, or
 * a short label, which delegates to IssueObject.getNumAndDate with MONTHLY periodicity.
 */
package ru.fensazo.android.api.object;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;

public class ApiPromoObject {
    public String name;
    public String type;
    @SerializedName("place_tags")
    public ArrayList<String> placeTags;
    @SerializedName("magazine_id")
    public int magazineId;
    @SerializedName("issue_id")
    public int issueId;
    @SerializedName("magazine_category_id")
    public ArrayList<Integer> magazineCategoryId;
    public ArrayList<ImageObject> background;
    @SerializedName("place_tag")
    public String placeTag;
    public String description;
    @SerializedName("banner_id")
    public int bannerId;
    public int id;
    public String date;
    @SerializedName("banner_description")
    public String bannerDescription;
    public String title;
    public String url;
    @SerializedName("magazine_name")
    public String magazineName;
    @SerializedName("issue_number")
    public String issueNumber;
    @SerializedName("issue_date")
    public String issueDate;
    @SerializedName("banner_name")
    public String bannerName;
    public String number;
    public String tag;

    /**
     * Picks the small, medium or high variant by screen density, and returns an empty string when
     * background is null or empty.
     */
    public String getImageUrl() {
        return ImageObject.getProperImage(background);
    }

    /**
     * Builds a label such as "№12, March 18" for issue 12 dated in March 2018 under an English
     * locale. The number part appears only when issueNumber is set, and the comma only when both
     * parts are present.
     */
    public String getLongNumAndDate() {
        String longNumAndDate = "";
        if (issueNumber != null) {
            longNumAndDate += "\u2116" + issueNumber;
        }

        if (issueDate != null) {
            try {
                SimpleDateFormat formatter = FensazoApp.DATE_BACK;
                Date date = formatter.parse(issueDate);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                if (!TextUtils.isEmpty(longNumAndDate)) {
                    longNumAndDate = longNumAndDate + ", ";
                }
                longNumAndDate = longNumAndDate + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                // two-digit year
                longNumAndDate = longNumAndDate + " " + String.valueOf(calendar.get(Calendar.YEAR)).subSequence(2, 4);
            } catch (ParseException e) {
                // An unparsable issueDate leaves only the number part, or an empty string, as the
                // result.
                e.printStackTrace();
            }
        }
        return longNumAndDate;
    }

    public String getShortNumAndDate() {
        return IssueObject.getNumAndDate(issueNumber, issueDate, MagazineObject.Periodicity.MONTHLY, Calendar.SHORT);
    }
}
