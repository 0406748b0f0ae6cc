/*
 * Wraps one BillingClient for the activity: the constructor connects and, once setup succeeds,
 * notifies the listener and loads owned purchases. Every request goes through
 * executeServiceRequest, which runs it at once while connected or reconnects first, so calls made
 * before setup finishes or after a disconnect wait for a successful connection. Purchase results
 * are narrowed to the PURCHASED state before they reach the BillingUpdatesListener, and product
 * details come from a map this class only reads and exposes through getSkuDetailsMap.
 */
package com.jalbeza.lw.parallax_wallpaper.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles all the interactions with the Play Store billing client.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;
    /**
     * Keyed by sku; nothing in this class adds entries, so a purchase flow for an sku absent here
     * is only logged.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Set only by the connection callbacks: true after an OK setup, false after a disconnect.
     */
    private boolean isServiceConnected;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        /**
         * Called once per purchase consumed by consumeAllPurchasesDebug, with that consume call's
         * result.
         */
        void onConsumeFinished(Purchase purchase, BillingResult result);

        /**
         * Receives null when the client reported no list, otherwise only purchased entries.
         */
        void onPurchasesUpdated(List<Purchase> purchases, int responseCode);

        /**
         * responseCode is the in-app query's failure code with a null list, or the subscription
         * query's code with the merged list.
         */
        void onQueryInventoryCompleted(int responseCode, List<Purchase> purchases);
    }

    // base64PublicKey: the app's licence key from the Play Console
    public BillingManager(Activity activity, String base64PublicKey, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // The setup callback runs only on an OK response; on failure neither
        // onBillingClientSetupFinished nor the first purchase query happens.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.billingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    // only paid purchases count, pending ones are not paid yet
    private List<Purchase> purchased(List<Purchase> purchases) {
        // Builds a new list; for example, of one purchased and one pending item only the first is
        // returned.
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                result.add(purchase);
            }
        }
        return result;
    }

    /**
     * Requests are not queued: each call while disconnected starts its own connection attempt, and
     * its runnable runs only if that attempt succeeds.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request sees false and reconnects before running.
                isServiceConnected = false;
            }
        });
    }

    public void acknowledgePurchase(Purchase purchase) {
        // Acknowledges by token; the result is only logged, so callers get no callback.
        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d(TAG, "Acknowledge response code: " + billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    /**
     * Consumes every owned in-app item, reporting each to onConsumeFinished with the consume
     * result; subscriptions are not queried.
     */
    public void consumeAllPurchasesDebug() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        for (final Purchase purchase : purchases) {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                    billingUpdatesListener.onConsumeFinished(purchase, result);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the live map, so entries a caller puts in are what initiatePurchaseFlow later looks
     * up.
     */
    public Map<String, SkuDetails> getSkuDetailsMap() {
        return skuDetailsMap;
    }

    /**
     * skuType only appears in the log message; the billing flow takes its type from the stored
     * SkuDetails.
     */
    public void initiatePurchaseFlow(final String sku, final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = skuDetailsMap.get(sku);
                if (skuDetails == null) {
                    Log.d(TAG, "No details of " + skuType + " sku: " + sku);
                    return;
                }
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // Shows the Play purchase screen over the activity; its outcome arrives later
                // through onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated. Response code: " + billingResult.getResponseCode());
        // A null list stays null so the listener can tell no data from an empty result.
        billingUpdatesListener.onPurchasesUpdated(purchases == null ? null : purchased(purchases), billingResult.getResponseCode());
    }

    /**
     * Queries the owned in-app items and subscriptions and reports them together
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Queries run in sequence so both lists are in hand before reporting: in-app
                // first, subscriptions inside its callback.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult inappResult, final List<Purchase> inappPurchases) {
                        // A failed in-app query stops here with a null list, so subscriptions are
                        // not queried.
                        if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            billingUpdatesListener.onQueryInventoryCompleted(inappResult.getResponseCode(), null);
                            return;
                        }
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsPurchases) {
                                // Copies into a new list before appending, so neither source list
                                // is changed; the merged list is then filtered to purchased
                                // entries.
                                List<Purchase> purchases = new ArrayList<>(inappPurchases);
                                purchases.addAll(subsPurchases);
                                // The reported code is the subscription query's, since the in-app
                                // one was already OK.
                                billingUpdatesListener.onQueryInventoryCompleted(subsResult.getResponseCode(), purchased(purchases));
                            }
                        });
                    }
                });
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // itemType selects in-app or subscription details; the listener gets the client's
                // response directly, and nothing here stores the results in skuDetailsMap.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                billingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }
}
