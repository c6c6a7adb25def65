/*
 * A push message's data payload with getters only, filled from the annotated JSON keys. It is
 * Serializable, so it can be put into an Intent or Bundle. notificationType is the one numeric
 * field; every other value, including counts and times, stays a string.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * The "data" of a push message. notificationType tells what it is about: 0 a challenge, 1 a friend
 * request, 420 an accepted request, 5 a rematch, 8 a new pending encounter, 10 an encounter done,
 * 15 to 17 tournament news.
 */
public class NotificationModel implements Serializable {
    /**
     * A primitive int, so a payload without notificationType reads as 0, the same value the class
     * comment gives a challenge.
     */
    @SerializedName("notificationType")
    private int notificationType;
    @SerializedName("message")
    private String message;
    @SerializedName("custom_message")
    private String customMessage;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("profile_image")
    private String profileImage;
    @SerializedName("country")
    private String country;
    @SerializedName("encounter_id")
    private String encounterId;
    /**
     * The occur time, valid-till time and current time are kept as the server's strings; nothing
     * here parses or compares them.
     */
    @SerializedName("encounter_occur_time")
    private String encounterOccurTime;
    @SerializedName("valid_till")
    private String validTill;
    @SerializedName("current_time")
    private String currentTime;
    @SerializedName("topic_name")
    private String topicName;
    @SerializedName("category_name")
    private String categoryName;
    /**
     * challengeId and encounterId are separate fields, so either can be absent and read as null
     * depending on the message.
     */
    @SerializedName("challenge_id")
    private String challengeId;
    @SerializedName("request_type")
    private String requestType;
    @SerializedName("type")
    private String type;
    @SerializedName("type_id")
    private String typeId;
    /**
     * Current points and total gems are strings, unlike the int notificationType.
     */
    @SerializedName("current_points")
    private String currentPoints;
    @SerializedName("total_gems")
    private String totalGems;

    public String getCategoryName() {
        return categoryName;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrentPoints() {
        return currentPoints;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public String getEncounterOccurTime() {
        return encounterOccurTime;
    }

    public String getMessage() {
        return message;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getTotalGems() {
        return totalGems;
    }

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getValidTill() {
        return validTill;
    }
}
