// Stand-in for com.android.billingclient:billing 7.x (UserChoiceBillingListener), which no registry serves.
// The stand-in store calls it only when test code has set StubBillingStore.setUserChoice(true).
package com.android.billingclient.api;

public interface UserChoiceBillingListener {
    void userSelectedAlternativeBilling(UserChoiceDetails userChoiceDetails);
}
