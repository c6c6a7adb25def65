/*
 * Pairs a store tab's id and title with the items Gson reads from its "rewards" array, each one a
 * StoreCategoryItemModel.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * A tab of the store with its items.
 */
public class StoreCategoryModel {
    @SerializedName("id")
    private String id;
    @SerializedName("category_title")
    private String categoryTitle;
    @SerializedName("rewards")
    private ArrayList<StoreCategoryItemModel> storeCategoryItemList;

    public StoreCategoryModel(String id, String categoryTitle, ArrayList<StoreCategoryItemModel> storeCategoryItemList) {
        this.id = id;
        this.categoryTitle = categoryTitle;
        this.storeCategoryItemList = storeCategoryItemList;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    /**
     * Hands back the stored list itself, so a caller's changes show in this model. It is null when
     * the reply had no "rewards" key.
     */
    public ArrayList<StoreCategoryItemModel> getStoreCategoryItemList() {
        return storeCategoryItemList;
    }
}
