/*
 * Wraps the billing service for one-time products. startSetup must run first, because it obtains
 * the service that every other call uses. launchPurchaseFlow records the request code and
 * listener, then either opens a buy screen, whose result the activity passes to
 * handleActivityResult, or gets an immediate answer. Both paths end in deliverPurchase and
 * finishPurchase. Service calls are synchronous; only the listener callbacks are posted to the
 * main thread.
 */
package com.brarenor.witsandroidapp.inappUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * In-app billing (version 3) for one-time products: set up against the billing service, buy a
 * product, and consume it so it can be bought again. Listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Zero is the service's success code. The negative IABHELPER codes are produced by this helper
     * itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every listener is posted through this main-looper handler, including those for answers that
     * are already known.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private boolean mDebugLog;
    /**
     * Guards consumeAsync only. It is set before the service call and cleared in the posted
     * runnable, so a second consume issued before the first listener runs throws.
     */
    private boolean mAsyncInProgress;
    /**
     * This request code and mPurchaseListener describe one pending purchase. A new launch
     * overwrites both.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept rather than the caller's context, so an activity passed
        // in is not held.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // mService is assigned only here, so launchPurchaseFlow and consumeAsync need startSetup
        // to have run.
        mService = IInAppBillingService.getInstance();
        // Asks about billing API version 3 for the "inapp" item type. Any nonzero response is
        // reported as unavailable.
        final int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
        logDebug("setup: billing supported response " + response);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing is not available."));
            }
        });
    }

    /**
     * Asks the service to buy the product. Where it answers with a buy screen, the outcome comes
     * back through the activity's onActivityResult and handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Bundle buyBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        // Stored before the buy screen opens, so handleActivityResult can match the result and
        // reach the listener.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        PendingIntent buyIntent = buyBundle.getParcelable("BUY_INTENT");
        if (buyIntent != null) {
            try {
                // The buy screen's result goes to the activity's onActivityResult, which must pass
                // it to handleActivityResult.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                finishPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
            }
            return;
        }
        // With no buy intent, the bundle's answer is used directly. Bundle.getInt returns 0 for a
        // missing RESPONSE_CODE, so a bundle with neither key reaches deliverPurchase as (0, null)
        // and ends as IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        deliverPurchase(buyBundle.getInt("RESPONSE_CODE"), buyBundle.getString("INAPP_PURCHASE_DATA"));
    }

    /**
     * The result of a buy screen: true when it was this helper's request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when finishPurchase has already cleared the
        // listener, so a repeated result is not delivered twice.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        // Null data is checked first, so a cancelled result without data reports
        // IABHELPER_BAD_RESPONSE rather than IABHELPER_USER_CANCELLED.
        if (data == null) {
            finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
        } else if (resultCode != Activity.RESULT_OK) {
            finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // A missing RESPONSE_CODE extra defaults to success, which leaves the purchase data to
            // decide the outcome.
            deliverPurchase(data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK), data.getStringExtra("INAPP_PURCHASE_DATA"));
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Another async operation is in progress.");
        mAsyncInProgress = true;
        // The purchase token is read through Purchase's package-private getter.
        final int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
        logDebug("consume " + purchase.getSku() + ": response " + response);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    private void deliverPurchase(int response, String purchaseData) {
        // A failing service code becomes the result's response as it is.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            finishPurchase(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        try {
            finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
        } catch (JSONException | NullPointerException e) {
            finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Failed to parse purchase data."), null);
        }
    }

    private void finishPurchase(final IabResult result, final Purchase purchase) {
        // The listener is captured into a local and the field is cleared before posting. Later
        // results then find no pending purchase, while the posted runnable still reaches the right
        // listener.
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        logDebug("purchase finished: " + result);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    private void logDebug(String message) {
        if (mDebugLog)
            Log.d("IabHelper", message);
    }
}
