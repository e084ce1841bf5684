/*
 * Turns a Play subscription offer into display strings. period() splits the ISO period into a
 * count and a unit letter; getUnit and getMonthPrice switch on that letter; prices come from the
 * micros amount and currency code. skuDetails must be set before any getter runs, and its period
 * must match PERIOD, because group() can only be read after a successful match.
 */
package ru.fensazo.android.api.object;

import android.content.res.Resources;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.fensazo.android.R;
import ru.fensazo.android.util.iab.SkuDetails;

/**
 * One Play subscription offer: its SKU and, once queried, its Play details. The period comes from
 * the details' ISO 8601 subscription period ("P1M", "P3M", "P1Y", "P1W"...).
 */
public class SubscriptionDetails {
    /**
     * Matches the whole string as one count and one unit, so a combined period such as "P1Y6M"
     * does not match.
     */
    private static final Pattern PERIOD = Pattern.compile("P(\\d+)([DWMY])");

    public String sku;
    public SkuDetails skuDetails;

    /**
     * Number of period units, e.g. 3 for "P3M".
     */
    public int getPeriods() {
        // The period is parsed again on every call; "P1Y" gives 1.
        return Integer.parseInt(period().group(1));
    }

    /**
     * The unit of the period ("months", "year"...) in the form that agrees with getPeriods().
     */
    public CharSequence getUnit(Resources resources) {
        int plural;
        switch (period().group(2)) {
            case "D":
                plural = R.plurals.subscription_details_days;
                break;
            case "W":
                plural = R.plurals.subscription_details_weeks;
                break;
            case "Y":
                plural = R.plurals.subscription_details_years;
                break;
            // Any other letter, in practice "M", counts as months.
            default:
                plural = R.plurals.subscription_details_months;
        }
        // The count selects the plural form, so "P3M" takes the form for three.
        return resources.getQuantityString(plural, getPeriods());
    }

    /**
     * The period's price spread over its months (a month counted as 30 days), e.g. "100 ₽ / month".
     */
    public CharSequence getMonthPrice(Resources resources) {
        double months;
        switch (period().group(2)) {
            case "D":
                months = getPeriods() / 30.0;
                break;
            case "W":
                // A week is 7 days of a 30-day month. "P2W" gives 2 * 7 = 14 in integer
                // arithmetic, then 14 / 30.0 ≈ 0.47 months.
                months = getPeriods() * 7 / 30.0;
                break;
            case "Y":
                // A year is 12 whole months, not 365 days, so "P1Y" gives exactly 12.
                months = getPeriods() * 12;
                break;
            default:
                months = getPeriods();
        }
        // Default-locale currency format, switched to the currency Play reports, so the symbol
        // agrees with the amount.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(skuDetails.getPriceCurrencyCode()));
        // Only whole currency units are shown, so the per-month figure is rounded.
        format.setMaximumFractionDigits(0);
        // Micros become units and are then divided by the months: 1 190 000 000 micros for "P1Y"
        // is 1190 / 12 ≈ 99.17, shown as 99.
        return resources.getString(R.string.subscription_details_month_price,
                format.format(skuDetails.getPriceAmountMicros() / 1000000.0 / months));
    }

    /**
     * The price of the whole period as Play formats it.
     */
    public CharSequence getPeriodPrice(Resources resources) {
        return skuDetails.getPrice();
    }

    private Matcher period() {
        Matcher matcher = PERIOD.matcher(skuDetails.getSubscriptionPeriod());
        // matches() must run before group() can be read; its result is not checked here.
        matcher.matches();
        return matcher;
    }
}
