// Stand-in for com.android.billingclient:billing 7.x (BillingClient), which no registry serves.
// A local store that answers unpaid: the connection sets up, product details come from StubBillingStore's
// product list, and a launched purchase flow ends with USER_CANCELED and no purchase. Every answer arrives on
// the main thread. Only test code may pick the alternative billing of user-choice billing
// (StubBillingStore.setUserChoice).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        /**
         * Only these two of Play Billing's response codes exist in this stub; the real library
         * also has error codes such as SERVICE_UNAVAILABLE and ITEM_ALREADY_OWNED.
         */
        int OK = 0;
        int USER_CANCELED = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final UserChoiceBillingListener userChoiceBillingListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Builder builder) {
        purchasesUpdatedListener = builder.listener;
        userChoiceBillingListener = builder.userChoiceBillingListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Unlike the real client, which binds to the Play service, this stub connects at once with OK
     * and never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        main.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = StubBillingStore.find(product.productId, product.productType);
            if (details != null) {
                found.add(details);
            }
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** Returns OK (the flow "opened"); its outcome then reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        main.post(() -> {
            if (userChoiceBillingListener != null && StubBillingStore.userChoice) {
                userChoiceBillingListener.userSelectedAlternativeBilling(new UserChoiceDetails(
                        UUID.randomUUID().toString(), List.of(new UserChoiceDetails.Product(productId))));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled (local billing stand-in)"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "Billing flow launched (local billing stand-in)");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Always answers OK without looking at the token, where the real client asks Play to
        // acknowledge the purchase.
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private UserChoiceBillingListener userChoiceBillingListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The listener is called only when test code has set StubBillingStore.setUserChoice(true). */
        public Builder enableUserChoiceBilling(UserChoiceBillingListener userChoiceBillingListener) {
            this.userChoiceBillingListener = userChoiceBillingListener;
            return this;
        }

        /**
         * Ignores its argument; the real build() throws unless pending purchases were enabled, and
         * this stub's build() has no such check.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(this);
        }
    }
}
