/*
 * Keeps categories and their topics in a local SQLite database of two tables, linked by a text cid
 * column rather than by a foreign key. Writes flatten each CategoryModel and its topic list into
 * rows, with one insert per row and no surrounding transaction. Reads rebuild the models and query
 * the topic table once for each category row. Methods fetch the database from SQLiteOpenHelper,
 * which keeps one connection open until closeDB closes it.
 */
package com.brarenor.witsandroidapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brarenor.witsandroidapp.modelClasses.CategoryModel;
import com.brarenor.witsandroidapp.modelClasses.TopicsModel;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "contactsManager";

    // Table Names
    private static final String TABLE_CATEGORY = "category";
    private static final String TABLE_TOPIC = "topic";

    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    /**
     * cid links a topic row to its category: it holds the category model's id, not the SQLite row
     * id in KEY_ID.
     */
    private static final String KEY_CID = "cid";
    private static final String KEY_TID = "tid";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IS_USER_FAV = "is_user_fav";

    // category table create statement
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE "
            + TABLE_CATEGORY + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE
            + " TEXT," + KEY_CID + " TEXT," + KEY_IMAGE + " TEXT," + KEY_DESCRIPTION + " TEXT" + ")";

    /**
     * KEY_ID is INTEGER PRIMARY KEY, which SQLite aliases to the rowid and fills in itself because
     * neither insert puts it; cid has no unique constraint, so repeated saves add duplicate rows.
     */
    private static final String CREATE_TABLE_TOPIC = "CREATE TABLE "
            + TABLE_TOPIC + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE
            + " TEXT," + KEY_CID + " TEXT," + KEY_TID + " TEXT," + KEY_IMAGE + " TEXT," + KEY_DESCRIPTION + " TEXT,"
            + KEY_IS_USER_FAV + " INTEGER" + ")";

    public DatabaseHelper(Context context) {
        // Any change to the create statements needs DATABASE_VERSION raised, because onCreate runs
        // only when the database file is first created and existing installs would keep the old
        // tables.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_TABLE_CATEGORY);
        db.execSQL(CREATE_TABLE_TOPIC);
    }

    /**
     * Runs when DATABASE_VERSION exceeds the stored version; it drops both tables, so every saved
     * category and topic is lost and has to be saved again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPIC);

        // create new tables
        onCreate(db);
    }

    /**
     * Inserts each category with its topics in list order; if a later insert fails, earlier rows
     * stay, and calling this twice with the same list stores every row twice.
     */
    public void saveCategory(ArrayList<CategoryModel> categoryModelArrayList) {
        for (CategoryModel categoryModel : categoryModelArrayList) {
            createCategory(categoryModel);
        }
    }

    public long createCategory(CategoryModel categoryModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CID, categoryModel.getId());
        values.put(KEY_TITLE, categoryModel.getTitle());
        values.put(KEY_DESCRIPTION, categoryModel.getDescription());
        values.put(KEY_IMAGE, categoryModel.getImage());

        // Topics are inserted before the category row, each under the category's id as cid; the
        // return value covers only the category insert, giving its row id or -1 if that insert
        // failed.
        for (TopicsModel topicsModel : categoryModel.getTopicsModelArrayList()) {
            createTopic(topicsModel, categoryModel.getId());
        }

        // insert row
        return db.insert(TABLE_CATEGORY, null, values);
    }

    public long createTopic(TopicsModel topicsModel, String cid) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CID, cid);
        values.put(KEY_TID, topicsModel.getId());
        values.put(KEY_TITLE, topicsModel.getTitle());
        values.put(KEY_DESCRIPTION, topicsModel.getDescription());
        values.put(KEY_IMAGE, topicsModel.getImage());
        values.put(KEY_IS_USER_FAV, topicsModel.isUserFavorite());

        // insert row
        return db.insert(TABLE_TOPIC, null, values);
    }

    /*
     * get single category
     */
    public CategoryModel getCategory(long categoryId) {
        // Looks up by SQLite row id, not by cid. The returned model has no topics attached, and
        // no row with that id gives null.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORY + " WHERE "
                + KEY_ID + " = " + categoryId;

        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        CategoryModel category = new CategoryModel();
        // The model's id is filled from cid, so the row id passed in does not come back in the
        // result.
        category.setId(c.getString(c.getColumnIndex(KEY_CID)));
        category.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
        category.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
        category.setImage(c.getString(c.getColumnIndex(KEY_IMAGE)));
        c.close();

        return category;
    }

    /*
     * getting all categories
     * */
    public ArrayList<CategoryModel> getAllCategories() {
        ArrayList<CategoryModel> categoryModelArrayList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORY;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                CategoryModel category = new CategoryModel();
                // cid is read once and serves as both the model id and the key for the
                // per-category topic query, which runs while this cursor is still open.
                String cid = c.getString(c.getColumnIndex(KEY_CID));
                category.setId(cid);
                category.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                category.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
                category.setImage(c.getString(c.getColumnIndex(KEY_IMAGE)));
                category.setTopicsModelArrayList(getAllTopicsByCID(cid));

                // adding to list
                categoryModelArrayList.add(category);
            } while (c.moveToNext());
        }
        c.close();

        return categoryModelArrayList;
    }

    /*
     * getting all topics of a single category
     * */
    public ArrayList<TopicsModel> getAllTopicsByCID(String cid) {
        ArrayList<TopicsModel> topicsModels = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC + " WHERE "
                + KEY_CID + " = ?";

        Log.e(LOG, selectQuery);

        // a null id never matches any row
        if (cid == null) {
            return topicsModels;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // cid is passed as a bound argument, so its text is compared as a value and never parsed
        // as SQL.
        Cursor c = db.rawQuery(selectQuery, new String[]{cid});

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                TopicsModel topic = new TopicsModel();
                topic.setId(c.getString(c.getColumnIndex(KEY_TID)));
                topic.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                topic.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
                topic.setImage(c.getString(c.getColumnIndex(KEY_IMAGE)));
                topic.setCid(c.getString(c.getColumnIndex(KEY_CID)));
                // The favourite flag comes back as an int from the INTEGER column.
                topic.setUserFavorite(c.getInt(c.getColumnIndex(KEY_IS_USER_FAV)));

                // adding to list
                topicsModels.add(topic);
            } while (c.moveToNext());
        }
        c.close();

        return topicsModels;
    }

    /**
     * get category count
     */
    public int getCategoryCount() {
        // Counts by reading every category row into the cursor; getCount gives the number of rows,
        // and 0 for an empty table.
        String countQuery = "SELECT  * FROM " + TABLE_CATEGORY;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    // closing database
    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, so this may open it only to
        // close it; a later getter call on this helper reopens it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    // delete data from table and keep table structure
    public void deleteDataFromTable() {
        SQLiteDatabase db = this.getReadableDatabase();
        // A where clause of "1" matches every row; both tables keep their schema, so later saves
        // do not need onCreate.
        db.delete(TABLE_CATEGORY, "1", null);
        db.delete(TABLE_TOPIC, "1", null);
    }
}
