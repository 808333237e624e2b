// Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient.api, billing 7.x,
// the pre-8 list form), which BillingRepository implements.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
