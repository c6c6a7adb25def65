/*
 * Holds one store entry, either read by Gson from a category's "rewards" array or built by hand
 * for a gem pack through the constructor. Every field is a String, prices and counts included, so
 * callers parse them as needed. Only id, name, description, image and unlock price have getters.
 */
package com.brarenor.witsandroidapp.modelClasses;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * A store item: a reward of a category, or a gem pack (id "-1", name the gem count,
 * description its SKU and image a drawable id).
 */
public class StoreCategoryItemModel implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String image;
    /**
     * Text as sent under "unlock_price". categoryId, quantity and status are stored too, but no
     * getter here reads them back.
     */
    @SerializedName("unlock_price")
    private String unlockPrice;
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("status")
    private String status;

    public StoreCategoryItemModel(String id, String name, String description, String image, String unlockPrice, String categoryId, String quantity, String status) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.image = image;
        this.unlockPrice = unlockPrice;
        this.categoryId = categoryId;
        this.quantity = quantity;
        this.status = status;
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

    public String getName() {
        return name;
    }

    public String getUnlockPrice() {
        return unlockPrice;
    }
}
