/*
 * Realm-persisted record of one topic, written by RealmController.setTopics and read back in
 * getCategoriesLst, where its cid decides which category it is listed under.
 */
package com.brarenor.witsandroidapp.db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TopicTable extends RealmObject {
    /**
     * Must be unique per row. It is generated in RealmController.setTopics from the number of
     * stored topics plus the current time.
     */
    @PrimaryKey
    private long id;

    private String title;

    /**
     * Holds the category model id copied from the topic model; getCategoriesLst compares it with
     * CategoryTable.cid by calling equals on it, so it must not be null.
     */
    private String cid;

    private String tid;

    private String image;

    private String description;

    public TopicTable() {
    }

    /**
     * cid comes before tid here, and setTopics passes the topic's cid and then its own id in that
     * order, so the two must keep this order.
     */
    public TopicTable(long id, String title, String cid, String tid, String image, String description) {
        this.id = id;
        this.title = title;
        this.cid = cid;
        this.tid = tid;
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

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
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
