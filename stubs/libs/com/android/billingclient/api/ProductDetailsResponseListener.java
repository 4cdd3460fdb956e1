// Stand-in for com.android.billingclient:billing 7.x (ProductDetailsResponseListener), which no registry serves.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
