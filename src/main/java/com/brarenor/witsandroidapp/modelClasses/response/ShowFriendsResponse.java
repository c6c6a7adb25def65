/*
 * Maps a friends list reply. Gson reads flag and message too, but only the friends have a getter.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.brarenor.witsandroidapp.modelClasses.FriendModel;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * showFriends and searchFriends: the users found.
 */
public class ShowFriendsResponse {
    @SerializedName("flag")
    private int flag;
    @SerializedName("message")
    private String message;
    /**
     * Null if the reply has no "friends" key.
     */
    @SerializedName("friends")
    private ArrayList<FriendModel> friendModelArrayList;

    public ArrayList<FriendModel> getFriendModelArrayList() {
        return friendModelArrayList;
    }
}
