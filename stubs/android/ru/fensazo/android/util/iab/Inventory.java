package ru.fensazo.android.util.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the billing helper's inventory (purchases and SKU details from a query), which
 * no reachable registry serves. Written here from its callers
 * (fragment/SubscriptionFragmentController.java); filled by {@link IabHelper}.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    /** The details of {@code sku}, or null when the query did not ask for them. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The purchase of {@code sku}, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
