/*
 * Runs in-app subscription billing for a screen whose views and dialogs come from the presenter
 * base class. On view creation it builds one SubscriptionDetails per fixed SKU, sets up the
 * billing helper, registers for purchase-change broadcasts and queries inventory. The inventory
 * listener then either records an auto-renewing purchase as the active subscription, or fetches
 * prices for every SKU and passes the list to showSubscriptions. A purchase launches the store
 * flow, and its result returns through onActivityResult into purchaseFinishedListener. onDestroy
 * nulls the helper, and the callbacks check it for null so they stop work after teardown.
 */
package ru.fensazo.android.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.PromocodeResponse;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.util.iab.IabBroadcastReceiver;
import ru.fensazo.android.util.iab.IabHelper;
import ru.fensazo.android.util.iab.IabResult;
import ru.fensazo.android.util.iab.Inventory;
import ru.fensazo.android.util.iab.Purchase;
import ru.fensazo.android.util.iab.SkuDetails;

public final class SubscriptionFragmentController extends SubscriptionFragmentPresenter implements IabBroadcastReceiver.IabBroadcastListener {
    private static final String TAG = "SubscriptionFragment";
    /**
     * The order here fixes the order of subscriptionDetails, which is both the order shown to the
     * user and the order in which inventory purchases are matched.
     */
    private static final String[] SKUS = {"subscription_1m", "subscription_3m", "subscription_6m", "subscription_12m"};
    /**
     * Null before setup and after onDestroy. It stays set while the fragment instance survives a
     * view recreation, so onViewCreated re-queries inventory instead of setting billing up again.
     */
    IabHelper iabHelper;
    private IabBroadcastReceiver broadcastReceiver;

    /**
     * Set true by the server state at view creation or by a billing result; no shown code sets it
     * back to false.
     */
    boolean subscribed;
    List<SubscriptionDetails> subscriptionDetails;
    SubscriptionDetails activeSubscription;
    Purchase activePurchase;

    /**
     * First stage of the inventory query runs without SKU details; the details are fetched only
     * when no auto-renewing subscription is found, and applySkuDetails receives them.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // The query is asynchronous, so the fragment may have been destroyed and the helper
            // disposed before this runs.
            if (iabHelper == null) {
                hideProgress();
                return;
            }

            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                hideProgress();
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Only auto-renewing purchases count, and the first match in SKUS order wins: if both
            // subscription_1m and subscription_12m renew, subscription_1m becomes active.
            for (SubscriptionDetails sub : subscriptionDetails) {
                Purchase purchase = inventory.getPurchase(sub.sku);
                if (purchase != null && purchase.isAutoRenewing()) {
                    activeSubscription = sub;
                    activePurchase = purchase;
                    subscribed = verifyPurchase(purchase);
                    break;
                }
            }

            Log.d(TAG, "User " + (subscribed ? "HAS" : "DOES NOT HAVE") + " a subscription.");

            if (subscribed) {
                verifySubscription();
            } else {
                if (iabHelper == null) { // check again
                    hideProgress();
                    return;
                }

                List<String> skuList = new ArrayList<>(subscriptionDetails.size());
                for (SubscriptionDetails sub : subscriptionDetails)
                    skuList.add(sub.sku);

                try {
                    // Asks for details of every subscription SKU so prices can be shown; the
                    // result arrives in applySkuDetails.
                    iabHelper.queryInventoryAsync(true, null, skuList, this::applySkuDetails);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Toast.makeText(getActivity(), "процесс уже запущен", Toast.LENGTH_SHORT).show();
                }
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }

        // Stores each SkuDetails on its entry; an entry stays null when the store returns no
        // details for that SKU.
        void applySkuDetails(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Toast.makeText(getActivity(), R.string.subscription_fetch_fail, Toast.LENGTH_SHORT).show();
                hideProgress();
                return;
            }

            for (SubscriptionDetails sub : subscriptionDetails) {
                SkuDetails sd = inventory.getSkuDetails(sub.sku);
                sub.skuDetails = sd;
                // One SKU priced in a currency other than RUB stops the loop before
                // showSubscriptions, so no list is shown, although entries already visited keep
                // their details.
                if (sd != null && !"RUB".equals(sd.getPriceCurrencyCode())) {
                    logError(String.format(getString(R.string.subscription_unsupported_currency), sd.getPriceCurrencyCode()));
                    return;
                }
            }

            showSubscriptions(subscriptionDetails);
            hideProgress();
        }
    };

    /**
     * Invoked by the helper while it handles the billing activity result, before onActivityResult
     * calls verifySubscription.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                hideProgress();
                return;
            }
            if (!verifyPurchase(purchase)) {
                logError("Error purchasing. Authenticity verification failed.");
                hideProgress();
                return;
            }

            Log.d(TAG, "Purchase successful.");

            Log.d(TAG, "The subscription purchased.");
            subscribed = true;
            activePurchase = purchase;
            // Finds the bought SKU in the list; if none matches, activeSubscription keeps whatever
            // value it had before.
            for (SubscriptionDetails sub : subscriptionDetails) {
                if (sub.sku.equals(purchase.getSku())) {
                    activeSubscription = sub;
                    break;
                }
            }

            hideProgress();
        }
    };

    @Override
    protected boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When not in skip-auth mode and the stored server info says active, the subscribed state
        // is shown at once; otherwise progress stays visible until the billing queries end.
        if (!FensazoProfileObject.skipAuth && SubscriptionInfoResponse.get().isActive()) {
            subscribed = true;
            showSubscriptionState();
        } else {
            showProgress();
        }

        // Fragment kept across a view recreation: billing is already set up, so only the inventory
        // is queried again to fill the new view.
        if (iabHelper != null) {
            receivedBroadcast();
            return;
        }
        subscriptionDetails = new ArrayList<>();
        for (String sku : SKUS) {
            SubscriptionDetails details = new SubscriptionDetails();
            details.sku = sku;
            subscriptionDetails.add(details);
        }
        iabHelper = new IabHelper(getActivity());
        // Setup finishes asynchronously; inventory is queried only after it succeeds.
        iabHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                logError("Problem setting up in-app billing: " + result);
                noMarket.setVisibility(View.VISIBLE);
                hideProgress();
                return;
            }
            // The fragment may have been destroyed while setup was running.
            if (iabHelper == null) return;

            // The receiver is registered on the activity only after successful setup, and
            // onDestroy unregisters it through this same field.
            broadcastReceiver = new IabBroadcastReceiver(this);
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
            receivedBroadcast();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops broadcasts from reaching receivedBroadcast once the helper is
        // nulled below.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        Log.d(TAG, "Destroying helper.");
        if (iabHelper != null) {
            try {
                // Failures here are only logged, so teardown still reaches the line that nulls the
                // helper.
                iabHelper.disposeWhenFinished();
            } catch (Exception e) {
                Log.e(TAG, "грусть, печаль, тоска, безысходность", e);
            }
            iabHelper = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(queryInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Only checks that both the active subscription and its purchase are recorded; if either is
     * missing it logs and hides progress, otherwise it does nothing.
     */
    protected void verifySubscription() {
        if (activeSubscription == null || activePurchase == null) {
            logError("Ошибка при проверке покупки.");
            hideProgress();
        }
    }

