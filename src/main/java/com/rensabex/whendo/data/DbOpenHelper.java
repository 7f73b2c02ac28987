/*
 * Builds the SQLite schema for one account's database and seeds it with a starting notebook that
 * holds one list. SQLiteOpenHelper calls onCreate only when the file does not exist yet, and
 * onUpgrade when DB_VERSION is higher than the version stored in the file. The column and table
 * constants are package-visible so code in the data package can name them in queries instead of
 * repeating the strings.
 */
package com.rensabex.whendo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.rensabex.whendo.R;

/**
 * One database file per account: "localDb.db" for the local notes, "<account>.db" for each Google
 * account. Notebooks hold categories (a Google task list each), categories hold notes (a task each).
 * Positions are the user order: notebooks and categories by index, notes by their index in the
 * category's pre-order list (parent before its children).
 */
class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, which does nothing, so
     * those files would keep the tables created at version 1.
     */
    private static final int DB_VERSION = 1;

    static final String TABLE_NOTEBOOKS = "notebooks";
    static final String TABLE_CATEGORIES = "categories";
    static final String TABLE_NOTES = "notes";
    static final String TABLE_SYNC_STATE = "sync_state";
    static final String TABLE_PENDING_OPS = "pending_ops";

    /**
     * Shared by notebooks, categories, notes and pending_ops; Android's cursor adapters look for a
     * column with exactly this name.
     */
    static final String COL_ID = "_id";
    static final String COL_POSITION = "position";
    static final String COL_TITLE = "title";

    // notebooks
    static final String COL_DEFAULT_CAT_ID = "default_cat_id";

    // categories
    static final String COL_NOTEBOOK_ID = "notebook_id";
    static final String COL_COLOR = "color";
    /**
     * Stored as text, defaulting to ORDER, the same name as Category.SortBy.ORDER that the widget
     * code switches on.
     */
    static final String COL_SORT_BY = "sort_by";
    /**
     * Integer flag, 1 by default, so new categories and notes start expanded.
     */
    static final String COL_EXPANDED = "expanded";
    static final String COL_GTASKLIST_ID = "gtasklist_id";
    /**
     * No NOT NULL or default, so a row stays NULL here and in gtasklist_id until a value is
     * written, as with the seeded category.
     */
    static final String COL_ETAG = "etag";

    // notes (also COL_EXPANDED, COL_GTASKLIST_ID: the list the server task lives in, COL_ETAG)
    static final String COL_CATEGORY_ID = "category_id";
    /**
     * 0 is never a real id because AUTOINCREMENT ids start at 1, so the default points at no note.
     */
    static final String COL_PARENT_ID = "parent_id";
    static final String COL_NOTES = "notes";
    static final String COL_DUE_DATE = "due_date";
    /**
     * A separate flag, because due_time defaults to 0 and 0 alone cannot tell an unset time from a
     * set one.
     */
    static final String COL_DUE_TIME_SET = "due_time_set";
    static final String COL_DUE_TIME = "due_time";
    /**
     * Stored as text names; new notes get the defaults written in onCreate.
     */
    static final String COL_REPEAT = "repeat";
    static final String COL_REMINDER = "reminder";
    static final String COL_SNOOZE = "snooze";
    static final String COL_TIMESTAMP = "timestamp";
    static final String COL_MARKED = "marked";
    static final String COL_URGENT = "urgent";
    static final String COL_GTASK_ID = "gtask_id";

    // sync_state: key/value pairs, e.g. the etag of the task list collection
    static final String COL_KEY = "key";
    static final String COL_VALUE = "value";
    /**
     * One row under this key in sync_state, because the key column is the primary key.
     */
    static final String KEY_LISTS_ETAG = "lists_etag";

    // pending_ops: the Reconcile queue of this account, kept until the server has it
    static final String COL_OP_TYPE = "op_type";
    static final String COL_OP_ARGS = "op_args";

    /**
     * Kept only so onCreate can read the seed titles from string resources.
     */
    private final Context mContext;

    /**
     * name is the database file name; the null factory gives the default cursors.
     */
    DbOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NOTEBOOKS + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TITLE + " TEXT NOT NULL DEFAULT '', "
                + COL_DEFAULT_CAT_ID + " INTEGER NOT NULL DEFAULT 0, "
                + COL_POSITION + " INTEGER NOT NULL DEFAULT 0)");

        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NOTEBOOK_ID + " INTEGER NOT NULL, "
                + COL_TITLE + " TEXT NOT NULL DEFAULT '', "
                + COL_COLOR + " INTEGER NOT NULL DEFAULT 0, "
                + COL_SORT_BY + " TEXT NOT NULL DEFAULT 'ORDER', "
                + COL_EXPANDED + " INTEGER NOT NULL DEFAULT 1, "
                + COL_POSITION + " INTEGER NOT NULL DEFAULT 0, "
                + COL_GTASKLIST_ID + " TEXT, "
                + COL_ETAG + " TEXT)");

        db.execSQL("CREATE TABLE " + TABLE_NOTES + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_CATEGORY_ID + " INTEGER NOT NULL, "
                + COL_PARENT_ID + " INTEGER NOT NULL DEFAULT 0, "
                + COL_POSITION + " INTEGER NOT NULL DEFAULT 0, "
                + COL_TITLE + " TEXT NOT NULL DEFAULT '', "
                + COL_NOTES + " TEXT NOT NULL DEFAULT '', "
                + COL_DUE_DATE + " TEXT NOT NULL DEFAULT '', "
                + COL_DUE_TIME_SET + " INTEGER NOT NULL DEFAULT 0, "
                + COL_DUE_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + COL_REPEAT + " TEXT NOT NULL DEFAULT 'DONT_REPEAT', "
                + COL_REMINDER + " TEXT NOT NULL DEFAULT 'DONT_REMIND', "
                + COL_SNOOZE + " INTEGER NOT NULL DEFAULT 0, "
                + COL_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, "
                + COL_MARKED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_URGENT + " INTEGER NOT NULL DEFAULT 0, "
                + COL_EXPANDED + " INTEGER NOT NULL DEFAULT 1, "
                + COL_GTASK_ID + " TEXT, "
                + COL_GTASKLIST_ID + " TEXT, "
                + COL_ETAG + " TEXT)");
        // Lets reads of one category's notes use the index instead of scanning every note of the
        // account.
        db.execSQL("CREATE INDEX notes_category ON " + TABLE_NOTES + " (" + COL_CATEGORY_ID + ")");

        db.execSQL("CREATE TABLE " + TABLE_SYNC_STATE + " ("
                + COL_KEY + " TEXT PRIMARY KEY, "
                + COL_VALUE + " TEXT)");

        // AUTOINCREMENT ids always increase and are never reused, so ordering by _id gives the
        // order in which ops were queued.
        db.execSQL("CREATE TABLE " + TABLE_PENDING_OPS + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_OP_TYPE + " TEXT NOT NULL, "
                + COL_OP_ARGS + " TEXT NOT NULL)");

        // First run: one notebook holding one list
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, mContext.getString(R.string.notebook));
        values.put(COL_DEFAULT_CAT_ID, 0L);
        values.put(COL_POSITION, 0);
        // Inserted first because the category row below needs this generated id.
        long notebookId = db.insert(TABLE_NOTEBOOKS, null, values);

        values = new ContentValues();
        values.put(COL_NOTEBOOK_ID, notebookId);
        values.put(COL_TITLE, mContext.getString(R.string.db_category_myCategory));
        // Color.TRANSPARENT is 0, the same as the column default.
        values.put(COL_COLOR, Color.TRANSPARENT);
        values.put(COL_POSITION, 0);
        db.insert(TABLE_CATEGORIES, null, values);
    }

    /**
     * Empty body: at version 1 there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }
}
