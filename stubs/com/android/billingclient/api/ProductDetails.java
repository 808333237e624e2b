// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api, billing 7.x): the details of a
// product the stand-in store lists (see BillingClient.queryProductDetailsAsync), with the members the app
// reads. An in-app product has one-time offer details and no subscription offers.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String description,
            @Nullable OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Nullable
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** The stand-in store sells no subscription, so there are no subscription offers. */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }

    /** Same form as the library's: ProductDetails{jsonString='...'}. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", productType);
            json.put("title", title);
            json.put("description", description);
            if (oneTimePurchaseOfferDetails != null) {
                json.put("oneTimePurchaseOfferDetails",
                        new JSONObject().put("formattedPrice", oneTimePurchaseOfferDetails.getFormattedPrice()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "ProductDetails{jsonString='" + json + "'}";
    }

    /** The one-time purchase offer of an in-app product. */
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    /** A subscription offer; the stand-in store has none. */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
