package ru.fensazo.android.util.iab;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the billing helper's SKU details (a store offer with its price), which no
 * reachable registry serves. Written here from its callers (fragment/SubscriptionFragmentController.java,
 * api/object/SubscriptionDetails.java); made by {@link IabHelper} for the SKUs the app asks for.
 *
 * With no store to ask, the offer is read from the SKU itself: its length is the first number in
 * it, in years when the SKU says "year" and in months otherwise (no number: 1), e.g.
 * "subscription_3_months" is 3 months and "subscription_1_year" 12 months. It is priced in roubles:
 * 199 for 1 month, 549 for 3, 999 for 6, 1790 for 12, and 199 a month for any other length.
 */
public class SkuDetails {
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Locale RUSSIA = new Locale("ru", "RU");
    private static final String CURRENCY = "RUB";

    private final String itemType;
    private final String sku;
    private final int months;
    private final long priceAmountMicros;

    SkuDetails(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
        this.months = monthsOf(sku);
        this.priceAmountMicros = roublesFor(months) * 1000000L;
    }

    String getSku() {
        return sku;
    }

    /** The price as the store shows it, e.g. "549,00 ₽". */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(RUSSIA);
        format.setCurrency(Currency.getInstance(CURRENCY));
        return format.format(priceAmountMicros / 1000000.0);
    }

    /** The price in millionths of a rouble, e.g. 549000000 for 549 roubles. */
    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return CURRENCY;
    }

    /** The subscription's length in ISO 8601: "P1M", "P3M", "P6M", "P1Y". */
    public String getSubscriptionPeriod() {
        return months % 12 == 0 ? "P" + (months / 12) + "Y" : "P" + months + "M";
    }

    @Override
    public String toString() {
        return "SkuDetails(type:" + itemType + "): sku=" + sku + ", price=" + getPrice()
                + ", period=" + getSubscriptionPeriod();
    }

    private static int monthsOf(String sku) {
        Matcher matcher = NUMBER.matcher(sku);
        int count = matcher.find() ? Integer.parseInt(matcher.group()) : 1;
        return sku.toLowerCase(Locale.US).contains("year") ? count * 12 : count;
    }

    private static long roublesFor(int months) {
        switch (months) {
            case 1:
                return 199;
            case 3:
                return 549;
            case 6:
                return 999;
            case 12:
                return 1790;
            default:
                return 199L * months;
        }
    }
}
