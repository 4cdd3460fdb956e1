// Stand-in for com.android.billingclient:billing 7.x (AcknowledgePurchaseResponseListener), which no registry serves.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
