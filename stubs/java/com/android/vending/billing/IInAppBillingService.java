/*
 * Stand-in for Play's in-app billing service (a billing service, which can't be had here), with
 * the calls of its v3 interface that the app's IabHelper makes. Billing is supported, but nothing is
 * ever paid: a purchase is cancelled by the user (RESULT_USER_CANCELED), unless a test has called
 * payNextPurchaseForTest, and then that one purchase is made and owned until it is consumed.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class IInAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final IInAppBillingService INSTANCE = new IInAppBillingService();
    private final Set<String> owned = new HashSet<>();
    private boolean payNext;
    private int orders;

    public static IInAppBillingService getInstance() {
        return INSTANCE;
    }

    /** For tests only: the next purchase is paid. */
    public static void payNextPurchaseForTest() {
        INSTANCE.payNext = true;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always RESULT_OK whatever the version or type, while Play's service answers from the
        // device's store.
        return RESULT_OK;
    }

    /**
     * Play answers with a buy screen; here there is none, so a paid purchase comes back at once
     * with its data.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!payNext) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        payNext = false;
        String token = packageName + "." + sku + "." + (++orders);
        JSONObject data = new JSONObject();
        try {
            data.put("productId", sku);
            data.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(token);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putString("INAPP_PURCHASE_DATA", data.toString());
        // Always empty here, whereas Play's purchase data comes with a signature made with the
        // app's key.
        bundle.putString("INAPP_DATA_SIGNATURE", "");
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
