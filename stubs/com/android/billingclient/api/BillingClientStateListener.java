// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient.api, billing 7.x),
// which BillingRepository implements.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
