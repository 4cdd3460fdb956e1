// Stand-in for com.android.billingclient:billing 7.x (PurchasesUpdatedListener), which no registry serves.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