    @Override
    protected void purchase(String sku) {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
        } else {
            List<String> currentSkus = null;
            if (activeSubscription != null && !activeSubscription.sku.equals(sku)) {
                currentSkus = new ArrayList<>();
                currentSkus.add(activeSubscription.sku);
            }

            showProgress();
            Log.d(TAG, "Launching purchase flow for subscription.");

            try {
                // 10001 is the request code under which the billing result comes back to
                // onActivityResult.
                iabHelper.launchPurchaseFlow(getActivity(), sku, "subs", currentSkus,
                        10001, purchaseFinishedListener, "");
                ((BaseActivity)getActivity()).setWaitingFragment(this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                logError("Error launching purchase flow. Another async operation in progress.");
                hideProgress();
            }

            // Logged whenever a purchase is attempted by a signed-in user, even when launching the
            // flow failed.
            getAnalyticsStrategy().subscriptionChoose();
        }
    }

    @Override
    protected AnalyticsStrategy getAnalyticsStrategy() {
        return FensazoApp.getAnalyticsStrategy();
    }

    @Override
    protected void onDrop() {
        getAnalyticsStrategy().subscriptionDrop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper != null) {
            if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
                verifySubscription();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    boolean verifyPurchase(Purchase purchase) {
        // the developer payload is read but not checked; every purchase is accepted
        purchase.getDeveloperPayload();
        return true;
    }

    @Override
    void applyPromoCode(String s) {
        enqueue(FensazoApi.getWeb().activatePromoCode(s, FensazoTokenObject.getCurToken()), new FragmentResponseCallback(this) {
            @Override
            public void onSuccess(Object response) {
                handleResponse((PromocodeResponse) response);
            }

            public void handleResponse(PromocodeResponse response) {
                switch (response.getType()) {
                    case SUBSCRIPTION:
                        // Goes through purchase, so the skip-auth check and the replaced-SKU logic
                        // apply to the server's SKU too.
                        purchase(response.getSku());
                        break;

                    case FREE:
                        showFreeTillDialog(response.getEndTime());
                        break;

                    default:
                        // Any other reply type is only logged.
                        Log.d("SubscriptionCtl", ":(: " + response);
                }
            }

            @Override
            public void onError(int code, String message) {
                // Error code 1200 shows the invalid-promocode dialog; every other code gets the
                // callback's default handling.
                switch (code) {
                    case 1200:
                        new AlertDialog.Builder(SubscriptionFragmentController.this.getActivity())
                                .setMessage(R.string.subscription_invalid_promocode)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        break;

                    default:
                        super.onError(code, message);
                }
            }
        });
    }
}
