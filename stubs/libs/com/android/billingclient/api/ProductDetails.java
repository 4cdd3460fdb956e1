// Stand-in for com.android.billingclient:billing 7.x (ProductDetails), which no registry serves.
// Built from one product of StubBillingStore's list, in the JSON shape Play uses for product details.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no getters for product type, description or one-time purchase offers, which Play's class
 * provides.
 */
public final class ProductDetails {
    private final String json;
    private final String productId;
    private final String title;
    private final String name;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String json) throws JSONException {
        this.json = json;
        JSONObject product = new JSONObject(json);
        productId = product.getString("productId");
        title = product.getString("title");
        name = product.optString("name", title);
        JSONArray offers = product.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, offers.getJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProductDetails && json.equals(((ProductDetails) other).json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    /**
     * Lacks Play's getBasePlanId and getOfferTags.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, JSONObject offer) throws JSONException {
            String basePlanId = offer.getString("basePlanId");
            offerId = offer.isNull("offerId") ? null : offer.getString("offerId");
            // Play hands out an opaque offer token, but this stub builds one from the ids: product
            // "pro", base plan "monthly" and a null offerId give "pro:monthly".
            offerToken = productId + ":" + basePlanId + (offerId != null ? ":" + offerId : "");
            pricingPhases = new PricingPhases(offer.getJSONArray("pricingPhases"));
        }

        /** Null for a base plan, the offer's id otherwise. */
        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Lacks Play's getRecurrenceMode.
     */
    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final String billingPeriod;
        private final int billingCycleCount;

        PricingPhase(JSONObject phase) throws JSONException {
            priceAmountMicros = phase.getLong("priceAmountMicros");
            priceCurrencyCode = phase.getString("priceCurrencyCode");
            formattedPrice = phase.getString("formattedPrice");
            billingPeriod = phase.getString("billingPeriod");
            billingCycleCount = phase.getInt("billingCycleCount");
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        /** Number of cycles this phase lasts; 0 for the phase that recurs until cancelled. */
        public int getBillingCycleCount() {
            return billingCycleCount;
        }
    }
}
