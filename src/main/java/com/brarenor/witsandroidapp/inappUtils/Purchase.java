/*
 * Parses the purchase JSON string once, in the constructor, keeping only the product id and the
 * purchase token.
 */
package com.brarenor.witsandroidapp.inappUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in INAPP_PURCHASE_DATA.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // getString throws JSONException when a key is missing, and IabHelper turns that into a
        // parse-failure result.
        mSku = json.getString("productId");
        mToken = json.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Package-private, so only classes in inappUtils, such as IabHelper for consuming, can read
     * the token.
     */
    String getToken() {
        return mToken;
    }
}
