/*
 * The opposing player shown for an offline encounter, read from the JSON keys in the annotations.
 * It has getters only and is Serializable, so it can be passed in an Intent or Bundle.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * The absent player an offline encounter is played against.
 */
public class InterestedUserModel implements Serializable {
    /**
     * The field and its getter keep the key's spelling, user_id, while displayName and
     * profileImage use camel case.
     */
    @SerializedName("user_id")
    private String user_id;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("profile_image")
    private String profileImage;
    /**
     * The gem count arrives and stays a string.
     */
    @SerializedName("gems")
    private String gems;
    @SerializedName("country")
    private String country;

    public String getCountry() {
        return country;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGems() {
        return gems;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getUser_id() {
        return user_id;
    }
}
