/*
 * Runs Robolectric checks that need no screen: one exercises the SQLite helper and the Realm
 * store, the other two text helpers. The first test asks DatabaseHelper for a category that was
 * never stored, then saves two categories of one topic each through RealmController and reads the
 * topic rows back. The second checks TextUtils on a repeated digit string and on an empty builder.
 */
package com.brarenor.witsandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarenor.witsandroidapp.db.DatabaseHelper;
import com.brarenor.witsandroidapp.db.RealmController;
import com.brarenor.witsandroidapp.db.TopicTable;
import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;
import com.brarenor.witsandroidapp.utils.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules of the local stores and of the text checks, which no screen reaches today. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void theStoresFindNoMissingRowAndKeyEveryTopicApart() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // A category id that was never stored gives null rather than a row or an exception.
        assertNull(db.getCategory(99));
        db.close();

        ArrayList<CategoryModel> categories = new ArrayList<>();
        for (String id : new String[]{"1", "2"}) {
            TopicsModel topic = new TopicsModel("Topic " + id, id, id, "", "");
            categories.add(new CategoryModel("Category " + id, id, "", "", new ArrayList<>(Arrays.asList(topic))));
        }
        RealmController realm = RealmController.with(RuntimeEnvironment.getApplication());
        // Two categories, each holding one topic, are written through RealmController into Realm.
        realm.setCategories(categories);
        Set<Long> keys = new HashSet<>();
        List<TopicTable> topics = realm.getRealm().where(TopicTable.class).findAll();
        for (TopicTable topic : topics) keys.add(topic.getId());
        // The ids go into a set, so if two topic rows shared a key the set would come out smaller
        // than the row list.
        assertEquals(topics.size(), keys.size());
    }

    @Test
    public void shortOrEmptyTextIsHandled() {
        // "123123" must not count as a silver number.
        assertFalse(TextUtils.isSilverNumber("123123"));
        // The cast picks the CharSequence overload; an empty StringBuilder must count as empty.
        assertTrue(TextUtils.isEmpty((CharSequence) new StringBuilder()));
    }
}
