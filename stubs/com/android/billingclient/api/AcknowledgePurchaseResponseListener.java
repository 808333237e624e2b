// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient.api, billing
// 7.x): the callback of BillingClient.acknowledgePurchase (BillingRepository passes its PurchaseAcknowledger).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
