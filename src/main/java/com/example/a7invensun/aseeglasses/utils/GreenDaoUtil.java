/*
 * Wraps the app's SQLite database in one shared SQLiteOpenHelper whose methods fetch the readable
 * or writable database on every call, which opens the file and runs onCreate on first use.
 * Participants and their attribute values sit in user and user_attribute, keyed by project and
 * participant names rather than ids; project attributes sit in attribute_name, with their allowed
 * values in attribute_content linked by attribute_id. Within this class only
 * chooseInsertToNameTable fills those two tables, so the project attribute lists grow from the
 * values participants are given.
 */
package com.example.a7invensun.aseeglasses.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.a7invensun.aseeglasses.MyApplication;
import com.example.a7invensun.aseeglasses.bean.daobean.AttributeNameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.ContentEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.NameEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.RecordEntity;
import com.example.a7invensun.aseeglasses.bean.daobean.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: participants, their attributes, the project attributes with their allowed
 * values, and the recordings. All values are bound as parameters.
 */
public class GreenDaoUtil extends SQLiteOpenHelper {

    private static final String DB_NAME = "aseeglasses.db";
    private static final int DB_VERSION = 1;

    private static GreenDaoUtil instance;

    private GreenDaoUtil(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Created on the first call and kept for the rest of the process; synchronized so two threads
     * get the same helper.
     */
    public static synchronized GreenDaoUtil getInstance() {
        if (instance == null) {
            instance = new GreenDaoUtil(MyApplication.getContext());
        }
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet, so changes here reach only fresh
     * installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A participant is one row per project and name; an attribute one row per participant and
        // attribute name.
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, experiment_name TEXT,"
                + " name TEXT, UNIQUE(experiment_name, name))");
        // This three-column UNIQUE key lets CONFLICT_REPLACE in chooseInsertToNameTable overwrite
        // a participant's value instead of adding a second row.
        db.execSQL("CREATE TABLE user_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " experiment_name TEXT, attribute_name TEXT, content TEXT,"
                + " UNIQUE(experiment_name, name, attribute_name))");
        // UNIQUE on the name makes the CONFLICT_IGNORE insert in chooseInsertToNameTable do
        // nothing for a name already listed.
        db.execSQL("CREATE TABLE attribute_name (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " attribute_name TEXT UNIQUE)");
        // No unique key here; duplicate values are kept out only by the NOT EXISTS test in
        // chooseInsertToNameTable.
        db.execSQL("CREATE TABLE attribute_content (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " attribute_id INTEGER, content TEXT)");
        // No unique key, so every insertToRecordTable call adds a row.
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, save_path TEXT,"
                + " video_time TEXT, test_time TEXT, user_name TEXT, experiment_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The project attributes in the order they were added, each with its values.
     */
    public List<AttributeNameEntity> queryFromAttrNameTable() {
        // One readable handle serves both the outer cursor and the inner queries, so the result
        // costs one query plus one per attribute name.
        SQLiteDatabase db = getReadableDatabase();
        List<AttributeNameEntity> list = new ArrayList<>();
        try (Cursor names = db.rawQuery("SELECT id, attribute_name FROM attribute_name ORDER BY id", null)) {
            while (names.moveToNext()) {
                List<ContentEntity> contents = new ArrayList<>();
                try (Cursor c = db.rawQuery("SELECT content FROM attribute_content WHERE attribute_id = ? ORDER BY id",
                        new String[]{String.valueOf(names.getLong(0))})) {
                    while (c.moveToNext()) {
                        contents.add(new ContentEntity(c.getString(0)));
                    }
                }
                // An attribute with no values still appears, with an empty list.
                list.add(new AttributeNameEntity(names.getString(1), contents));
            }
        }
        return list;
    }

    /**
     * The attributes of one participant in one project.
     */
    public List<NameEntity> queryFromNameTable(String username, String projectName) {
        List<NameEntity> list = new ArrayList<>();
        // Rows come back in id order; a value replaced by chooseInsertToNameTable gets a new id
        // and so moves to the end.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name, experiment_name, attribute_name, content"
                        + " FROM user_attribute WHERE name = ? AND experiment_name = ? ORDER BY id",
                new String[]{username, projectName})) {
            while (c.moveToNext()) {
                NameEntity entity = new NameEntity();
                entity.setName(c.getString(0));
                entity.setExperiment_name(c.getString(1));
                entity.setAttribute_name(c.getString(2));
                entity.setContent(c.getString(3));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * The participants of a project in the order they were added.
     */
    public List<UserEntity> queryFromUserTable(String projectName) {
        List<UserEntity> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT name, experiment_name FROM user WHERE experiment_name = ? ORDER BY id",
                new String[]{projectName})) {
            while (c.moveToNext()) {
                UserEntity entity = new UserEntity();
                entity.setName(c.getString(0));
                entity.setExperiment_name(c.getString(1));
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Adds a participant; one already in the project is left as it is.
     */
    public void insertToUserTable(UserEntity user) {
        ContentValues values = new ContentValues();
        values.put("experiment_name", user.getExperiment_name());
        values.put("name", user.getName());
        // UNIQUE(experiment_name, name) makes a repeat insert do nothing and raise no error; the
        // same name may still appear in other projects.
        getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertToRecordTable(RecordEntity record) {
        ContentValues values = new ContentValues();
        values.put("save_path", record.getSavePath());
        values.put("video_time", record.getVideoTime());
        values.put("test_time", record.getTestTime());
        values.put("user_name", record.getUserName());
        values.put("experiment_name", record.getExperiement_name_key());
        getWritableDatabase().insert("record", null, values);
    }

    /**
     * Deletes all attributes of one participant in one project. Note the argument order.
     */
    public void deleteFromNameTableByUser(String projectName, String username) {
        // Only user_attribute rows are removed; the participant's row in user and the project
        // attribute lists stay as they are.
        getWritableDatabase().delete("user_attribute", "experiment_name = ? AND name = ?",
                new String[]{projectName, username});
    }

    /**
     * Stores a participant's attribute, replacing the value the participant had for it, and adds
     * the attribute name and the value to the project attributes when they are not there yet.
     */
    public void chooseInsertToNameTable(NameEntity entity) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", entity.getName());
        values.put("experiment_name", entity.getExperiment_name());
        values.put("attribute_name", entity.getAttribute_name());
        values.put("content", entity.getContent());
        // A row with the same project, name and attribute name is deleted and this one inserted in
        // its place.
        db.insertWithOnConflict("user_attribute", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues name = new ContentValues();
        name.put("attribute_name", entity.getAttribute_name());
        // Must run before the next statement, whose SELECT needs this attribute's id; the three
        // writes are not in one transaction, so each stands on its own.
        db.insertWithOnConflict("attribute_name", null, name, SQLiteDatabase.CONFLICT_IGNORE);
        // Example: attribute gender with value f; the SELECT yields one row (that attribute's id,
        // f) unless attribute_content already holds f for that id, so a second participant with f
        // adds nothing and one with m adds a row.
        db.execSQL("INSERT INTO attribute_content (attribute_id, content) SELECT id, ? FROM attribute_name"
                        + " WHERE attribute_name = ? AND NOT EXISTS (SELECT 1 FROM attribute_content"
                        + " WHERE attribute_id = attribute_name.id AND content = ?)",
                new Object[]{entity.getContent(), entity.getAttribute_name(), entity.getContent()});
    }
}
