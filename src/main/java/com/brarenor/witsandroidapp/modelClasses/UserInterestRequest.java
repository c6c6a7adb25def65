/*
 * Builds a request body that Gson turns into JSON with method, user_id, session_id and a topics
 * array. The constructor keeps the given list itself rather than a copy, and the getter hands back
 * that same list, so edits made by either side show up in the serialized output.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserInterestRequest {
    @SerializedName("method")
    private String method;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("topics")
    private ArrayList<UserInterestTopicModel> interestTopicModels;

    public UserInterestRequest(String method, String userId, String sessionId, ArrayList<UserInterestTopicModel> interestTopicModels) {
        this.method = method;
        this.userId = userId;
        this.sessionId = sessionId;
        this.interestTopicModels = interestTopicModels;
    }

    public String getMethod() {
        return method;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ArrayList<UserInterestTopicModel> getInterestTopicModels() {
        return interestTopicModels;
    }
}
