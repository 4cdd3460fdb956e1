// Stand-in for com.android.billingclient:billing 7.x (UserChoiceDetails), which no registry serves.
// Made by the stand-in store only when test code has set StubBillingStore.setUserChoice(true).
package com.android.billingclient.api;

import java.util.List;

public final class UserChoiceDetails {
    private final String externalTransactionToken;
    private final List<Product> products;

    UserChoiceDetails(String externalTransactionToken, List<Product> products) {
        this.externalTransactionToken = externalTransactionToken;
        this.products = products;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }

    public List<Product> getProducts() {
        return products;
    }

    public static final class Product {
        private final String id;

        Product(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
