// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library), which is not
// served. Same reading of the purchase JSON as the library; the stand-in BillingClient never
// returns one (no purchases).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A Google Play purchase: its original JSON, the Play signature over it, and fields read from it. */
public final class Purchase {
    /** Values of getPurchaseState(). */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** The product ids: "productIds", or the single "productId" of older purchases. */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** A raw "purchaseState" of 4 is pending; anything else, absent included, is purchased. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    /** An absent "acknowledged" counts as acknowledged. */
    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    /** "token", with "purchaseToken" as the fallback. */
    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }
}
