/*
 * Stores categories and topics in Realm as two flat tables, CategoryTable and TopicTable, and
 * turns them back into CategoryModel lists with their topics. One shared instance holds a single
 * Realm opened with the default configuration; the with methods create it on the first call and
 * ignore their argument afterwards. Writes commit one transaction per object, and reads group
 * topics under categories by matching cid strings in memory.
 */
package com.brarenor.witsandroidapp.db;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;

public class RealmController {

    /**
     * Null until a with method runs, so getInstance returns null before then.
     */
    private static RealmController instance;
    /**
     * A Realm instance can be used only on the thread that opened it, so every call must come from
     * the thread that first called with.
     */
    private final Realm realm;

    public RealmController(Application application) {
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        realm = Realm.getInstance(config);
    }

    /**
     * On first use the context must be an Activity, or the cast throws ClassCastException; once
     * the instance exists, the context is not touched.
     */
    public static RealmController with(Context context) {
        if (instance == null)
            instance = new RealmController(((Activity) context).getApplication());
        return instance;
    }

    public static RealmController with(Activity activity) {
        if (instance == null) {
            instance = new RealmController(activity.getApplication());
        }
        return instance;
    }

    public static RealmController with(Application application) {
        if (instance == null) {
            instance = new RealmController(application);
        }
        return instance;
    }

    public static RealmController getInstance() {
        return instance;
    }

    public Realm getRealm() {
        return realm;
    }

    public void refresh() {
        realm.refresh();
    }

    public void clearAll() {
        realm.beginTransaction();
        realm.commitTransaction();
    }

    public RealmResults<CategoryTable> getCategories() {
        return realm.where(CategoryTable.class).findAll();
    }

    public CategoryTable getCategory(String cid) {
        return realm.where(CategoryTable.class).equalTo("id", cid).findFirst();
    }

    public RealmResults<CategoryTable> queryedCategory() {
        return realm.where(CategoryTable.class)
                .contains("author", "Author 0")
                .or()
                .contains("title", "Realm")
                .findAll();
    }

    /**
     * Each category commits before its topics are written, so the stored-topic count in setTopics
     * includes the topics of earlier categories in the list; a failure partway leaves earlier
     * categories committed.
     */
    public void setCategories(ArrayList<CategoryModel> categories) {
        for (int i = 0; i < categories.size(); i++) {
            CategoryModel cm = categories.get(i);
            CategoryTable category = new CategoryTable(
                    i + 1 + System.currentTimeMillis(),
                    cm.getTitle(),
                    cm.getId(),
                    cm.getImage(),
                    cm.getDescription()
            );
            realm.beginTransaction();
            // copyToRealm throws if a stored category already has this key.
            realm.copyToRealm(category);
            realm.commitTransaction();

            ArrayList<TopicsModel> topicsModels = cm.getTopicsModelArrayList();
            setTopics(topicsModels);
        }
    }

    public void setTopics(ArrayList<TopicsModel> topicsModels) {
        // Counted once before the loop: with 2 topics already stored at millisecond 1000, three
        // new topics get keys 1003, 1004 and 1005.
        long stored = realm.where(TopicTable.class).findAll().size();
        for (int i = 0; i < topicsModels.size(); i++) {
            TopicsModel tm = topicsModels.get(i);
            // Key = topics already stored (those before this call, plus i written in it) + 1 +
            // current millis, so topics of several categories written within the same
            // millisecond still get distinct keys.
            TopicTable topic = new TopicTable(
                    stored + i + 1 + System.currentTimeMillis(),
                    tm.getTitle(),
                    tm.getCid(),
                    tm.getId(),
                    tm.getImage(),
                    tm.getDescription()
            );
            realm.beginTransaction();
            realm.copyToRealm(topic);
            realm.commitTransaction();
        }
    }

    public boolean hasCategory() {
        return false;
    }

    /**
     * Loads and converts every topic once, then hands that list to each category's filter, so the
     * work grows with categories times topics.
     */
    public ArrayList<CategoryModel> getCategoriesLst() {
        RealmResults<TopicTable> topicTables = realm.where(TopicTable.class).findAll();
        RealmResults<CategoryTable> categoryTables = realm.where(CategoryTable.class).findAll();

        ArrayList<CategoryModel> categoryModels = new ArrayList<>();
        ArrayList<TopicsModel> topicsModels = new ArrayList<>();

        for (int i = 0; i < topicTables.size(); i++) {
            TopicTable topicTable = topicTables.get(i);
            TopicsModel tm = new TopicsModel(
                    topicTable.getTitle(),
                    topicTable.getTid(),
                    topicTable.getCid(),
                    topicTable.getImage(),
                    topicTable.getDescription()
            );

            topicsModels.add(tm);
        }

        for (int i = 0; i < categoryTables.size(); i++) {
            CategoryTable ct = categoryTables.get(i);
            CategoryModel model = new CategoryModel(
                    ct.getTitle(),
                    ct.getCid(),
                    ct.getImage(),
                    ct.getDescription(),
                    getTopicsFromCategoryId(ct.getCid(), topicsModels)
            );
            categoryModels.add(model);
        }
        return categoryModels;
    }

    /**
     * A category with a null cid matches nothing, but every stored topic needs a non-null cid,
     * because equals is called on it.
     */
    private ArrayList<TopicsModel> getTopicsFromCategoryId(String cid, ArrayList<TopicsModel> topicsModels) {
        ArrayList<TopicsModel> topics = new ArrayList<>();
        for (int i = 0; i < topicsModels.size(); i++) {
            if (topicsModels.get(i).getCid().equals(cid)) {
                topics.add(topicsModels.get(i));
            }
        }
        return topics;
    }
}
