/*
 * A topic category with title, id, image, description and its topic list, mapped from the JSON
 * keys in the annotations. The no-argument constructor and setters let it be filled field by
 * field, and the full constructor sets everything at once.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * A category of topics, from the home content, the database or Realm.
 */
public class CategoryModel {
    @SerializedName("title")
    private String title;
    @SerializedName("id")
    private String id;
    @SerializedName("image")
    private String image;
    @SerializedName("description")
    private String description;
    /**
     * The JSON key is "topics". It stays null when a response omits it or the no-argument
     * constructor is used.
     */
    @SerializedName("topics")
    private ArrayList<TopicsModel> topicsModelArrayList;

    public CategoryModel() {
    }

    public CategoryModel(String title, String id, String image, String description, ArrayList<TopicsModel> topicsModelArrayList) {
        this.title = title;
        this.id = id;
        this.image = image;
        this.description = description;
        this.topicsModelArrayList = topicsModelArrayList;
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
     * Returns the stored list itself, not a copy, so changes made by a caller show up in this
     * model.
     */
    public ArrayList<TopicsModel> getTopicsModelArrayList() {
        return topicsModelArrayList;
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

    public void setTopicsModelArrayList(ArrayList<TopicsModel> topicsModelArrayList) {
        this.topicsModelArrayList = topicsModelArrayList;
    }
}
