/*
 * Wraps a single topic id so Gson writes it as an object with a "topic_id" key inside the
 * request's list.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

/**
 * One favourite topic in a UserInterestRequest.
 */
public class UserInterestTopicModel {
    @SerializedName("topic_id")
    private String topicId;

    public UserInterestTopicModel(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicId() {
        return topicId;
    }
}
