/*
 * Registers the device for push messages as a side effect of construction. The constructor asks
 * Firebase Messaging for the push token. When the token arrives, it posts it through
 * WitsAPIController.notificationRegistration with the stored user id, session id, the platform
 * string "android" and the device id. Both steps are asynchronous, and the outcome is only logged.
 */
package com.brarenor.witsandroidapp;

import android.content.Context;
import android.util.Log;

import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.web.WitsAPIController;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers this device for push messages: fetches its push token and sends it to the server for
 * the signed-in user.
 */
public class GCMClass {

    public GCMClass(final Context context) {
        // Only a success listener is attached, so a failed token fetch registers nothing and logs
        // nothing.
        FirebaseMessaging.getInstance(context).getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // The id and session_id preferences are read when the token arrives, not when the
                // object is built, and an empty string is sent for any that is not stored.
                WitsAPIController.notificationRegistration(StorageUtils.getDataFromPreferences("id", "", context),
                        StorageUtils.getDataFromPreferences("session_id", "", context), token, "android",
                        GeneralUtils.getDeviceId(context), new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // isSuccessful is true only for an HTTP 2xx status; the response
                                // body is never read.
                                Log.i("WITS", "push token registered: " + response.isSuccessful());
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.w("WITS", "push token not registered", t);
                            }
                        });
            }
        });
    }
}
