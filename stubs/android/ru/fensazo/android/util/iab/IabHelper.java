package ru.fensazo.android.util.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * A stand-in for the in-app billing helper (the Play Billing v3 sample helper the app was built
 * with), which no reachable registry serves. Written here from its callers
 * (fragment/SubscriptionFragmentController.java, util/iab/IabResult.java); it talks to no store.
 *
 * It answers unpaid: setup succeeds; an inventory query lists the SkuDetails of the subscription
 * SKUs asked for (see {@link SkuDetails}) and no purchase; a purchase flow ends as cancelled by
 * the user. Only a test's own call to {@link #setTestPurchase(String)} gives the store a purchase;
 * nothing in the app calls it. Every answer comes later on the main thread, as from a store.
 */
public class IabHelper {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK",
            "User canceled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned",
    };

    private static final String ITEM_TYPE_SUBS = "subs";

    /** The SKU of the subscription the stand-in store owns: set only by tests. */
    private static volatile String testPurchaseSku;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when a query or purchase flow starts while another one has not answered yet. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** The stand-in needs no store key: it verifies no purchase signatures. */
    public IabHelper(Context context) {
    }

    /**
     * For tests only; nothing in the app calls it. From now on the stand-in store owns an
     * auto-renewing subscription of {@code sku}: inventory queries list it, and a purchase flow
     * for that SKU finishes with it. {@code null} takes it away again (the state is static, so a
     * test that sets it clears it).
     */
    public static void setTestPurchase(String sku) {
        testPurchaseSku = sku;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> listener.onIabSetupFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * The inventory holds the test purchase if one is set and, when {@code querySkuDetails}, the
     * details of each SKU in {@code moreSubsSkus}.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        String ownedSku = testPurchaseSku;
        if (ownedSku != null) {
            inventory.addPurchase(new Purchase(ITEM_TYPE_SUBS, ownedSku, "", true));
        }
        if (querySkuDetails && moreSubsSkus != null) {
            for (String sku : moreSubsSkus) {
                inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_SUBS, sku));
            }
        }
        answer(() -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    /**
     * No store screen opens. The flow ends as cancelled by the user, unless a test has set a
     * purchase of {@code sku} (see {@link #setTestPurchase(String)}).
     */
    public void launchPurchaseFlow(Activity act, final String sku, final String itemType, List<String> oldSkus,
                                   int requestCode, final OnIabPurchaseFinishedListener listener,
                                   final String extraData) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        String ownedSku = testPurchaseSku;
        if (ownedSku != null && ownedSku.equals(sku)) {
            final Purchase purchase = new Purchase(itemType, sku, extraData, true);
            answer(() -> listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
        } else {
            answer(() -> listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null));
        }
    }

    /** The stand-in starts no activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Drops the answers not delivered yet; the helper answers nothing after this. */
    public void disposeWhenFinished() {
        disposed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return code + ":" + RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":Unknown";
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        }
        asyncInProgress = true;
    }

    /** The operation ends before its listener runs, so the listener may start the next one. */
    private void answer(final Runnable deliver) {
        mainHandler.post(() -> {
            asyncInProgress = false;
            if (!disposed) {
                deliver.run();
            }
        });
    }
}
