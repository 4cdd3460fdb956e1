// Stand-in for com.android.billingclient:billing 7.x (BillingClientStateListener), which no registry serves.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
