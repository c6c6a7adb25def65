/*
 * Stand-in for Facebook's Graph API (it can't be reached here): the "me" request answers with the
 * stand-in profile of the signed-in user (LoginManager), in the fields the Graph API uses.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * No request is sent. The object is built from the token's user id and LoginManager's fixed
     * name and email, and the response holds no error.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", token.getUserId());
                    me.put("name", LoginManager.PROFILE_NAME);
                    me.put("email", LoginManager.PROFILE_EMAIL);
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("url", "")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
