package ru.fensazo.android.util.iab;

/**
 * A stand-in for the billing helper's purchase record, which no reachable registry serves.
 * Written here from its callers (fragment/SubscriptionFragmentController.java); only a test's
 * call of {@link IabHelper#setTestPurchase(String)} makes one exist.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final boolean autoRenewing;

    Purchase(String itemType, String sku, String developerPayload, boolean autoRenewing) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): sku=" + sku + ", payload=" + developerPayload
                + ", autoRenewing=" + autoRenewing;
    }
}
