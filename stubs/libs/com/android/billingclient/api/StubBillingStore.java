// Part of the stand-in for com.android.billingclient:billing 7.x (no registry serves it): the local store.
// Its products are read from "billing-products.json" on the class path (stubs/libs/billing-products.json):
// {"products": [...]}, one object per product in Play's product-details JSON shape. App code never calls
// this class; test code may call setUserChoice(true) so that a launched purchase flow ends with the user
// choosing the alternative billing. Nothing here makes a purchase.
package com.android.billingclient.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StubBillingStore {
    private static final String PRODUCTS_FILE = "billing-products.json";
    static volatile boolean userChoice = false;
    private static JSONArray products;

    private StubBillingStore() {
    }

    /**
     * Test hook: true makes a launched purchase flow, on a client built with enableUserChoiceBilling, end as
     * if the user chose the alternative billing: the UserChoiceBillingListener gets the product instead.
     */
    public static void setUserChoice(boolean userChoice) {
        StubBillingStore.userChoice = userChoice;
    }

    /** The product with this id and type from the product list, or null when the list has none. */
    static synchronized ProductDetails find(String productId, String productType) {
        try {
            if (products == null) {
                products = new JSONObject(read()).getJSONArray("products");
            }
            for (int i = 0; i < products.length(); i++) {
                if (productId.equals(products.getJSONObject(i).getString("productId"))
                        && productType.equals(products.getJSONObject(i).getString("type"))) {
                    return new ProductDetails(products.getJSONObject(i).toString());
                }
            }
        } catch (JSONException | IOException e) {
            Log.e("BillingClient", "Cannot read " + PRODUCTS_FILE, e);
        }
        return null;
    }

    private static String read() throws IOException {
        try (InputStream in = StubBillingStore.class.getClassLoader().getResourceAsStream(PRODUCTS_FILE)) {
            if (in == null) {
                throw new IOException(PRODUCTS_FILE + " is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
