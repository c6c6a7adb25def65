/*
 * Runs a Google Play one-time purchase and then records it on the app's server. purchaseItem sets
 * up an IabHelper and launches the purchase flow, and each step starts the next from its own
 * callback: the purchase is consumed, the user is registered to the saved active tournament, the
 * purchase is reported through inAppPurchase, and then either the user is upgraded to premium with
 * an activity restart or a local broadcast is sent. One shared instance holds a static Context,
 * read by every callback when it runs, and tournamentModel, which registerUserToTournament sets
 * and inAppPurchase reads later.
 */
package com.brarenor.witsandroidapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarenor.witsandroidapp.R;
import com.brarenor.witsandroidapp.activity.MainActivity;
import com.brarenor.witsandroidapp.inappUtils.IabHelper;
import com.brarenor.witsandroidapp.inappUtils.IabResult;
import com.brarenor.witsandroidapp.inappUtils.Purchase;
import com.brarenor.witsandroidapp.modelClasses.ActiveTournamentModel;
import com.brarenor.witsandroidapp.modelClasses.UserModel;
import com.brarenor.witsandroidapp.modelClasses.response.IsUserRegisteredToTournamentResponse;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InAppPurchaseUtil {

    /**
     * Static and replaced on every getInstance call, so callbacks still pending from an earlier
     * purchase use whichever Context was passed last.
     */
    private static Context context;
    private static InAppPurchaseUtil inAppPurchaseUtil;
    private String TAG = "InAppPurchaseUtil";
    /**
     * Replaced by each purchaseItem call and null until the first one; the purchase and consume
     * listeners go through this field, so they reach the helper created most recently.
     */
    private IabHelper mHelper;
    /**
     * Set from storage in registerUserToTournament and read again by inAppPurchase, so it only
     * holds a value once registration has started.
     */
    private ActiveTournamentModel tournamentModel;

    /**
     * Lazily creates the single instance without synchronization and overwrites the shared Context
     * on every call, even when the instance already exists.
     */
    public static InAppPurchaseUtil getInstance(Context mContext) {
        if(inAppPurchaseUtil == null) {
            inAppPurchaseUtil = new InAppPurchaseUtil();
        }
        context = mContext;
        return inAppPurchaseUtil;
    }

    /**
     * Returns the helper from the most recent purchaseItem call, or null if none has run.
     */
    public IabHelper getmHelper() {
        return mHelper;
    }

    /**
     * Billing setup is asynchronous, so the purchase flow can only be launched from the setup
     * listener; this method returns before any purchase happens.
     */
    public void purchaseItem(final String ITEM_SKU) {

        String purchaseKey = context.getResources().getString(R.string.Store_Voucher_Purchase);

        FlurryAgent.logEvent(purchaseKey);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(context, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // If setup fails, it is only logged: no loading dialog is shown and the chain stops.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("check", "Problem setting up In-app Billing: " + result);
                } else {
                    try {
                        Log.d("check", "In-app Billing: setup line 61" + result);
                        // The loading dialog opened here stays up through the Play purchase screen
                        // and is closed by mPurchaseFinishedListener.
                        GeneralUtils.showLoading(context);
                        // Casting the Context to Activity throws if getInstance was last given a
                        // non-Activity Context; the catch below only logs it, so the purchase
                        // never starts.
                        mHelper.launchPurchaseFlow((Activity)context, ITEM_SKU, 10001,
                                mPurchaseFinishedListener, "mypurchasetoken");

                    } catch (Exception e) {
                        Log.d("check", "In-app Billing: Exception line 64" + e);
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * Receives the outcome of the Play purchase flow: on failure it shows a toast and ends the
     * chain; on success it consumes the purchase so the same SKU can be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("payment", "result : " + result.isFailure() + " , " + result.getMessage());
            // Closes the dialog from the setup step on both outcomes; the success branch then
            // opens a new one for the consume and server calls.
            GeneralUtils.dismissDialog();
            if (result.isFailure()) {
                Log.d(TAG, "In-app Billing: setup line 75" + result);
                result.getResponse();
                Toast.makeText(context, R.string.call_fail_error, Toast.LENGTH_SHORT).show();
            } else {

                try {
                    Log.d(TAG, "In-app Billing: setup line 81" + result);
                    Log.d("payment", "result successs: " + result.isFailure() + " , " + result.getMessage());
                    GeneralUtils.showLoading(context);

                    // If another async helper operation is still running, the catch only logs it,
                    // and the loading dialog opened just above stays open.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "In-app Billing: Exception line 61" + e);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only after a successful consume does the server side of the purchase begin, with tournament
     * registration; a failed consume shows a toast and stops.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("payment", "result mConsumeFinishedListener : " + result.isFailure() + " , " + result.getMessage());

                    if (result.isSuccess()) {
                        Log.d(TAG, "ConsumeFinisihedListener: setup line 99" + result);
                        registerUserToTournament();
                    } else {
                        Log.d(TAG, "ConsumeFinishedListener: setup line 102" + result);
                        Toast.makeText(context, R.string.call_fail_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process that registered
     * for this action string receive it.
     */
    private void sendInAppPurchaseBroadcast() {
        Intent intent = new Intent();
        intent.setAction("action_in_app_purchase");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.d(TAG, "broadcast sent: setup line 112");
    }

    /**
     * Needs a saved active tournament whose status is not "0"; otherwise it returns at once and
     * neither registration nor the inAppPurchase report happens after the consumed purchase.
     */
    private void registerUserToTournament() {
        ActiveTournamentModel preSavedActiveTournament = MainStorageUtil.getInstance(context).getActiveTournamentModel(context);

        tournamentModel = preSavedActiveTournament;

        if(tournamentModel == null || tournamentModel.getStatus().equals("0"))
            return;

        String userID = StorageUtils.getDataFromPreferences("id", "", context);
        // The user id comes from preferences and defaults to an empty string when none is stored.
        WitsAPIController.registerUserToTournament(userID, tournamentModel.getId(), new Callback<IsUserRegisteredToTournamentResponse>() {
            @Override
            public void onResponse(Call<IsUserRegisteredToTournamentResponse> call, Response<IsUserRegisteredToTournamentResponse> callResponse) {

                if (!callResponse.isSuccessful()) {
                    Log.d("check", "ConsumeFinisihedListener: setup line 126");
                    GeneralUtils.showAlert(context, context.getString(R.string.call_fail_error));
                    return;
                }

                IsUserRegisteredToTournamentResponse response = callResponse.body();

                if(response == null) {
                    Log.d("check", "ConsumeFinisihedListener: setup line 132");
                    GeneralUtils.showAlert(context, context.getString(R.string.call_fail_error));
                    return;
                }

                // Only the SUCCESS flag continues the chain; any other flag ends it here without a
                // message or a call to inAppPurchase.
                Constants.FLAGS flags = GeneralUtils.returnFlag(response.getFlag());

                if(flags == Constants.FLAGS.SUCCESS) {
                    Log.d("check", "ConsumeFinisihedListener: setup line 139");
                    Log.d("payment", "register to tournament done");
                    MainStorageUtil mainStorageUtil = MainStorageUtil.getInstance(context);
                    ActiveTournamentModel model = response.getTournamentModel();
                    // Reloads the stored tournament rather than reusing the earlier copy, then
                    // copies in only the participant count from the server's model before saving
                    // it back.
                    tournamentModel = mainStorageUtil.getActiveTournamentModel(context);

                    if(model != null && tournamentModel != null) {
                        tournamentModel.setJoinedParticipantsCount(model.getJoinedParticipantsCount());
                    }
                    mainStorageUtil = MainStorageUtil.getInstance(context);
                    mainStorageUtil.setActiveTournamentModel(context, tournamentModel);
                    mainStorageUtil.setIsUserRegisteredToTournament(1);

                    // Called last, after the tournament is saved and the user is marked as
                    // registered, so the report step reads the updated tournamentModel.
                    inAppPurchase();
                }

            }

            @Override
            public void onFailure(Call<IsUserRegisteredToTournamentResponse> call, Throwable t) {
                GeneralUtils.dismissDialog();
                Log.d("check", "OnFailure setup line 153");
                GeneralUtils.showAlert(context,context.getString(R.string.call_fail_error));
            }
        });
    }

    /**
     * Reports the purchase to the server and stores the returned gem balance.
     */
    private void inAppPurchase() {

        String userId = StorageUtils.getDataFromPreferences("id", "", context);
        String sessionId = StorageUtils.getDataFromPreferences("session_id", "", context);
        String price = "100";


        WitsAPIController.inAppPurchase(userId, sessionId, price, new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> callResponse) {

                GeneralUtils.dismissDialog();

                try {
                    Log.d("check", "inAppPurchase: setup line 166");
                    Log.d("payment", "inAppPurchase done");
                    // body() is null for non-2xx responses, so that case throws here and ends in
                    // the catch below, after the dialog has already been closed.
                    String response = callResponse.body().string();
                    Log.i("WITS", "response is: " + response);

                    JSONObject jsonObject = new JSONObject(response);

                    // A missing or non-integer "flag" key makes getInt throw, which the catch
                    // below only prints.
                    Constants.FLAGS flag = GeneralUtils.returnFlag(jsonObject.getInt("flag"));

                    if (flag == Constants.FLAGS.SUCCESS) {
                        UserModel userModel = MainStorageUtil.getInstance(context).getUserModel();

                        String email = "";

                        if(userModel != null)
                            email = userModel.getEmail();


                        Log.d("check", "inAppPurchase: setup line 174");
                        JSONObject data = jsonObject.getJSONObject("data");
                        String gems = data.getString("current_points");

                        // Read before any premium upgrade below, so the analytics events record
                        // the status from before this purchase.
                        boolean becamePremium = GeneralUtils.isPremiumUser(context);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("becamePremium", "" + becamePremium);
                        params.put("gems", gems);
                        params.put("email", email);

                        FlurryAgent.logEvent(context.getResources().getString(R.string.InApp_Purchase),params);


                        Bundle bundle = new Bundle();
                        bundle.putString("becamePremium","" + becamePremium);
                        bundle.putString("gems",gems);
                        bundle.putString("email", email);
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        mFirebaseAnalytics.logEvent(context.getResources().getString(R.string.InApp_Purchase),bundle);

                        int gemsFetchedInInt;

                        // For non-premium users the point string goes through an int round trip,
                        // so "0150" becomes "150"; a non-numeric value throws
                        // NumberFormatException, and the catch skips storing gems and sending the
                        // broadcast.
                        if(!becamePremium)
                        {
                            gemsFetchedInInt =  Integer.parseInt(gems);
                            gems = String.valueOf(gemsFetchedInInt);
                        }

                        if (userModel != null) {
                            userModel.setGems(gems);
                        }

                        // Set only when updateToPremium is started; it then stops the broadcast at
                        // the end of this callback.
                        boolean isDialogShown = false;

                        if (tournamentModel != null) {
                            long startTime = tournamentModel.getStartTime();
                            int state = GeneralUtils.getTournamentState(tournamentModel, startTime);

                            // The popup depends only on the tournament being in the ACTIVE state
                            // and is shown separately from the premium check below.
                            if (state == Constants.TournamentState.ACTIVE.value) {
                                DialogUtils.showPopUpOnTournamentPurchase(context);
                            }

                            // The premium status is read again here rather than reusing
                            // becamePremium; both reflect the stored flag, which
                            // refreshActivityForPremium changes only later.
                            if (GeneralUtils.isPremiumUser(context) == false && tournamentModel.getActiveType().equals(Constants.ActionType.TOURNAMENT_STARTED.value)) {
                                isDialogShown = true;
                                updateToPremium(context, true);
                            }
                        }

                        // Runs whether or not an upgrade was started, so the preference holds the
                        // server's point count before the activity restarts.
                        GeneralUtils.updateCurrencyInPreferences(context, "gems", gems);


                        // The premium upgrade restarts the activity, so no broadcast is needed then
                        if (isDialogShown == false) {
                            sendInAppPurchaseBroadcast();
                        }
                    } else {

                        // Non-success flags are passed on with the server's own "message" text,
                        // and a missing key throws into the catch below.
                        GeneralUtils.handleFlag(context, flag, jsonObject.getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GeneralUtils.dismissDialog();
            }

        });
    }


    /**
     *
     * @param context Context
     * @param isFromInApp whether the upgrade comes from an in-app purchase
     */
    private void updateToPremium(final Context context, final boolean isFromInApp) {

        // The check avoids opening a second loading dialog when one is already showing;
        // inAppPurchase closes its dialog before calling this.
        if (GeneralUtils.isLoadingShown() == false )
            GeneralUtils.showLoading(context);

        String userId = StorageUtils.getDataFromPreferences("id", "", context);
        String sessionId = StorageUtils.getDataFromPreferences("session_id", "", context);

        WitsAPIController.updatePremiumKey(userId, sessionId, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> callResponse) {

                GeneralUtils.dismissDialog();

                try {

                    String response = callResponse.body().string();
                    Log.i("WITS", "response is : " + response);

                    JSONObject jsonObject = new JSONObject(response);

                    Constants.FLAGS flag = GeneralUtils.returnFlag(jsonObject.getInt("flag"));

                    if (flag == Constants.FLAGS.SUCCESS) {

                        Map<String, String> params = new HashMap<String, String>();
                        // Tags the analytics event with where the upgrade came from; in this class
                        // the method is only called with isFromInApp true.
                        params.put("from", isFromInApp ? "In App" : "Option");

                        FlurryAgent.logEvent(context.getResources().getString(R.string.Store_Upgrade_To_Preimum),params);

                        // Only an upgrade that did not come from a purchase writes the fixed "100"
                        // into the gems preference; after a purchase the server's count was
                        // already stored.
                        if (isFromInApp == false) {
                            GeneralUtils.updateCurrencyInPreferences(context, "gems", "100");
                        }
                        // Runs only when the server returns SUCCESS; other flags and errors leave
                        // the user non-premium and the activity as it is.
                        refreshActivityForPremium();

                    } else {
                        GeneralUtils.handleFlag(context, flag, context.getString(R.string.call_fail_error));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    GeneralUtils.handleError(context);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GeneralUtils.dismissDialog();
                GeneralUtils.handleError(context);
            }

        });
    }

    /**
     * Marks the user as premium and restarts MainActivity on the home screen
     */
    private void refreshActivityForPremium() {

        // The premium flag is saved to preferences and to the cached user model before the
        // restart, so the new MainActivity reads the user as premium.
        StorageUtils.saveDataInPreferences("is_premium", "1", context);
        MainStorageUtil.getInstance(context).getUserModel().setIsPremium("1");

        // Posting the restart to a Handler lets the current network callback return before the
        // activity is finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                GeneralUtils.dismissDialog();
                Intent intent = new Intent(context, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so the new
                // MainActivity starts as the only one and opens fragment 0.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fragment_to_open", 0);
                intent.putExtra("is_from", "TOURNAMENT");
                // Calls setDoCloseApp(false) on the current MainActivity before it finishes; the
                // final cast to Activity throws if the shared Context is not an Activity.
                if (context instanceof MainActivity)
                    ((MainActivity) context).setDoCloseApp(false);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });

    }

}
