// Stand-in for Play Billing's PurchasesResponseListener (com.android.billingclient.api, billing 7.x): the
// callback of BillingClient.queryPurchasesAsync, passed as a lambda by BillingRepository.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
