/*
 * Maps the store reply into its categories, each holding its own items, along with the usual flag
 * and message.
 */
package com.brarenor.witsandroidapp.modelClasses.response;

import com.brarenor.witsandroidapp.modelClasses.StoreCategoryModel;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * getRewardsList: the reward categories of the store.
 */
public class StoreMainResponse {
    @SerializedName("flag")
    private int flag;
    @SerializedName("message")
    private String message;
    /**
     * Read from the "categories" key, and null when the reply lacks it.
     */
    @SerializedName("categories")
    private ArrayList<StoreCategoryModel> categoryModelList;

    public ArrayList<StoreCategoryModel> getCategoryModelList() {
        return categoryModelList;
    }

    public int getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }
}
