// Stand-in for Play Billing's BillingClient (com.android.billingclient.api, billing 7.x, which no registry
// here serves), with the members BillingRepository calls. It is a store that answers unpaid: it connects at
// once, lists the one in-app product "auto_redial_no_ads_2" when asked for it, owns no purchase, and a
// purchase flow ends as cancelled by the user (USER_CANCELED), reported to the PurchasesUpdatedListener.
// Every callback runs on the main thread, as the library's do.
//
// FOR TESTS ONLY: ownedPurchasesForTests and purchaseFlowSucceedsForTests let a test make the store own a
// purchase or let a purchase flow succeed. Production code never sets them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {

    /** The product types. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** The response codes. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    /** The one product the store sells: the in-app "remove ads" item. */
    private static final String NO_ADS_PRODUCT = "auto_redial_no_ads_2";

    /**
     * FOR TESTS ONLY: purchases the store owns for the user (queryPurchasesAsync returns them; a purchase
     * flow for one of their products ends as ITEM_ALREADY_OWNED). Empty in production: nothing but a test
     * adds to it.
     */
    @VisibleForTesting
    public static final List<Purchase> ownedPurchasesForTests = new CopyOnWriteArrayList<>();

    /**
     * FOR TESTS ONLY: when true, a purchase flow ends as OK with a new, unacknowledged purchase of the
     * product, which the store then owns (kept in ownedPurchasesForTests). False in production: nothing
     * but a test sets it.
     */
    @VisibleForTesting
    public static volatile boolean purchaseFlowSucceedsForTests = false;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /** Connects at once; the listener hears OK on the main thread. */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /** Lists the asked-for products the store sells: only the in-app "auto_redial_no_ads_2". */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (NO_ADS_PRODUCT.equals(product.getProductId()) && ProductType.INAPP.equals(product.getProductType())) {
                found.add(new ProductDetails(NO_ADS_PRODUCT, ProductType.INAPP, "Remove ads",
                        "Use the app without ads", new ProductDetails.OneTimePurchaseOfferDetails("$1.99")));
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The owned purchases of the type: none, unless a test made the store own some. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            owned.addAll(ownedPurchasesForTests);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /** Marks the owned purchase with that token acknowledged; answers OK on the main thread. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        for (Purchase purchase : ownedPurchasesForTests) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken()) && !purchase.isAcknowledged()) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson());
                    json.put("acknowledged", true);
                    ownedPurchasesForTests.remove(purchase);
                    ownedPurchasesForTests.add(new Purchase(json.toString(), purchase.getSignature()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    /**
     * Opens the purchase flow (answers OK), which then ends, reported to the PurchasesUpdatedListener on
     * the main thread: ITEM_ALREADY_OWNED for an owned product, otherwise USER_CANCELED (the user never
     * pays here; a test may let it succeed through purchaseFlowSucceedsForTests).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
            productIds.add(p.getProductDetails().getProductId());
        }
        for (Purchase purchase : ownedPurchasesForTests) {
            if (!Collections.disjoint(purchase.getProducts(), productIds)) {
                mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
                return result(BillingResponseCode.OK, "");
            }
        }
        if (purchaseFlowSucceedsForTests) {
            Purchase purchase = newPurchase(productIds);
            ownedPurchasesForTests.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    /** A new, unacknowledged purchase of the products, in the library's JSON form (test path only). */
    private Purchase newPurchase(List<String> productIds) {
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.0000-" + token.substring(0, 8));
            json.put("packageName", context.getPackageName());
            json.put("productIds", new JSONArray(productIds));
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }
}
