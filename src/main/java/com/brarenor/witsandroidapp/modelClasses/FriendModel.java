/*
 * A row for a friends list or ranking, with JSON keys mapped through the annotations. It is
 * Serializable, so it can travel in an Intent or Bundle. There are two kinds of row: the
 * ten-argument constructor builds a user row, and the type-and-label constructor builds a header
 * row with every user field left null.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.brarenor.witsandroidapp.utils.Constants;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A user in the friends list or a ranking. A HEADER row only has a label; status is one of
 * Constants.USER_STATUS.
 */
public class FriendModel implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("gems")
    private String gems;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("profile_image")
    private String profileImage;
    /**
     * The rank, gems and is_premium values are kept as the strings received; nothing here converts
     * them.
     */
    @SerializedName("rank")
    private String rank;
    @SerializedName("is_premium")
    private String isPremium;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("status")
    private String status;
    @SerializedName("country")
    private String country;
    /**
     * The field keeps the JSON key's underscore spelling, and so does its getter, getDate_time.
     */
    @SerializedName("date_time")
    private String date_time;
    /**
     * The user constructor leaves type null, so code that tells rows apart by getType sees null
     * for those rows unless setType is called.
     */
    private Constants.MODEL_TYPE type;
    private String label;

    public FriendModel(String id, String gems, String displayName, String profileImage, String rank, String isPremium, String userName, String status, String country, String date_time) {
        this.id = id;
        this.gems = gems;
        this.displayName = displayName;
        this.profileImage = profileImage;
        this.rank = rank;
        this.isPremium = isPremium;
        this.userName = userName;
        this.status = status;
        this.country = country;
        this.date_time = date_time;
    }

    public FriendModel(Constants.MODEL_TYPE type, String label) {
        this.type = type;
        this.label = label;
    }

    public String getCountry() {
        return country;
    }

    public String getDate_time() {
        return date_time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGems() {
        return gems;
    }

    public String getId() {
        return id;
    }

    public String getIsPremium() {
        return isPremium;
    }

    public String getLabel() {
        return label;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getRank() {
        return rank;
    }

    public String getStatus() {
        return status;
    }

    public Constants.MODEL_TYPE getType() {
        return type;
    }

    /**
     * Status is the only user field with a setter, so a row's status can change in place while its
     * other fields stay as received.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(Constants.MODEL_TYPE type) {
        this.type = type;
    }
}
