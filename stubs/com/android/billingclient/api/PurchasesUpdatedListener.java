// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api, billing 7.x), which
// BillingRepository implements; the stand-in BillingClient reports the end of a purchase flow to it.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
