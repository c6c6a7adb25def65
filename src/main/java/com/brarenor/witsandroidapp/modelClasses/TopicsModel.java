/*
 * Carries one topic, either read by Gson or built with the five-argument constructor, and lets
 * screens edit it through the setters. The empty constructor lets an instance be filled field by
 * field. The category title arrives only through Gson, and the favourite mark through Gson or
 * setUserFavorite.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;

/**
 * A topic of a category. userFavorite is 1 when the user picked it as a favourite.
 */
public class TopicsModel {
    @SerializedName("title")
    private String title;
    @SerializedName("id")
    private String id;
    /**
     * Id of the category the topic belongs to, under the server's "cid" key.
     */
    @SerializedName("cid")
    private String cid;
    @SerializedName("image")
    private String image;
    @SerializedName("description")
    private String description;
    @SerializedName("category_title")
    private String categoryTitle;
    /**
     * An int, not a boolean. It stays 0 when the key is absent, since Gson leaves an unset int at
     * zero.
     */
    @SerializedName("is_user_favorite")
    private int userFavorite;

    public TopicsModel() {
    }

    public TopicsModel(String title, String id, String cid, String image, String description) {
        this.title = title;
        this.id = id;
        this.cid = cid;
        this.image = image;
        this.description = description;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getCid() {
        return cid;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Gives the raw number rather than a boolean, so callers test it against 1.
     */
    public int isUserFavorite() {
        return userFavorite;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserFavorite(int userFavorite) {
        this.userFavorite = userFavorite;
    }
}
