/*
 * Parses server dates with FensazoApp.DATE_BACK and renders an issue date as day, month name and
 * year, or as month and year alone when periodicity is above 2. Parse failures are printed and
 * give null or an empty string instead of throwing.
 */
package ru.fensazo.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.fensazo.android.FensazoApp;

public class Formatter {
    protected static Date parseDate(String s) throws ParseException {
        return FensazoApp.DATE_BACK.parse(s);
    }

    /**
     * The date in the server format, or null when it is missing or unreadable.
     */
    public static Date parseDateOrNull(String s) {
        if (s == null)
            return null;
        try {
            return parseDate(s);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String issueNumberAndDateFormatted(String date, int periodicity) {
        return issueNumberAndDateFormatted(null, date, periodicity);
    }

    /**
     * A null or unparseable date gives an empty string; otherwise the result is "<day> <Month>
     * <year>", with the day left out when isPeriodicityOnlyMonth holds.
     */
    public static String issueNumberAndDateFormatted(String number, String date, int periodicity) {
        StringBuilder result = new StringBuilder();
        if (null != date) {
            try {
                Date d = parseDate(date);
                // The calendar uses the device's default time zone, so the day and year shown are
                // local to it.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                if (!isPeriodicityOnlyMonth(periodicity)) {
                    result.append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ");
                }
                SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
                String month = sdfMonth.format(d);
                // Only the first character is upper-cased; the rest stays as the locale formats
                // it.
                if (0 < month.length()) {
                    char[] buff = month.toCharArray();
                    buff[0] = Character.toUpperCase(buff[0]);
                    month = new String(buff);
                }
                result.append(month).append(" ");
                result.append(String.valueOf(calendar.get(Calendar.YEAR)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }

    public static boolean isPeriodicityOnlyMonth(int periodicity) {
        return periodicity > 2;
    }
}
