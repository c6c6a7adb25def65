/*
 * Fetches the data of one encounter from the server and hands the raw reply text to a Delegate.
 * The constructor stores the context, listener, function name and encounter id, then starts the
 * request itself, so creating an instance is the whole call. The user id, session id and language
 * are read from stored preferences at that moment. Errors and failed calls go to
 * GeneralUtils.handleError, and the listener only ever receives a body.
 */
package com.brarenor.witsandroidapp;

import android.content.Context;
import android.util.Log;

import com.brarenor.witsandroidapp.utils.GeneralUtils;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.brarenor.witsandroidapp.views.Delegate;
import com.brarenor.witsandroidapp.web.WitsAPIController;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExecuteEncounterTask {
    String encounterId;
    String functionName;
    Delegate listener;
    private int type = -1;
    private Context act;

    public ExecuteEncounterTask(Context c, Delegate listener, String functionName, String encounterId) {
        Log.i("check", "In ExecuteEncounterTask");
        this.act = c;
        this.functionName = functionName;
        this.listener = listener;
        this.encounterId = encounterId;
        // The request is started from the constructor, so callers need no separate call.
        execute();

    }

    private void execute() {
        // Missing preferences are sent as empty strings; nothing here checks for a logged-in user.
        String userId = StorageUtils.getDataFromPreferences("id", "", act);
        String sessionId = StorageUtils.getDataFromPreferences("session_id", "", act);
        String language = StorageUtils.getLanguage(act);
        WitsAPIController.getPendingMatchData(functionName, userId, sessionId, encounterId, language, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // If reading the body throws IOException, it is only logged and the listener is
                // never called. A reply without a body (an error status) is handled as a failure.
                if (response.body() == null) {
                    GeneralUtils.handleError(act);
                    return;
                }
                try {
                    listener.callback(response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Covers transport failures such as no connection or a timeout, with the same
                // general error as a missing body.
                GeneralUtils.handleError(act);
            }
        });
    }
}
