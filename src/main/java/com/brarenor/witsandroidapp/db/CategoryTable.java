/*
 * Realm-persisted record of one category: RealmController.setCategories builds it from a
 * CategoryModel, and getCategoriesLst turns it back into one, attaching the topics whose cid
 * matches. Its fields mirror the model's, plus a generated long key.
 */
package com.brarenor.witsandroidapp.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CategoryTable extends RealmObject {

    /**
     * setCategories sets this to index + 1 + current millis, so the third category written at
     * millisecond 5000 gets 5003; copyToRealm throws if the key is already stored.
     */
    @PrimaryKey
    private long id;

    private String title;

    private String cid;

    private String image;

    private String description;

    public CategoryTable() {
    }

    public CategoryTable(long id, String title, String cid, String image, String description) {
        this.id = id;
        this.title = title;
        this.cid = cid;
        this.image = image;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
