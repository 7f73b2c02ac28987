package com.rensabex.whendo.data;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;
import com.rensabex.whendo.receivers.MyAppWidget;
import com.rensabex.whendo.receivers.MyAppWidgetSmall;
import com.rensabex.whendo.services.MyAlarmService;
import com.rensabex.whendo.services.NotificationService;
import com.rensabex.whendo.util.DateTimeUtility;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's data: notebooks, their categories and the categories' notes, loaded from the database
 * of the selected account ("localDb.db" for local notes, "<account>.db" for a Google account).
 * Every change is made on the in-memory model and written to the database at once. In account mode
 * every change is also queued as a Reconcile operation, which a sync replays on Google Tasks.
 */
public class DataProvider {

    /**
     * Stored widget sort values, parallel to R.array.sort_by_options and Category.SortBy.
     */
    public static final String[] mSortByList = {"ORDER", "DUEDATE", "URGENT", "ALPHABETIC"};
    /**
     * Stored widget theme values, parallel to R.array.theme. Entry 0 is the light theme.
     */
    public static final String[] mThemeList = {"Light", "Dark"};
    /**
     * Stored widget font values, parallel to R.array.font_size. Entry 0 is the default font.
     */
    public static final String[] mFontList = {"Small", "Large"};
    /**
     * Stored small-widget click actions. Entry 0 opens the list, any other starts a new note.
     */
    public static final String[] mOnClickList = {"OpenList", "NewNote"};

    /**
     * Default preferences int: which of the current and overdue notes the status bar shows. The
     * status bar's next button adds one.
     */
    public static final String PREFS_KEY_STATUS_BAR_NOTE = "prefs_status_bar_note";

    /**
     * File name of the local database. It is what getDbName returns in local mode, and the one
     * database for which queueOperation stores and queues nothing.
     */
    public static final String LOCAL_DB = "localDb.db";
    /**
     * Bare name of the local database. dbNameOf maps a null or empty account to it, and
     * getAccounts lists it first when its file exists.
     */
    private static final String LOCAL_ACCOUNT = "localDb";
    /**
     * Key, in the preferences passed to getInstance, that holds the database file name to open at
     * start; a missing key opens LOCAL_DB.
     */
    private static final String DB_SELECTED_ACCOUNT = "DbSelAccnt";
    /**
     * Java system property naming another Tasks server (for example a local replacement).
     */
    private static final String TASKS_ROOT_URL_PROPERTY = "whendo.tasks.rootUrl";

    /**
     * Receives the results of a sync. Every call arrives on the main thread.
     */
    public interface OnGTaskReporter {
        /**
         * successOccurred is true when there was no error or some step had already sent or read
         * something. resyncRequired is true when operations of the synced database are still
         * queued after an error-free run. dbChanged is true when the pull changed the database, so
         * the model is stale until updateFromDB runs.
         */
        void onSyncCompleted(boolean successOccurred, boolean resyncRequired, boolean dbChanged);

        /**
         * Called in place of onSyncCompleted when the run threw. successOccurred then tells
         * whether an earlier step had already reached the server or the database.
         */
        void onErrorOccurred(Exception e, boolean successOccurred);

        /**
         * Posted once at the start and once at the end of each run that is not cancelled, so the
         * menu can show the sync state.
         */
        void onInvalidateOptionsMenu();

        Context getContext();
    }

    /**
     * A note subtree by ids only, which the sync thread can use while the model changes.
     */
    static class NoteInternal {
        /**
         * The tree holds only row ids, so moveTaskToList can map the server's answer back to note
         * rows in pre-order without touching the model.
         */
        long id;
        List<NoteInternal> children = new ArrayList<>();

        NoteInternal(long id) {
            this.id = id;
        }
    }

    /**
     * Set once by getInstance(Context, SharedPreferences). The static markNote, timestampNote and
     * changeReminder read it to route a change for the loaded account through the live model.
     */
    private static DataProvider sInstance = null;
    /**
     * One helper per database file, shared by the instance, the static calls and queued operations.
     */
    private static final Map<String, DbOpenHelper> sDbHelpers = new HashMap<>();
    /**
     * One Tasks service per account (and server address).
     */
    private static final Map<String, GTaskAPIHelper> sGTaskHelpers = new HashMap<>();

    /**
     * Application context, so the long-lived instance keeps no activity alive.
     */
    private final Context mContext;
    /**
     * Posts reporter calls from the sync thread onto the main looper.
     */
    private final Handler mMainHandler;
    /**
     * In-memory queue of operations in the order they were made, for every account database loaded
     * in this process. A sync replays and removes them; each entry carries its own helper and
     * service.
     */
    private final Reconcile mReconcile;
    /**
     * Databases whose stored pending operations are already in mReconcile.
     */
    private final HashSet<String> mOpsLoaded = new HashSet<>();

    /**
     * Used for the device's account list and the chooser intent. The sync services build
     * credentials of their own in getGTaskHelper.
     */
    private final GoogleAccountCredential mCredential;
    /**
     * Service of the selected account, null in local mode. Each new SyncThread gets the value
     * current when it starts.
     */
    private GTaskAPIHelper mGTaskAPIHelper = null;
    /**
     * Bare name of the selected account. null means local mode, and then updateFromServer does
     * nothing.
     */
    private String mAccount = null;
    private String mDbName = LOCAL_DB;
    /**
     * Set only by switchDB. db() and queue() use it, so it must point at the database whose model
     * is loaded.
     */
    private DbOpenHelper mDbHelper = null;

    /**
     * The loaded notebooks in user order. This same list is handed out by getNotebooks(), so
     * callers see changes in place.
     */
    private final List<NoteBook> mNotebooks = new ArrayList<>();
    /**
     * Index into mNotebooks. Every category index taken by the instance methods refers to this
     * notebook's categories.
     */
    private int mCurrentNotebook = 0;

    private OnGTaskReporter mReporter = null;
    /**
     * Guards mSyncThread, so cancelling and switching in syncedSwitchAccount cannot interleave
     * with updateFromServer starting a run.
     */
    private final Object mSyncLock = new Object();
    private SyncThread mSyncThread = null;
    /**
     * Read by the UI thread while the sync thread clears it, hence volatile.
     */
    private volatile boolean mSyncInProgress = false;
    /**
     * Checked on the main thread in report. While it is set, results of a running sync are
     * dropped.
     */
    private volatile boolean mBackPressed = false;

    /**
     * Order matters. switchAccount sets the credential and service, switchDB opens the helper and
     * loads the stored operations, and only then does updateFromDB build the model from that
     * database.
     */
    private DataProvider(Context appContext, String dbName) {
        mContext = appContext;
        mMainHandler = new Handler(Looper.getMainLooper());
        mReconcile = new Reconcile();
        mCredential = GoogleAccountCredential.usingOAuth2(appContext, Collections.singleton(TasksScopes.TASKS))
                .setBackOff(new ExponentialBackOff());

        // Any name other than LOCAL_DB is an account database; bareName strips the suffix, so
        // "acct.db" selects account "acct".
        switchAccount(LOCAL_DB.equals(dbName) ? null : bareName(dbName));
        switchDB(dbName);
        updateFromDB();
    }

    /**
     * The loaded provider, or null before any activity created it.
     */
    public static DataProvider getInstance() {
        return sInstance;
    }

    /**
     * Creates the provider once, on the database named by dbPrefs' "DbSelAccnt".
     */
    public static synchronized DataProvider getInstance(Context appContext, SharedPreferences dbPrefs) {
        // Only the first call builds the instance. Later calls ignore both arguments and return
        // the same object, even if the stored database name has changed since.
        if (sInstance == null) {
            // The application context is kept, not the caller's, and a missing preference opens
            // LOCAL_DB.
            sInstance = new DataProvider(appContext.getApplicationContext(), dbPrefs.getString(DB_SELECTED_ACCOUNT, LOCAL_DB));
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The last registered reporter gets the sync results; null stops reporting.
     */
    public void setGTaskReporter(OnGTaskReporter reporter) {
        mReporter = reporter;
        // A newly registered reporter clears the closing flag, so results posted from now on reach
        // it again.
        if (reporter != null) {
            mBackPressed = false;
        }
    }

    /**
     * The home screen is closing: results of a sync still running are not reported to it.
     */
    public void setBackPressed(boolean backPressed) {
        mBackPressed = backPressed;
    }

    /**
     * Due times are kept as instants, so after a time zone or clock change each due time is read
     * again in the device's zone, with the date that it falls on there.
     */
    public void refresh(String timeZoneId) {
        // TimeZone.setDefault changes the default zone of the whole process, which every
        // Calendar.getInstance below and elsewhere then uses. A null id keeps the current default
        // and only re-reads the due times.
        if (timeZoneId != null) {
            TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));
        }
        for (NoteBook notebook : mNotebooks) {
            for (Category category : notebook.getCategories()) {
                for (Note note : category.getNotesOrdered()) {
                    if (note.isDueTimeSet()) {
                        // The new Calendar is in the default zone, so its fields give the local
                        // date of the stored instant. For example, a due time of 23:30 UTC read
                        // after switching to UTC+2 falls at 01:30 on the next day, and dueDate
                        // moves one day later.
                        Calendar dueTime = Calendar.getInstance();
                        dueTime.setTimeInMillis(note.getDueTime().getTimeInMillis());
                        int[] dueDate = note.getDueDateOrig();
                        // The note's own array is reused when it has the three slots; otherwise a
                        // new one is made, so a malformed array cannot cause an index error.
                        if (dueDate == null || dueDate.length != 3) {
                            dueDate = new int[3];
                        }
                        // The slot order is day of month, month, year; the month is Calendar's
                        // zero-based value, the same order the other date code here writes.
                        dueDate[0] = dueTime.get(Calendar.DAY_OF_MONTH);
                        dueDate[1] = dueTime.get(Calendar.MONTH);
                        dueDate[2] = dueTime.get(Calendar.YEAR);
                        note.setDueDate(dueDate, true, dueTime);
                    }
                }
                // The new dates can change the order only for categories sorted by due date;
                // reSortIfRequired sorts again only when DUEDATE is the category's sort.
                category.reSortIfRequired(Category.SortBy.DUEDATE);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Accounts and databases
    // ------------------------------------------------------------------------------------------

    public String getDbName() {
        return mDbName;
    }

    /**
     * account is the bare name: "localDb" for the local database.
     */
    public boolean isAccount(String account) {
        // Compares file names, so isAccount("acct") is true while "acct.db" is open, and
        // isAccount("localDb") is true in local mode. A null account is always false.
        return account != null && mDbName.equals(account + ".db");
    }

    public boolean getLocalMode() {
        return mAccount == null;
    }

    public Account[] getAllAccounts() {
        // The accounts of the type the credential works with, as found on the device.
        return mCredential.getAllAccounts();
    }

    /**
     * Same list without the instance, for callers that run before the provider exists.
     */
    public static Account[] getAllAccounts(Context context) {
        return GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Collections.singleton(TasksScopes.TASKS))
                .getAllAccounts();
    }

    public Intent getChooseAccountIntent() {
        return mCredential.newChooseAccountIntent();
    }

    /**
     * Selects the Google account the sync uses; null is the local mode.
     */
    public void switchAccount(String accountName) {
        // The credential and the service both follow the account. The service comes from the
        // shared cache, so switching back to an account reuses its service.
        mAccount = accountName;
        mCredential.setSelectedAccountName(accountName);
        // In local mode there is no service, and updateFromServer returns before using it.
        mGTaskAPIHelper = accountName == null ? null : getGTaskHelper(mContext, accountName);
    }

    /**
     * Opens the named database, again if it was open and no sync uses it (its file may have been
     * replaced). The model is read by the updateFromDB that follows.
     */
    public void switchDB(String dbName) {
        DbOpenHelper helper;
        // The map is shared with the static paths, so lookup and creation happen under its lock;
        // two threads never create two helpers for one file.
        synchronized (sDbHelpers) {
            helper = sDbHelpers.get(dbName);
            if (helper != null) {
                // Closing drops the open connection, so the next getWritableDatabase opens the
                // file again and sees a replaced file. A running sync may be using the connection,
                // so it is left open then.
                if (!isThreadRunning()) {
                    helper.close();
                }
            } else {
                helper = new DbOpenHelper(mContext, dbName);
                sDbHelpers.put(dbName, helper);
            }
        }
        // The helper is recorded only after it is ready, and the model still shows the old
        // database until updateFromDB runs.
        mDbName = dbName;
        mDbHelper = helper;
        // Stored operations are read only the first time a database is opened in this process;
        // later switches leave the queue as it is.
        loadPendingOperations(dbName, helper);
    }

    /**
     * Stops the running sync and switches account and database, with no sync starting in
     * between, then loads the new model. A stopped sync only finishes the server call it is in,
     * with the database and service of its own account. The last argument is not used (the
     * callers always pass false).
     */
    public void syncedSwitchAccount(String accountName, String dbName, boolean unused) {
        // Holding the lock stops updateFromServer from starting a run with the old helper and
        // service between the cancel and the switch.
        synchronized (mSyncLock) {
            cancelSync();
            switchAccount(accountName);
            switchDB(dbName);
        }
        // The model is rebuilt outside the lock, so a sync started right after the switch already
        // uses the new database.
        updateFromDB();
    }

    /**
     * (Re)loads every notebook, category and note from the database into the live lists. The
     * current notebook stays selected if it still exists, else the first one is.
     */
    public boolean updateFromDB() {
        // The selected notebook is remembered by row id, not by index, because the reload can
        // change indexes. With no notebooks loaded the id stays 0 and matches nothing.
        long currentId = 0;
        if (mCurrentNotebook < mNotebooks.size()) {
            currentId = mNotebooks.get(mCurrentNotebook).getId();
        }
        List<NoteBook> notebooks;
        try {
            // getWritableDatabase is used because ensureNotebooks may insert a notebook or
            // category while the model is built.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            notebooks = loadNotebooks(db);
            ensureNotebooks(db, notebooks);
        } catch (SQLiteException e) {
            // On a database error the old model stays as it was and the caller gets false.
            return false;
        }
        mNotebooks.clear();
        mNotebooks.addAll(notebooks);
        // If the remembered notebook is gone, the first one becomes current.
        mCurrentNotebook = 0;
        for (int i = 0; i < mNotebooks.size(); i++) {
            if (mNotebooks.get(i).getId() == currentId) {
                mCurrentNotebook = i;
                break;
            }
        }
        return true;
    }

    /**
     * Keeps the model's rules after a load: at least one notebook, and at least one category in
     * each notebook.
     */
    private void ensureNotebooks(SQLiteDatabase db, List<NoteBook> notebooks) {
        // With no notebook at all, a notebook titled with the string resource is inserted at
        // position 0, with default category id 0. NOTEBOOK_ADD is not a server operation, so only
        // its category reaches the server.
        if (notebooks.isEmpty()) {
            NoteBook notebook = new NoteBook(new ArrayList<Category>(), mContext.getString(R.string.notebook), 0L);
            notebook.setId(insertNotebook(db, notebook, 0));
            notebooks.add(notebook);
            queue(Reconcile.OpType.NOTEBOOK_ADD, notebook.getId());
        }
        for (NoteBook notebook : notebooks) {
            // Any notebook left with no category gets one at position 0, and its CATEGORY_ADD
            // later creates a task list on the server.
            if (notebook.getCount() == 0) {
                Category category = new Category(null, mContext.getString(R.string.db_category_myCategory), Color.TRANSPARENT);
                category.setId(insertCategory(db, category, notebook.getId(), 0));
                notebook.addCategory(category, 0);
                queue(Reconcile.OpType.CATEGORY_ADD, category.getId());
            }
        }
    }

    /**
     * The model of the bare account's database ("localDb" is the local one), read fresh; an empty
     * list if that database does not exist.
     */
    public static List<NoteBook> getNotebooks(Context context, String account) {
        // The file check comes first, because opening a helper on a missing file would create an
        // empty database.
        String dbName = dbNameOf(account);
        if (!context.getDatabasePath(dbName).exists()) {
            return new ArrayList<>();
        }
        try {
            return loadNotebooks(getDbHelper(context, dbName).getReadableDatabase());
        } catch (SQLiteException e) {
            return new ArrayList<>();
        }
    }

    /**
     * A null or empty account means the local database: dbNameOf(null) is "localDb.db",
     * dbNameOf("acct") is "acct.db".
     */
    private static String dbNameOf(String account) {
        return (account == null || account.isEmpty() ? LOCAL_ACCOUNT : account) + ".db";
    }

    /**
     * Drops the last three characters, so the name must end in ".db": "acct.db" gives "acct" and
     * "localDb.db" gives "localDb".
     */
    private static String bareName(String dbName) {
        return dbName.substring(0, dbName.length() - 3);
    }

    /**
     * Shares sDbHelpers with switchDB, so the instance, the static helpers and queued operations
     * all hold the same helper object for one file. Replay and the sync thread compare helpers by
     * identity.
     */
    private static DbOpenHelper getDbHelper(Context context, String dbName) {
        synchronized (sDbHelpers) {
            DbOpenHelper helper = sDbHelpers.get(dbName);
            if (helper == null) {
                helper = new DbOpenHelper(context.getApplicationContext(), dbName);
                sDbHelpers.put(dbName, helper);
            }
            return helper;
        }
    }

    /**
     * The Tasks service of the account. The server is Google's unless the system property
     * whendo.tasks.rootUrl names another one.
     */
    private static GTaskAPIHelper getGTaskHelper(Context context, String account) {
        // The property is read on each call, and the key includes it. For example, "acct" with no
        // property has key "acct|", while the same account with a local server URL has key
        // "acct|<url>" and its own service. An empty property gives the same key as none.
        String rootUrl = System.getProperty(TASKS_ROOT_URL_PROPERTY);
        String key = account + "|" + (rootUrl == null ? "" : rootUrl);
        synchronized (sGTaskHelpers) {
            GTaskAPIHelper helper = sGTaskHelpers.get(key);
            if (helper == null) {
                // Each service gets a credential of its own with exponential back-off, fixed to
                // the one account. Changing mCredential later does not change which account an
                // existing service uses.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(),
                        Collections.singleton(TasksScopes.TASKS)).setBackOff(new ExponentialBackOff())
                        .setSelectedAccountName(account);
                // The application name sent with requests is the app_name string resource.
                Tasks.Builder builder = new Tasks.Builder(AndroidHttp.newCompatibleTransport(),
                        JacksonFactory.getDefaultInstance(), credential)
                        .setApplicationName(context.getString(R.string.app_name));
                if (rootUrl != null && !rootUrl.isEmpty()) {
                    builder.setRootUrl(rootUrl);
                }
                helper = new GTaskAPIHelper(builder.build());
                sGTaskHelpers.put(key, helper);
            }
            return helper;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Reading and writing the database
    // ------------------------------------------------------------------------------------------

    /**
     * Builds the model in user order. Notes are made in the order their setters need: due date
     * first (it clears reminder and snooze when no time is set), then reminder, snooze and repeat
     * (monthly repeats read the due date), then the tree.
     */
    private static List<NoteBook> loadNotebooks(SQLiteDatabase db) {
        // notes by category, in stored order
        Map<Long, List<Note>> notesByCategory = new HashMap<>();
        Map<Long, Long> parentOf = new HashMap<>();
        // Ordering by category, then position, then id puts each category's notes in stored order,
        // with id breaking ties between equal positions. buildTree relies on that order for
        // sibling order.
        Cursor cursor = db.query(DbOpenHelper.TABLE_NOTES, null, null, null, null, null,
                DbOpenHelper.COL_CATEGORY_ID + ", " + DbOpenHelper.COL_POSITION + ", " + DbOpenHelper.COL_ID);
        try {
            while (cursor.moveToNext()) {
                // The parent link is kept aside in parentOf, because a parent may come later in
                // the cursor than its child.
                Note note = readNote(cursor);
                long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_CATEGORY_ID));
                // A parent id of 0 is what top notes store, and no row has id 0, so buildTree
                // makes such a note a top note.
                parentOf.put(note.getId(), cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_PARENT_ID)));
                List<Note> notes = notesByCategory.get(categoryId);
                if (notes == null) {
                    notes = new ArrayList<>();
                    notesByCategory.put(categoryId, notes);
                }
                notes.add(note);
            }
        } finally {
            cursor.close();
        }

        // Notes are grouped first so that each category can be built with its notes in one step as
        // its row is read.
        Map<Long, List<Category>> categoriesByNotebook = new HashMap<>();
        cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, null, null, null, null, null,
                DbOpenHelper.COL_NOTEBOOK_ID + ", " + DbOpenHelper.COL_POSITION + ", " + DbOpenHelper.COL_ID);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_ID));
                List<Note> notes = notesByCategory.get(id);
                // A category without notes gets an empty list rather than null.
                Category category = new Category(buildTree(notes == null ? new ArrayList<Note>() : notes, parentOf),
                        cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_TITLE)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_COLOR)));
                category.setId(id);
                category.setExpanded(cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_EXPANDED)) != 0);
                // An unknown or null sort name falls back to ORDER.
                category.setSortBy(parseSortBy(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_SORT_BY))));
                long notebookId = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_NOTEBOOK_ID));
                List<Category> categories = categoriesByNotebook.get(notebookId);
                if (categories == null) {
                    categories = new ArrayList<>();
                    categoriesByNotebook.put(notebookId, categories);
                }
                categories.add(category);
            }
        } finally {
            cursor.close();
        }

        // Only categories whose notebook id matches a notebook row end up in the model; the others
        // stay in the map and are dropped.
        List<NoteBook> notebooks = new ArrayList<>();
        cursor = db.query(DbOpenHelper.TABLE_NOTEBOOKS, null, null, null, null, null,
                DbOpenHelper.COL_POSITION + ", " + DbOpenHelper.COL_ID);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_ID));
                List<Category> categories = categoriesByNotebook.get(id);
                // The default category id is stored as a plain number; 0 is what new notebooks
                // get.
                NoteBook notebook = new NoteBook(categories == null ? new ArrayList<Category>() : categories,
                        cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_TITLE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_DEFAULT_CAT_ID)));
                notebook.setId(id);
                notebooks.add(notebook);
            }
        } finally {
            cursor.close();
        }
        return notebooks;
    }

    private static Note readNote(Cursor cursor) {
        // Title and notes come first, because the setters below add to a note that already exists.
        Note note = new Note(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_NOTES)));
        // processDuedate turns the stored text into day, zero-based month and year, or null when
        // the note has no due date. In that case reminder, snooze and repeat columns are not read
        // at all.
        int[] dueDate = DateTimeUtility.processDuedate(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_DUE_DATE)));
        boolean dueTimeSet = cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_DUE_TIME_SET)) != 0;
        if (dueDate != null) {
            note.setDueDate(dueDate, dueTimeSet, cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_DUE_TIME)));
            // Reminder and snooze are read only for a note with a due time; for a date-only note
            // the stored values are ignored.
            if (dueTimeSet) {
                note.setReminderType(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_REMINDER)));
                note.setSnooze(cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_SNOOZE)));
            }
            note.setRepeatTypeAndMask(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_REPEAT)));
        }
        note.setMarkedAndUrgent(cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_MARKED)) != 0,
                cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_URGENT)) != 0);
        note.setExpanded(cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_EXPANDED)) != 0);
        // The column holds the id of the reminder notification the note shows, 0 for none, which
        // cancelNotification uses.
        note.setTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_TIMESTAMP)));
        note.setId(cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_ID)));
        return note;
    }

    /**
     * Links parents and children, and returns the notes in pre-order (each parent before its
     * subtree, siblings in stored order). A note whose parent is missing becomes a top note.
     */
    private static List<Note> buildTree(List<Note> notes, Map<Long, Long> parentOf) {
        // Parents are found by id among this category's notes only, so a parent in another
        // category leaves the note at the top.
        Map<Long, Note> byId = new HashMap<>();
        for (Note note : notes) {
            byId.put(note.getId(), note);
        }
        List<Note> topNotes = new ArrayList<>();
        for (Note note : notes) {
            Long parentId = parentOf.get(note.getId());
            Note parent = parentId == null ? null : byId.get(parentId);
            // A note that names itself as parent is treated as a top note, not as its own child.
            if (parent != null && parent != note) {
                // Children are appended in the stored order of the notes list, so siblings keep
                // their stored positions.
                parent.getChildren().add(note);
            } else {
                topNotes.add(note);
            }
        }
        List<Note> ordered = new ArrayList<>();
        for (Note note : topNotes) {
            // Top notes get a null parent explicitly, in case a note object carried an earlier
            // parent.
            note.setParent(null);
            appendPreOrder(note, ordered);
        }
        return ordered;
    }

    /**
     * Also sets each child's parent link, so links and child lists agree after a load. Example: A
     * with children B and C, and B with child D, gives A, B, D, C.
     */
    private static void appendPreOrder(Note note, List<Note> ordered) {
        ordered.add(note);
        for (Note child : note.getChildren()) {
            child.setParent(note);
            appendPreOrder(child, ordered);
        }
    }

    /**
     * True if note is root or one of its descendants.
     */
    private static boolean isInSubtree(Note note, Note root) {
        // Walks up the parent links, starting at note itself. Dropping a note onto itself or onto
        // one of its own descendants is therefore refused by moveNoteWithinCategory.
        for (Note p = note; p != null; p = p.getParent()) {
            if (p == root) {
                return true;
            }
        }
        return false;
    }

    private static Category.SortBy parseSortBy(String sortBy) {
        for (Category.SortBy value : Category.SortBy.values()) {
            if (value.name().equals(sortBy)) {
                return value;
            }
        }
        return Category.SortBy.ORDER;
    }

    /**
     * Builds the single selection argument for "_id=?"-style clauses.
     */
    private static String[] idArg(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * Returns the new row id, which becomes the model object's id; SQLiteDatabase.insert returns
     * -1 when the insert fails.
     */
    private static long insertNotebook(SQLiteDatabase db, NoteBook notebook, int position) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_TITLE, notebook.getTitle());
        values.put(DbOpenHelper.COL_DEFAULT_CAT_ID, notebook.getDefaultCatId());
        values.put(DbOpenHelper.COL_POSITION, position);
        return db.insert(DbOpenHelper.TABLE_NOTEBOOKS, null, values);
    }

    private static long insertCategory(SQLiteDatabase db, Category category, long notebookId, int position) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_NOTEBOOK_ID, notebookId);
        values.put(DbOpenHelper.COL_TITLE, category.getTitle());
        values.put(DbOpenHelper.COL_COLOR, category.getColor());
        values.put(DbOpenHelper.COL_SORT_BY, category.getSortBy().name());
        values.put(DbOpenHelper.COL_EXPANDED, category.getExpanded() ? 1 : 0);
        values.put(DbOpenHelper.COL_POSITION, position);
        return db.insert(DbOpenHelper.TABLE_CATEGORIES, null, values);
    }

    /**
     * The parent must already have its row id, since it is written as the parent column; 0 marks a
     * top note.
     */
    private static long insertNote(SQLiteDatabase db, Note note, long categoryId, int position) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_CATEGORY_ID, categoryId);
        values.put(DbOpenHelper.COL_PARENT_ID, note.getParent() == null ? 0L : note.getParent().getId());
        values.put(DbOpenHelper.COL_POSITION, position);
        // The multi-line forms are stored, so line breaks in title and notes survive a reload.
        values.put(DbOpenHelper.COL_TITLE, note.getTitleMultiLine());
        values.put(DbOpenHelper.COL_NOTES, note.getNotesMultiLine());
        putReminderValues(values, note);
        values.put(DbOpenHelper.COL_TIMESTAMP, note.getTimestamp());
        values.put(DbOpenHelper.COL_MARKED, note.getMarked() ? 1 : 0);
        values.put(DbOpenHelper.COL_URGENT, note.getUrgent() ? 1 : 0);
        values.put(DbOpenHelper.COL_EXPANDED, note.getExpanded() ? 1 : 0);
        return db.insert(DbOpenHelper.TABLE_NOTES, null, values);
    }

    /**
     * Due date, time, repeat, reminder and snooze: the columns a reminder change touches.
     */
    private static void putReminderValues(ContentValues values, Note note) {
        // The same columns serve inserts and reminder updates, so a note's reminder fields are
        // always written together.
        int[] dueDate = note.getDueDate();
        values.put(DbOpenHelper.COL_DUE_DATE, DateTimeUtility.processDuedate(dueDate));
        values.put(DbOpenHelper.COL_DUE_TIME_SET, note.isDueTimeSet() ? 1 : 0);
        // Without a due time the stored instant is 0; readNote ignores the column when the flag is
        // off.
        values.put(DbOpenHelper.COL_DUE_TIME, note.isDueTimeSet() ? note.getDueTime().getTimeInMillis() : 0L);
        // A note without a due date is stored as DONT_REPEAT whatever the model holds, matching
        // readNote, which reads the repeat only when there is a date.
        values.put(DbOpenHelper.COL_REPEAT, dueDate == null ? Note.RepeatType.DONT_REPEAT.name() : note.getRepeatTypeAndMask());
        values.put(DbOpenHelper.COL_REMINDER, note.getReminderTypeString());
        values.put(DbOpenHelper.COL_SNOOZE, note.getSnooze());
    }

    private static void updateNote(SQLiteDatabase db, long noteId, ContentValues values) {
        db.update(DbOpenHelper.TABLE_NOTES, values, DbOpenHelper.COL_ID + "=?", idArg(noteId));
    }

    private static void saveNoteText(SQLiteDatabase db, Note note) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_TITLE, note.getTitleMultiLine());
        values.put(DbOpenHelper.COL_NOTES, note.getNotesMultiLine());
        updateNote(db, note.getId(), values);
    }

    private static void saveNoteReminder(SQLiteDatabase db, Note note) {
        ContentValues values = new ContentValues();
        putReminderValues(values, note);
        updateNote(db, note.getId(), values);
    }

    /**
     * column must be one of the integer flag columns; the value is written as 1 or 0.
     */
    private static void saveNoteFlag(SQLiteDatabase db, Note note, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        updateNote(db, note.getId(), values);
    }

    private static void saveNoteTimestamp(SQLiteDatabase db, Note note) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_TIMESTAMP, note.getTimestamp());
        updateNote(db, note.getId(), values);
    }

    /**
     * Marking can also advance a repeating note or drop a reminder, so the reminder columns go
     * along with the mark.
     */
    private static void saveNoteMarks(SQLiteDatabase db, Iterable<Note> notes) {
        // One transaction, so a toggle that touched a parent and its subtree is written all or
        // nothing.
        db.beginTransaction();
        try {
            for (Note note : notes) {
                ContentValues values = new ContentValues();
                values.put(DbOpenHelper.COL_MARKED, note.getMarked() ? 1 : 0);
                putReminderValues(values, note);
                updateNote(db, note.getId(), values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the category, parent and position of every note of the category (positions are the
     * indexes of the user-ordered list).
     */
    private static void saveNoteOrder(SQLiteDatabase db, Category category) {
        // Positions are written for every note, not only the moved ones, because an insert or
        // removal shifts all the later positions. For example, after a note is added at index 0, a
        // note that was at position 2 gets position 3.
        db.beginTransaction();
        try {
            List<Note> notes = category.getNotesOrdered();
            for (int i = 0; i < notes.size(); i++) {
                Note note = notes.get(i);
                ContentValues values = new ContentValues();
                values.put(DbOpenHelper.COL_CATEGORY_ID, category.getId());
                // The parent column is rewritten too, since moves and indents change parents and
                // saveNoteOrder is the one write that follows them.
                values.put(DbOpenHelper.COL_PARENT_ID, note.getParent() == null ? 0L : note.getParent().getId());
                values.put(DbOpenHelper.COL_POSITION, i);
                updateNote(db, note.getId(), values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void saveCategoryOrder(SQLiteDatabase db, NoteBook notebook) {
        db.beginTransaction();
        try {
            List<Category> categories = notebook.getCategories();
            for (int i = 0; i < categories.size(); i++) {
                ContentValues values = new ContentValues();
                // The notebook id is written together with the position, so categories moved
                // between notebooks are stored under their new notebook.
                values.put(DbOpenHelper.COL_NOTEBOOK_ID, notebook.getId());
                values.put(DbOpenHelper.COL_POSITION, i);
                db.update(DbOpenHelper.TABLE_CATEGORIES, values, DbOpenHelper.COL_ID + "=?", idArg(categories.get(i).getId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveNotebookOrder(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Positions become the list indexes, which closes any gap left by a removed notebook.
            for (int i = 0; i < mNotebooks.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(DbOpenHelper.COL_POSITION, i);
                db.update(DbOpenHelper.TABLE_NOTEBOOKS, values, DbOpenHelper.COL_ID + "=?", idArg(mNotebooks.get(i).getId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only the named columns; a column name not handled in the switch is ignored.
     */
    private static void saveCategory(SQLiteDatabase db, Category category, String... columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            switch (column) {
                case DbOpenHelper.COL_TITLE:
                    values.put(column, category.getTitle());
                    break;
                case DbOpenHelper.COL_COLOR:
                    values.put(column, category.getColor());
                    break;
                case DbOpenHelper.COL_SORT_BY:
                    values.put(column, category.getSortBy().name());
                    break;
                case DbOpenHelper.COL_EXPANDED:
                    values.put(column, category.getExpanded() ? 1 : 0);
                    break;
            }
        }
        db.update(DbOpenHelper.TABLE_CATEGORIES, values, DbOpenHelper.COL_ID + "=?", idArg(category.getId()));
    }

    /**
     * Deletes the note rows and returns the server tasks they had, as (list id, task id) pairs.
     */
    private static List<Object> deleteNoteRows(SQLiteDatabase db, List<Long> noteIds) {
        // The server ids have to be read before the rows go, because the replay of the deletion
        // can use only them. The result is flat: for two notes with tasks it is [list1, task1,
        // list1, task2].
        List<Object> serverTasks = new ArrayList<>();
        db.beginTransaction();
        try {
            for (long id : noteIds) {
                Cursor cursor = db.query(DbOpenHelper.TABLE_NOTES,
                        new String[]{DbOpenHelper.COL_GTASKLIST_ID, DbOpenHelper.COL_GTASK_ID},
                        DbOpenHelper.COL_ID + "=?", idArg(id), null, null, null);
                try {
                    // Column 0 is the list id and column 1 the task id, as in the projection. A
                    // note lacking either was never on the server and adds nothing.
                    if (cursor.moveToFirst() && !cursor.isNull(1) && !cursor.isNull(0)) {
                        serverTasks.add(cursor.getString(0));
                        serverTasks.add(cursor.getString(1));
                    }
                } finally {
                    cursor.close();
                }
                db.delete(DbOpenHelper.TABLE_NOTES, DbOpenHelper.COL_ID + "=?", idArg(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return serverTasks;
    }

    /**
     * Deletes a category with its notes; returns its server list id or null.
     */
    private static String deleteCategoryRows(SQLiteDatabase db, long categoryId) {
        // The list id is read first, because the row is gone after the delete. A category that
        // never had a list gives null.
        String listId = null;
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{DbOpenHelper.COL_GTASKLIST_ID},
                DbOpenHelper.COL_ID + "=?", idArg(categoryId), null, null, null);
        try {
            if (cursor.moveToFirst()) {
                listId = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        // Notes are deleted by category id, which takes every note of the category, nested ones
        // included.
        db.delete(DbOpenHelper.TABLE_NOTES, DbOpenHelper.COL_CATEGORY_ID + "=?", idArg(categoryId));
        db.delete(DbOpenHelper.TABLE_CATEGORIES, DbOpenHelper.COL_ID + "=?", idArg(categoryId));
        return listId;
    }

    /**
     * Every instance write goes through the helper selected by switchDB.
     */
    private SQLiteDatabase db() {
        return mDbHelper.getWritableDatabase();
    }

    // ------------------------------------------------------------------------------------------
    // Operation queue (account mode)
    // ------------------------------------------------------------------------------------------

    /**
     * Operations the server has a part in; they are also stored in the database until the server
     * has them. The others (urgent, expanded, order of lists, notebooks...) are local only.
     */
    private static boolean isServerOperation(Reconcile.OpType type) {
        switch (type) {
            case NOTE_ADD:
            case NOTE_INSERT:
            case NOTE_INSERT_SUB:
            case NOTE_REMOVE:
            case NOTE_REMOVE_MARKED:
            case NOTE_UNCHECK_MARKED:
            case NOTE_SET:
            case NOTE_SET_REMINDER:
            case NOTE_SET_MARKED:
            case NOTE_MOVE_TO_SET:
            case NOTE_MOVE_TO:
            case NOTE_MOVE_WITHIN:
            case NOTE_INDENT_IN:
            case NOTE_INDENT_OUT:
            case CATEGORY_ADD:
            case CATEGORY_SET:
            case CATEGORY_REMOVE:
            case CATEGORY_MOVE_TO_SET:
            case NOTEBOOK_REMOVE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Queues for the database the model was loaded from.
     */
    private void queue(Reconcile.OpType type, Object... args) {
        queueOperation(mContext, this, mDbName, mDbHelper, type, args);
    }

    /**
     * Queues an operation of the database's account; nothing for the local database. The first
     * argument is the operation's row in pending_ops (0 for a local-only one), the rest are the
     * note/category ids it concerns, or the server ids of what it deleted.
     */
    private static void queueOperation(Context context, DataProvider provider, String dbName, DbOpenHelper helper,
                                       Reconcile.OpType type, Object... args) {
        // Local notes never sync, so nothing is stored or queued for them.
        if (LOCAL_DB.equals(dbName)) {
            return;
        }
        long rowId = 0;
        // Only server operations get a pending_ops row, so they survive a restart. Local-only ones
        // live in memory only and get row 0, which the replay loop never deletes from the table.
        if (isServerOperation(type)) {
            ContentValues values = new ContentValues();
            values.put(DbOpenHelper.COL_OP_TYPE, type.name());
            // Each argument must be a Long, a String or null. Any other type, an Integer for
            // example, is stored as text and comes back as a String.
            values.put(DbOpenHelper.COL_OP_ARGS, encodeArguments(args));
            rowId = helper.getWritableDatabase().insert(DbOpenHelper.TABLE_PENDING_OPS, null, values);
        }
        // The queue takes the operation only when this database's stored operations are already
        // loaded. Otherwise the later loadPendingOperations reads the row just written, and adding
        // it now as well would send it twice. Without a provider the operation is only stored.
        if (provider != null && provider.mOpsLoaded.contains(dbName)) {
            // The row id is put in front of the ids. For example, NOTE_SET on note 42 is stored as
            // ["L42"] and queued as [rowId, 42].
            List<Object> arguments = new ArrayList<>();
            arguments.add(rowId);
            arguments.addAll(Arrays.asList(args));
            provider.mReconcile.addOperation(type, arguments, helper, getGTaskHelper(context, bareName(dbName)));
        }
    }

    /**
     * Puts the stored operations of an account database in the queue, once per process.
     */
    private void loadPendingOperations(String dbName, DbOpenHelper helper) {
        // The name is added before reading, so a read that fails is not tried again in this
        // process.
        if (LOCAL_DB.equals(dbName) || mOpsLoaded.contains(dbName)) {
            return;
        }
        mOpsLoaded.add(dbName);
        GTaskAPIHelper api = getGTaskHelper(mContext, bareName(dbName));
        try {
            Cursor cursor = helper.getWritableDatabase().query(DbOpenHelper.TABLE_PENDING_OPS, null, null, null,
                    null, null, DbOpenHelper.COL_ID);
            try {
                while (cursor.moveToNext()) {
                    Reconcile.OpType type;
                    try {
                        // A row whose type name is not a known OpType is skipped and stays in the
                        // table.
                        type = Reconcile.OpType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_OP_TYPE)));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    List<Object> arguments = new ArrayList<>();
                    arguments.add(cursor.getLong(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_ID)));
                    // The row id goes first, as queueOperation does for new operations, so replay
                    // can delete the row once the server has the operation.
                    arguments.addAll(decodeArguments(cursor.getString(cursor.getColumnIndexOrThrow(DbOpenHelper.COL_OP_ARGS))));
                    mReconcile.addOperation(type, arguments, helper, api);
                }
            } finally {
                cursor.close();
            }
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * Arguments are Long, String or null, stored as a JSON array of "L<number>", "S<text>" or "N".
     */
    private static String encodeArguments(Object[] args) {
        // Example: {42L, "abc", null} gives ["L42","Sabc","N"]. The prefix keeps the type, so a
        // title that looks like a number still comes back as text.
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            if (arg == null) {
                array.put("N");
            } else if (arg instanceof Long) {
                array.put("L" + arg);
            } else {
                array.put("S" + arg);
            }
        }
        return array.toString();
    }

    /**
     * Reverses encodeArguments: "L42" gives 42L, "Sabc" gives "abc", and anything else gives null.
     * Bad JSON or a bad number ends decoding and returns the arguments read so far.
     */
    private static List<Object> decodeArguments(String encoded) {
        List<Object> args = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(encoded);
            for (int i = 0; i < array.length(); i++) {
                String arg = array.getString(i);
                if (arg.startsWith("L")) {
                    args.add(Long.parseLong(arg.substring(1)));
                } else if (arg.startsWith("S")) {
                    args.add(arg.substring(1));
                } else {
                    args.add(null);
                }
            }
        } catch (JSONException | NumberFormatException ignored) {
        }
        return args;
    }

    // ------------------------------------------------------------------------------------------
    // Side effects of a change: alarms, widgets, status bar
    // ------------------------------------------------------------------------------------------

    private void dataChanged(boolean alarms) {
        // Refreshes for the open database's bare name, for example "localDb" in local mode.
        dataChanged(mContext, bareName(mDbName), alarms);
    }

    private static void dataChanged(Context context, String account, boolean alarms) {
        // Only changes that can affect reminders ask for alarms, since setAlarm re-arms the
        // reminder alarms through MyAlarmService.
        if (alarms) {
            MyAlarmService.setAlarm(context, true, "", null);
        }
        MyAppWidget.updateWidgets(null, context, account, true);
        MyAppWidgetSmall.updateWidgets(context, account);
        // The status bar notification is rebuilt only while the "prefs_chk_status_bar" preference
        // is on.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefs_chk_status_bar", false)) {
            NotificationService.createStatusBarNotification(context);
        }
    }

    public void setAlarm() {
        MyAlarmService.setAlarm(mContext, true, "", null);
    }

    /**
     * Removes the reminder notification a note shows (its timestamp is the notification id).
     */
    private static void cancelNotification(Context context, Note note) {
        // A timestamp of 0 means no notification is shown. The notification is addressed by the
        // note id as tag and the timestamp as id, so both must match what was used to post it.
        if (note.getTimestamp() != 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(String.valueOf(note.getId()), note.getTimestamp());
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Notebooks
    // ------------------------------------------------------------------------------------------

    /**
     * The live list of notebooks, changed in place.
     */
    public List<NoteBook> getNotebooks() {
        return mNotebooks;
    }

    public int getNotebooksCount() {
        return mNotebooks.size();
    }

    /**
     * An index out of range gives null instead of an exception; the callers below return early on
     * null.
     */
    public NoteBook getNotebook(int index) {
        if (index > -1 && index < mNotebooks.size()) {
            return mNotebooks.get(index);
        }
        return null;
    }

    public String[] getNotebookTitlesArray() {
        String[] titles = new String[mNotebooks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = mNotebooks.get(i).getTitle();
        }
        return titles;
    }

    public int getNotebookIndex(long notebookId) {
        for (int i = 0; i < mNotebooks.size(); i++) {
            if (mNotebooks.get(i).getId() == notebookId) {
                return i;
            }
        }
        return -1;
    }

    public int getNotebookPosition(NoteBook notebook) {
        // Finds the index of this very notebook object, or -1.
        return mNotebooks.indexOf(notebook);
    }

    /**
     * Makes the notebook current: the category indexes of all other calls refer to it.
     */
    public void changeNoteBook(int index) {
        // An index out of range is ignored and the current notebook stays.
        if (index > -1 && index < mNotebooks.size()) {
            mCurrentNotebook = index;
        }
    }

    private NoteBook currentNotebook() {
        // Protects against an index left past the end after notebooks were removed by a reload.
        if (mCurrentNotebook >= mNotebooks.size()) {
            mCurrentNotebook = 0;
        }
        return mNotebooks.get(mCurrentNotebook);
    }

    /**
     * Appends a notebook holding one category. An empty title marks a notebook still being
     * created.
     */
    public void addNewNotebook(String title, String firstCategoryTitle) {
        // The notebook row is inserted first, because the category row needs its id.
        SQLiteDatabase db = db();
        NoteBook notebook = new NoteBook(new ArrayList<Category>(), title, 0L);
        // Its position is the current count, so it goes to the end of the notebook list.
        notebook.setId(insertNotebook(db, notebook, mNotebooks.size()));
        Category category = new Category(null, firstCategoryTitle, Color.TRANSPARENT);
        category.setId(insertCategory(db, category, notebook.getId(), 0));
        notebook.addCategory(category, 0);
        mNotebooks.add(notebook);

        // NOTEBOOK_ADD is local only; the server learns of this notebook only through its first
        // category's CATEGORY_ADD, which creates a task list.
        queue(Reconcile.OpType.NOTEBOOK_ADD, notebook.getId());
        queue(Reconcile.OpType.CATEGORY_ADD, category.getId());
        // No alarms are re-armed, since a new notebook has no reminders.
        dataChanged(false);
    }

    /**
     * what 1 sets the title only, 2 the default category id only (0 = none), anything else both.
     */
    public void setNotebook(int index, String title, long defaultCatId, int what) {
        NoteBook notebook = getNotebook(index);
        if (notebook == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Example: what 1 writes only the title, what 2 only the default category, and what 0
        // both.
        if (what != 2) {
            notebook.setTitle(title);
            values.put(DbOpenHelper.COL_TITLE, title);
        }
        if (what != 1) {
            notebook.setDefaultCatId(defaultCatId);
            values.put(DbOpenHelper.COL_DEFAULT_CAT_ID, defaultCatId);
        }
        db().update(DbOpenHelper.TABLE_NOTEBOOKS, values, DbOpenHelper.COL_ID + "=?", idArg(notebook.getId()));

        // Both operation types are local only; notebooks have no server counterpart.
        queue(what == 2 ? Reconcile.OpType.NOTEBOOK_SET_DEFAULTID : Reconcile.OpType.NOTEBOOK_SET, notebook.getId());
        if (what != 2) {
            // Changing only the default category leaves widgets and the status bar as they are.
            dataChanged(false);
        }
    }

    /**
     * Deletes the notebook with its categories and notes (and their task lists on the server).
     */
    public void removeNotebook(int index) {
        NoteBook notebook = getNotebook(index);
        if (notebook == null) {
            return;
        }
        SQLiteDatabase db = db();
        List<Object> serverLists = new ArrayList<>();
        // All category and notebook deletes run in one transaction, so a failure leaves the
        // notebook whole in the database.
        db.beginTransaction();
        try {
            for (Category category : notebook.getCategories()) {
                for (Note note : category.getNotesOrdered()) {
                    // Notifications of the notebook's notes are removed here, since their rows and
                    // model objects are going away.
                    cancelNotification(mContext, note);
                }
                String listId = deleteCategoryRows(db, category.getId());
                if (listId != null) {
                    serverLists.add(listId);
                }
            }
            db.delete(DbOpenHelper.TABLE_NOTEBOOKS, DbOpenHelper.COL_ID + "=?", idArg(notebook.getId()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        mNotebooks.remove(index);
        // Keeps the same notebook selected when possible. Example: with notebook 3 current,
        // removing notebook 1 makes it 2. Removing the current notebook keeps the index, which
        // then shows the next one, unless it was the last, in which case the index steps back one.
        if (mCurrentNotebook > index || mCurrentNotebook >= mNotebooks.size()) {
            mCurrentNotebook = Math.max(0, mCurrentNotebook - 1);
        }
        if (mNotebooks.isEmpty()) {
            // The model must keep at least one notebook, so removing the last one creates a fresh
            // notebook with one category.
            ensureNotebooks(db, mNotebooks);
        }
        // Rewrites positions so the remaining notebooks are numbered 0, 1, 2... without the gap.
        saveNotebookOrder(db);

        // The arguments are the server list ids of the deleted categories; the replay deletes each
        // list. Categories that never had a list are left out.
        queue(Reconcile.OpType.NOTEBOOK_REMOVE, serverLists.toArray());
        // Alarms are re-armed because reminders of deleted notes must not fire.
        dataChanged(true);
    }

    // ------------------------------------------------------------------------------------------
    // Categories of the current notebook
    // ------------------------------------------------------------------------------------------

    /**
     * The current notebook's own (live) list of categories.
     */
    public List<Category> getCategories() {
        // The returned list is the notebook's own, so changes to it affect the model directly.
        return currentNotebook().getCategories();
    }

    public Category getCategory(int index) {
        return currentNotebook().getCategory(index);
    }

    public int getCategoryTitlesCount() {
        return currentNotebook().getCount();
    }

    public String[] getCategoryTitlesArray() {
        List<Category> categories = getCategories();
        String[] titles = new String[categories.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = categories.get(i).getTitle();
        }
        return titles;
    }

    public int getCategoryIndex(long categoryId) {
        List<Category> categories = getCategories();
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == categoryId) {
                return i;
            }
        }
        return -1;
    }

    public int getCategoryPosition(Category category) {
        return currentNotebook().getCategoryPosition(category);
    }

    /**
     * The title of a category of any notebook, looked up in the notebook first; "" if gone.
     */
    public String getCategoryName(long notebookId, long categoryId) {
        // The given notebook is searched first, which matters when a category id appears in more
        // than one notebook's list. Otherwise every notebook is searched in order.
        int index = getNotebookIndex(notebookId);
        if (index != -1) {
            for (Category category : mNotebooks.get(index).getCategories()) {
                if (category.getId() == categoryId) {
                    return category.getTitle();
                }
            }
        }
        for (NoteBook notebook : mNotebooks) {
            for (Category category : notebook.getCategories()) {
                if (category.getId() == categoryId) {
                    return category.getTitle();
                }
            }
        }
        return "";
    }

    /**
     * The title of a category read from the bare account's database; "" if gone.
     */
    public static String getCategoryName(Context context, long categoryId, String account) {
        String dbName = dbNameOf(account);
        // A missing database file gives "" without creating the file.
        if (!context.getDatabasePath(dbName).exists()) {
            return "";
        }
        String title = "";
        try {
            Cursor cursor = getDbHelper(context, dbName).getReadableDatabase().query(DbOpenHelper.TABLE_CATEGORIES,
                    new String[]{DbOpenHelper.COL_TITLE}, DbOpenHelper.COL_ID + "=?", idArg(categoryId), null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (SQLiteException ignored) {
        }
        return title;
    }

    /**
     * Appends a category to the current notebook. An empty title marks one still being created.
     */
    public void addNewCategory(String title) {
        NoteBook notebook = currentNotebook();
        Category category = new Category(null, title, Color.TRANSPARENT);
        // Position and model index are both the current count, so the category goes to the end.
        category.setId(insertCategory(db(), category, notebook.getId(), notebook.getCount()));
        notebook.addCategory(category, notebook.getCount());

        queue(Reconcile.OpType.CATEGORY_ADD, category.getId());
        dataChanged(false);
    }

    public void setCategory(int index, String title, int color) {
        Category category = getCategory(index);
        if (category == null) {
            return;
        }
        category.setTitle(title);
        category.setColor(color);
        // Title and color are written together, since CATEGORY_SET renames the server list from
        // the stored title.
        saveCategory(db(), category, DbOpenHelper.COL_TITLE, DbOpenHelper.COL_COLOR);

        queue(Reconcile.OpType.CATEGORY_SET, category.getId());
        dataChanged(false);
    }

    /**
     * Changes the category's sort; its sorted notes are sorted again.
     */
    public void setCategory(int index, Category.SortBy sortBy) {
        Category category = getCategory(index);
        // A false answer from setSortBy leaves database and queue untouched.
        if (category == null || !category.setSortBy(sortBy)) {
            return;
        }
        saveCategory(db(), category, DbOpenHelper.COL_SORT_BY);

        // CATEGORY_SET_SORTBY is local only, and widgets are not refreshed for it.
        queue(Reconcile.OpType.CATEGORY_SET_SORTBY, category.getId());
    }

    /**
     * Toggles whether the category is expanded.
     */
    public void setCategoryExpanded(int index) {
        Category category = getCategory(index);
        if (category == null) {
            return;
        }
        category.toggleExpanded();
        saveCategory(db(), category, DbOpenHelper.COL_EXPANDED);

        // Local only, like the other expanded state changes.
        queue(Reconcile.OpType.CATEGORY_SET_EXPANDED, category.getId());
    }

    /**
     * Deletes the category and its notes (and its task list on the server).
     */
    public void removeCategory(int index) {
        NoteBook notebook = currentNotebook();
        Category category = notebook.getCategory(index);
        if (category == null) {
            return;
        }
        SQLiteDatabase db = db();
        // Notifications go first, while the model still holds the notes.
        for (Note note : category.getNotesOrdered()) {
            cancelNotification(mContext, note);
        }
        String listId = deleteCategoryRows(db, category.getId());
        notebook.removeCategory(index);
        // A notebook whose default category is removed gets default 0 through setNotebook mode 2,
        // which also writes and queues that change.
        if (notebook.getDefaultCatId() == category.getId()) {
            setNotebook(mCurrentNotebook, "", 0L, 2);
        }
        // ensureNotebooks adds a category to every notebook that has none, which here is the
        // notebook just emptied.
        if (notebook.getCount() == 0) {
            ensureNotebooks(db, mNotebooks);
        }
        saveCategoryOrder(db, notebook);

        // listId may be null for a category that never had a list; it is stored as "N" and the
        // replay skips it.
        queue(Reconcile.OpType.CATEGORY_REMOVE, listId);
        dataChanged(true);
    }

    public void moveCategoryWithinNotebook(int from, int to) {
        NoteBook notebook = currentNotebook();
        List<Category> categories = notebook.getCategories();
        // Any index out of range, or no move at all, leaves everything as it is.
        if (from == to || from < 0 || to < 0 || from >= categories.size() || to >= categories.size()) {
            return;
        }
        Category category = categories.remove(from);
        categories.add(to, category);
        saveCategoryOrder(db(), notebook);

        // CATEGORY_MOVE_WITHIN is local only; the server keeps no list order.
        queue(Reconcile.OpType.CATEGORY_MOVE_WITHIN, category.getId());
        dataChanged(false);
    }

    /**
     * Moves the categories at the ascending indexes to the end of another notebook, keeping their
     * order.
     */
    public void moveCategory(int[] sortedCategoryIndexes, int targetNotebookIndex) {
        NoteBook source = currentNotebook();
        NoteBook target = getNotebook(targetNotebookIndex);
        if (target == null || target == source) {
            return;
        }
        List<Category> moving = new ArrayList<>();
        for (int index : sortedCategoryIndexes) {
            Category category = source.getCategory(index);
            // The same index given twice moves the category once.
            if (category != null && !moving.contains(category)) {
                moving.add(category);
            }
        }
        if (moving.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (Category category : moving) {
            // Each category goes to the end of the target in turn, so they keep their relative
            // order there.
            source.removeCategory(category);
            target.addCategory(category, target.getCount());
            ids.add(category.getId());
        }
        SQLiteDatabase db = db();
        // A source notebook left without categories gets a fresh one, keeping the one-category
        // rule.
        if (source.getCount() == 0) {
            ensureNotebooks(db, mNotebooks);
        }
        saveCategoryOrder(db, source);
        saveCategoryOrder(db, target);

        // CATEGORY_MOVE_TO is local only: a task list stays the same on the server whichever
        // notebook holds its category.
        queue(Reconcile.OpType.CATEGORY_MOVE_TO, ids.toArray());
        dataChanged(false);
    }

    public void setAndMoveCategory(int index, String title, int color, int targetNotebookIndex) {
        NoteBook source = currentNotebook();
        Category category = source.getCategory(index);
        NoteBook target = getNotebook(targetNotebookIndex);
        // A missing or same target only renames; the category stays where it is.
        if (category == null) {
            return;
        }
        SQLiteDatabase db = db();
        category.setTitle(title);
        category.setColor(color);
        saveCategory(db, category, DbOpenHelper.COL_TITLE, DbOpenHelper.COL_COLOR);
        if (target != null && target != source) {
            source.removeCategory(category);
            target.addCategory(category, target.getCount());
            if (source.getCount() == 0) {
                ensureNotebooks(db, mNotebooks);
            }
            saveCategoryOrder(db, source);
            saveCategoryOrder(db, target);
        }

        // Queued as a server operation even without a move, since the replay renames the server
        // list to the new title.
        queue(Reconcile.OpType.CATEGORY_MOVE_TO_SET, category.getId());
        dataChanged(false);
    }

    // ------------------------------------------------------------------------------------------
    // Notes: create, edit, delete
    // ------------------------------------------------------------------------------------------

    /**
     * The note at the display index (index into category.getNotes()).
     */
    public Note getNote(int catIndex, int noteIndex) {
        // Display index means the category's getNotes() order, which may differ from the user
        // order used by the structure methods below.
        Category category = getCategory(catIndex);
        return category == null ? null : category.getNote(noteIndex);
    }

    /**
     * {notebook index, category index, display index} of the note, or null if it is gone.
     */
    public int[] getNoteIndex(long noteId) {
        // The third slot is the display index in that category, the same kind of index getNote
        // takes.
        for (int i = 0; i < mNotebooks.size(); i++) {
            List<Category> categories = mNotebooks.get(i).getCategories();
            for (int j = 0; j < categories.size(); j++) {
                int k = categories.get(j).getNoteIndex(noteId);
                if (k != -1) {
                    return new int[]{i, j, k};
                }
            }
        }
        return null;
    }

    /**
     * Adds an empty top note at index 0; draftText is kept as its unsaved text.
     */
    public void addNewNote(int catIndex, String draftText) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return;
        }
        // Category.addNewNote puts the note first in user order, which is why it is read back at
        // index 0.
        category.addNewNote(draftText);
        Note note = category.getNotesOrdered().get(0);
        storeNewNote(category, note);

        // NOTE_ADD makes the replay create the note's task at the top of its list.
        queue(Reconcile.OpType.NOTE_ADD, note.getId());
        dataChanged(false);
    }

    /**
     * Adds an empty note right after the note at pos[0] (an index of the user-ordered notes) and
     * its subtree, with the same parent. pos[0] receives the new note's index.
     */
    public void insertNewNote(int catIndex, int[] pos, String draftText) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return;
        }
        List<Note> ordered = category.getNotesOrdered();
        // An index out of range falls back to a new top note at index 0, and pos[0] reports 0.
        if (pos[0] < 0 || pos[0] >= ordered.size()) {
            addNewNote(catIndex, draftText);
            pos[0] = 0;
            return;
        }
        Note reference = ordered.get(pos[0]);
        // The new note goes after the reference's whole subtree. For example, a reference at index
        // 2 with three descendants puts the new note at index 6.
        Note note = category.insertNewNote(pos[0] + 1 + reference.getChildrenCount(true), draftText);
        Note parent = reference.getParent();
        // A top-level reference needs no child-list change. A nested one gets the new note right
        // after it among the parent's children, keeping the tree and the ordered list in step.
        if (parent != null) {
            parent.getChildren().add(parent.getChildren().indexOf(reference) + 1, note);
        }
        note.setParent(parent);
        boolean unMarked = storeNewNote(category, note);
        // The position is read again because storeNewNote can change the order. The caller uses it
        // as the new note's place in the user order.
        pos[0] = category.getNotePosition(note);

        queue(Reconcile.OpType.NOTE_INSERT, note.getId());
        // Alarms are re-armed only if a parent lost its mark, which can bring back its reminder.
        dataChanged(unMarked);
    }

    /**
     * Adds an empty note as the first child of the note at pos[0] (an index of the user-ordered
     * notes). pos[0] receives the new note's index.
     */
    public void insertSubNewNote(int catIndex, int[] pos) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return;
        }
        List<Note> ordered = category.getNotesOrdered();
        if (pos[0] < 0 || pos[0] >= ordered.size()) {
            addNewNote(catIndex, "");
            pos[0] = 0;
            return;
        }
        Note parent = ordered.get(pos[0]);
        // Right after the parent in user order is where its first child belongs.
        Note note = category.insertNewNote(pos[0] + 1, "");
        parent.getChildren().add(0, note);
        note.setParent(parent);
        boolean unMarked = storeNewNote(category, note);
        pos[0] = category.getNotePosition(note);

        queue(Reconcile.OpType.NOTE_INSERT_SUB, note.getId());
        dataChanged(unMarked);
    }

    /**
     * Writes a note just put in the category, and the new order. An open note under done parents
     * makes them open again.
     */
    private boolean storeNewNote(Category category, Note note) {
        SQLiteDatabase db = db();
        // The position is the note's index in the user order. The new row's id is set on the note
        // before saveNoteOrder, which writes rows by id.
        note.setId(insertNote(db, note, category.getId(), category.getNotesOrdered().indexOf(note)));
        // All positions are written again because the insert shifted every later note.
        saveNoteOrder(db, category);
        return unMarkAncestors(db, note);
    }

    /**
     * Clears the marks of the note's ancestors if any is marked while the note is open.
     */
    private static boolean unMarkAncestors(SQLiteDatabase db, Note note) {
        // A done note or a top note needs nothing. An open note under a done ancestor would show
        // an open task inside a done one, so the ancestors are made open.
        if (note.getMarked() || note.getParent() == null) {
            return false;
        }
        List<Note> marked = new ArrayList<>();
        // The marked ancestors are collected before unmarking, so that exactly those rows are
        // written.
        for (Note p = note.getParent(); p != null; p = p.getParent()) {
            if (p.getMarked()) {
                marked.add(p);
            }
        }
        if (marked.isEmpty()) {
            return false;
        }
        // unMarkParent is applied from the direct parent; only the ancestors collected above are
        // saved.
        note.getParent().unMarkParent();
        saveNoteMarks(db, marked);
        return true;
    }

    /**
     * Sets title and notes of the note at the display index. The last argument (a note just
     * inserted after another one) needs nothing more here: the note was stored when inserted.
     */
    public void setNote(int catIndex, int noteIndex, String title, String notes, boolean insertedNote) {
        Note note = getNote(catIndex, noteIndex);
        if (note == null) {
            return;
        }
        note.setTitle(title);
        note.setNotes(notes);
        // Only title and notes are written; the other columns are as stored.
        saveNoteText(db(), note);

        // NOTE_SET makes the replay send title and notes to the note's task.
        queue(Reconcile.OpType.NOTE_SET, note.getId());
        dataChanged(false);
    }

    /**
     * Deletes the note at the display index with its subtree. True if a note was deleted.
     */
    public boolean removeNote(int catIndex, int noteIndex) {
        Category category = getCategory(catIndex);
        Note note = category == null ? null : category.getNote(noteIndex);
        if (note == null) {
            return false;
        }
        // Removes the subtree from model and database, and collects the server ids needed to
        // delete the tasks.
        List<Object> serverTasks = removeNoteAndChildren(category, note);
        // Remaining positions are rewritten to close the gap.
        saveNoteOrder(db(), category);

        queue(Reconcile.OpType.NOTE_REMOVE, serverTasks.toArray());
        // Alarms are re-armed so that reminders of deleted notes do not fire.
        dataChanged(true);
        return true;
    }

    /**
     * Deletes the notes at the ascending display indexes, each with its subtree. True if any was
     * deleted.
     */
    public boolean removeNotes(int catIndex, int[] sortedNoteIndexes) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        // All notes are looked up first, because removing one changes the display indexes of the
        // others.
        List<Note> notes = new ArrayList<>();
        for (int index : sortedNoteIndexes) {
            Note note = category.getNote(index);
            if (note != null) {
                notes.add(note);
            }
        }
        List<Object> serverTasks = new ArrayList<>();
        boolean removed = false;
        for (Note note : notes) {
            // A note already removed as part of an earlier note's subtree is skipped.
            if (category.getNotesOrdered().contains(note)) {
                serverTasks.addAll(removeNoteAndChildren(category, note));
                removed = true;
            }
        }
        if (removed) {
            saveNoteOrder(db(), category);
            queue(Reconcile.OpType.NOTE_REMOVE, serverTasks.toArray());
            dataChanged(true);
        }
        return removed;
    }

    /**
     * Deletes every marked note (with its subtree). True if any was deleted.
     */
    public boolean removeMarked(int catIndex) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        List<Note> marked = new ArrayList<>();
        for (Note note : category.getNotesOrdered()) {
            // Only the topmost marked notes are collected: a marked note under a marked parent
            // goes with its parent's subtree anyway.
            if (note.getMarked() && (note.getParent() == null || !note.getParent().getMarked())) {
                marked.add(note);
            }
        }
        if (marked.isEmpty()) {
            return false;
        }
        List<Object> serverTasks = new ArrayList<>();
        for (Note note : marked) {
            // A marked note may already be gone with an earlier subtree, so it is checked again.
            if (category.getNotesOrdered().contains(note)) {
                serverTasks.addAll(removeNoteAndChildren(category, note));
            }
        }
        saveNoteOrder(db(), category);

        // The arguments are (list id, task id) pairs from the deleted rows, which the replay
        // deletes on the server.
        queue(Reconcile.OpType.NOTE_REMOVE_MARKED, serverTasks.toArray());
        dataChanged(true);
        return true;
    }

    /**
     * Takes the note and its subtree out of the category and the database; returns the (list id,
     * task id) pairs of their server tasks.
     */
    private List<Object> removeNoteAndChildren(Category category, Note note) {
        List<Long> ids = new ArrayList<>();
        // The ids are taken before the note leaves the model, while its children are still linked.
        note.appendChildrenIdsInclusive(ids);
        for (Note n : subtree(note)) {
            cancelNotification(mContext, n);
        }
        // Detaching from the parent keeps the parent's child list free of a deleted note.
        if (note.getParent() != null) {
            note.getParent().getChildren().remove(note);
        }
        category.removeNoteAndChildren(note);
        return deleteNoteRows(db(), ids);
    }

    private static List<Note> subtree(Note note) {
        List<Note> notes = new ArrayList<>();
        appendSubtree(note, notes);
        return notes;
    }

    /**
     * Pre-order: the note first, then each child's subtree.
     */
    private static void appendSubtree(Note note, List<Note> notes) {
        notes.add(note);
        for (Note child : note.getChildren()) {
            appendSubtree(child, notes);
        }
    }

    /**
     * Sets the note's text and moves it with its subtree to the top of another category.
     */
    public void setAndMoveNote(int catIndex, int noteIndex, String title, String notes, int targetCatIndex) {
        Category source = getCategory(catIndex);
        Category target = getCategory(targetCatIndex);
        Note note = source == null ? null : source.getNote(noteIndex);
        if (note == null || target == null) {
            return;
        }
        SQLiteDatabase db = db();
        note.setTitle(title);
        note.setNotes(notes);
        // The text is written first, so the replay of NOTE_MOVE_TO_SET sends the new title and
        // notes to the new list.
        saveNoteText(db, note);
        // Target may equal source; the note then only moves to the top of its own category.
        moveToTop(source, note, target);
        saveNoteOrder(db, source);
        if (target != source) {
            // Only the other category's positions also change, so it is rewritten only when it
            // differs.
            saveNoteOrder(db, target);
        }

        queue(Reconcile.OpType.NOTE_MOVE_TO_SET, note.getId());
        dataChanged(false);
    }

    /**
     * Moves the notes at the ascending display indexes, each with its subtree, to the top of
     * another category, keeping their order. True if any moved.
     */
    public boolean moveNote(int catIndex, int[] sortedNoteIndexes, int targetCatIndex) {
        Category source = getCategory(catIndex);
        Category target = getCategory(targetCatIndex);
        // Unlike setAndMoveNote, moving to the same category is refused.
        if (source == null || target == null || source == target) {
            return false;
        }
        List<Note> notes = new ArrayList<>();
        for (int index : sortedNoteIndexes) {
            Note note = source.getNote(index);
            // An index given twice selects the note once.
            if (note != null && !notes.contains(note)) {
                notes.add(note);
            }
        }
        // A note whose ancestor moves goes along with it
        List<Note> moving = new ArrayList<>();
        for (Note note : notes) {
            boolean ancestorMoving = false;
            // A selected note inside another selected note's subtree already moves with it and is
            // not moved again.
            for (Note p = note.getParent(); p != null; p = p.getParent()) {
                if (notes.contains(p)) {
                    ancestorMoving = true;
                    break;
                }
            }
            if (!ancestorMoving) {
                moving.add(note);
            }
        }
        if (moving.isEmpty()) {
            return false;
        }
        // In user order, then added at the top from the last one
        Collections.sort(moving, new Comparator<Note>() {
            @Override
            public int compare(Note n1, Note n2) {
                // Sorting happens before any move, while all notes are still in the source, so
                // every note is found in the same ordered list.
                List<Note> ordered = n1.getCategory().getNotesOrdered();
                return Integer.compare(ordered.indexOf(n1), ordered.indexOf(n2));
            }
        });
        List<Object> ids = new ArrayList<>();
        // Placing them at the top from last to first keeps their order. For example, notes at
        // indexes 4 and 7 are placed 7 first, then 4 above it.
        for (int i = moving.size() - 1; i >= 0; i--) {
            moveToTop(source, moving.get(i), target);
        }
        // The ids go in user order, which the replay walks backwards for the same reason.
        for (Note note : moving) {
            ids.add(note.getId());
        }
        SQLiteDatabase db = db();
        saveNoteOrder(db, source);
        saveNoteOrder(db, target);

        // NOTE_MOVE_TO makes the replay move the tasks to the target category's list.
        queue(Reconcile.OpType.NOTE_MOVE_TO, ids.toArray());
        dataChanged(false);
        return true;
    }

    private static void moveToTop(Category source, Note note, Category target) {
        // The note leaves its parent's child list and becomes a top note at the target, with its
        // subtree.
        if (note.getParent() != null) {
            note.getParent().getChildren().remove(note);
        }
        source.removeNoteAndChildren(note);
        note.setParent(null);
        target.addNoteAndChildren(note);
    }

    // ------------------------------------------------------------------------------------------
    // Notes: state
    // ------------------------------------------------------------------------------------------

    /**
     * Toggles done on the note at the display index and its subtree (a repeating note moves on to
     * its next date instead). hideReminder, if given (2 slots), receives Note.toggleMarked's
     * flags. With skipAlarm the reminders are not armed again here. True if anything changed.
     */
    public boolean setNoteMarked(int catIndex, int noteIndex, boolean[] hideReminder, boolean skipAlarm) {
        Note note = getNote(catIndex, noteIndex);
        if (note == null) {
            return false;
        }
        // toggleMark writes every note whose mark or reminder changed, including ancestors that
        // lost their mark.
        boolean changed = toggleMark(mContext, db(), note, hideReminder);
        if (changed) {
            queue(Reconcile.OpType.NOTE_SET_MARKED, note.getId());
            // skipAlarm leaves alarms alone when the caller re-arms them itself.
            dataChanged(!skipAlarm);
        }
        return changed;
    }

    /**
     * Marks or unmarks from a widget row or a notification: marked is the state the note was shown
     * with, and the note gets the other one. Its notification, if any, is removed.
     */
    public void markNote(long noteId, boolean marked) {
        Note note = findNote(mNotebooks, noteId);
        if (note == null) {
            return;
        }
        SQLiteDatabase db = db();
        boolean changed = false;
        // The note is toggled only if it still has the state it was shown with. If another path
        // already changed it, a repeated tap does not toggle it back.
        if (note.getMarked() == marked) {
            changed = toggleMark(mContext, db, note, null);
            // The order may depend on the mark, so the category is sorted again by its own sort.
            note.getCategory().reSortIfRequired(Category.SortBy.ORDER);
        }
        // The note's notification is removed and its timestamp cleared even when nothing was
        // toggled.
        if (note.getTimestamp() != 0) {
            cancelNotification(mContext, note);
            note.setTimestamp(0);
            saveNoteTimestamp(db, note);
        }
        if (changed) {
            queue(Reconcile.OpType.NOTE_SET_MARKED, note.getId());
            dataChanged(true);
        }
    }

    public static void markNote(Context context, long noteId, String account, boolean marked) {
        DataProvider provider = sInstance;
        // When the instance holds this account, the change must go through the live model; writing
        // only the database would be overwritten by the model's next writes.
        if (provider != null && provider.isAccount(account)) {
            provider.markNote(noteId, marked);
            return;
        }
        String dbName = dbNameOf(account);
        // A missing database file is left uncreated.
        if (!context.getDatabasePath(dbName).exists()) {
            return;
        }
        DbOpenHelper helper = getDbHelper(context, dbName);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The whole database is loaded to get the note with its tree, since toggleMark needs
        // parents and children.
        Note note = findNote(loadNotebooks(db), noteId);
        // Here the note is toggled only when its stored state equals the shown state. Otherwise it
        // already has the state the user asked for.
        if (note == null || note.getMarked() != marked) {
            return;
        }
        if (toggleMark(context, db, note, null)) {
            // With a provider that has this database loaded, the operation also joins its
            // in-memory queue; otherwise it is only stored and loaded later.
            queueOperation(context, provider, dbName, helper, Reconcile.OpType.NOTE_SET_MARKED, noteId);
            dataChanged(context, bareName(dbName), true);
        }
    }

    /**
     * Toggles the mark and writes the notes it touched (subtree and ancestors). Notes now done, or
     * moved on to their next date, lose the notification they show.
     */
    private static boolean toggleMark(Context context, SQLiteDatabase db, Note note, boolean[] hideReminder) {
        // The touched notes are the subtree and every ancestor, since a toggle can change marks
        // both ways and move repeating notes on.
        List<Note> touched = subtree(note);
        for (Note p = note.getParent(); p != null; p = p.getParent()) {
            touched.add(p);
        }
        List<String> before = new ArrayList<>();
        for (Note n : touched) {
            before.add(noteState(n));
        }
        // Callers may pass null or a short array; a scratch array then takes toggleMarked's flags.
        boolean[] hide = hideReminder != null && hideReminder.length >= 2 ? hideReminder : new boolean[2];
        List<Note> advanced = new ArrayList<>();
        note.toggleMarked(hide, advanced);

        boolean changed = false;
        List<Note> changedNotes = new ArrayList<>();
        for (int i = 0; i < touched.size(); i++) {
            Note n = touched.get(i);
            // A note counts as changed only if its state string differs, so untouched notes are
            // not written.
            if (!before.get(i).equals(noteState(n))) {
                changed = true;
                changedNotes.add(n);
                // A note now done, or a repeating note moved to its next date, no longer has the
                // reminder its notification showed. Its notification goes and the timestamp is
                // cleared in memory and in the database.
                if ((n.getMarked() || n.getRepeatType() != Note.RepeatType.DONT_REPEAT) && n.getTimestamp() != 0) {
                    cancelNotification(context, n);
                    n.setTimestamp(0);
                    saveNoteTimestamp(db, n);
                }
            }
        }
        saveNoteMarks(db, changedNotes);
        return changed;
    }

    /**
     * What marking can change: the mark and the reminder fields.
     */
    private static String noteState(Note note) {
        // The fields joined with "|" cover mark, due date, due instant, reminder type and snooze.
        // Two strings are equal only if none of them changed.
        return (note.getMarked() ? "1" : "0") + "|" + DateTimeUtility.processDuedate(note.getDueDate()) + "|"
                + (note.isDueTimeSet() ? note.getDueTime().getTimeInMillis() : 0L) + "|"
                + note.getReminderTypeString() + "|" + note.getSnooze();
    }

    /**
     * Searches every notebook, category and note in order; the first note with the id wins, null
     * if none has it.
     */
    private static Note findNote(List<NoteBook> notebooks, long noteId) {
        for (NoteBook notebook : notebooks) {
            for (Category category : notebook.getCategories()) {
                for (Note note : category.getNotesOrdered()) {
                    if (note.getId() == noteId) {
                        return note;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Toggles urgent on the note at the display index.
     */
    public void setNoteUrgent(int catIndex, int noteIndex) {
        Note note = getNote(catIndex, noteIndex);
        if (note == null) {
            return;
        }
        note.toggleUrgent();
        // The new value is written after the toggle, so model and row agree.
        saveNoteFlag(db(), note, DbOpenHelper.COL_URGENT, note.getUrgent());

        // NOTE_SET_URGENT is local only; urgent has no counterpart on the server.
        queue(Reconcile.OpType.NOTE_SET_URGENT, note.getId());
        dataChanged(false);
    }

    /**
     * Toggles expanded on the note at the index of the user-ordered notes.
     */
    public boolean setNoteExpanded(int catIndex, int orderedIndex) {
        Category category = getCategory(catIndex);
        // Uses the user-ordered index, as the structure methods do, not the display index.
        if (category == null || orderedIndex < 0 || orderedIndex >= category.getNotesOrdered().size()) {
            return false;
        }
        Note note = category.getNotesOrdered().get(orderedIndex);
        note.toggleExpanded();
        saveNoteFlag(db(), note, DbOpenHelper.COL_EXPANDED, note.getExpanded());

        queue(Reconcile.OpType.NOTE_SET_EXPANDED, note.getId());
        return true;
    }

    /**
     * Expands or collapses every note of the category. True if any changed.
     */
    public boolean setAllExpanded(int catIndex, boolean expand) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        SQLiteDatabase db = db();
        boolean changed = false;
        db.beginTransaction();
        try {
            for (Note note : category.getNotesOrdered()) {
                if (note.getExpanded() != expand) {
                    note.setExpanded(expand);
                    // Only notes whose state actually changes are written, all in one transaction.
                    saveNoteFlag(db, note, DbOpenHelper.COL_EXPANDED, expand);
                    changed = true;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (changed) {
            // One local-only operation stands for the whole category.
            queue(Reconcile.OpType.NOTE_SET_EXPANDED_ALL, category.getId());
        }
        return changed;
    }

    /**
     * Sets due date (and time), repeat and reminder of the note at the display index; a null due
     * clears them all. dateUnchanged tells that the due date was not edited: the server is then
     * not told unless the date did change. True if anything changed.
     */
    public boolean setNoteReminder(int catIndex, int noteIndex, boolean dueTimeSet, Calendar due,
                                   Note.RepeatType repeatType, Note.RepeatTypeCustom repeatTypeCustom,
                                   List<Object> repeatCustomData, Note.ReminderType reminderType,
                                   Note.ReminderTypeCustom reminderTypeCustom, int reminderInterval,
                                   boolean dateUnchanged) {
        Note note = getNote(catIndex, noteIndex);
        if (note == null) {
            return false;
        }
        // The repeat type and mask are added to the compared state, since a repeat change alone
        // must count as a change.
        String before = noteState(note) + "|" + note.getRepeatTypeAndMask();
        // The old date is cloned, because the setters below may reuse the note's array.
        int[] oldDate = note.getDueDate() == null ? null : note.getDueDate().clone();
        if (due == null) {
            // A null due clears date, time and reminder, and the repeat is set to none.
            note.setDueDate(null, false, 0L);
            note.setRepeatType(Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT, new ArrayList<Object>());
        } else {
            // The caller's Calendar is cloned so the note never shares it.
            Calendar dueTime = (Calendar) due.clone();
            note.setDueDate(new int[]{dueTime.get(Calendar.DAY_OF_MONTH), dueTime.get(Calendar.MONTH), dueTime.get(Calendar.YEAR)},
                    dueTimeSet, dueTime);
            note.setRepeatType(repeatType, repeatTypeCustom, repeatCustomData == null ? new ArrayList<Object>() : repeatCustomData);
            // The reminder is set only with a due time; setDueDate already clears the reminder
            // when no time is set.
            if (dueTimeSet) {
                note.setReminderType(reminderType, reminderTypeCustom, reminderInterval);
            }
            // Any new due date or reminder drops a running snooze.
            note.setSnooze(0);
        }
        boolean changed = !before.equals(noteState(note) + "|" + note.getRepeatTypeAndMask());
        // Nothing is written or queued when the edit left everything as it was.
        if (!changed) {
            return false;
        }
        saveNoteReminder(db(), note);

        // The server keeps only the date. For example, changing just the reminder from 5 to 15
        // minutes with dateUnchanged true queues nothing, but a date that differs is always sent.
        if (!dateUnchanged || !Arrays.equals(oldDate, note.getDueDate())) {
            queue(Reconcile.OpType.NOTE_SET_REMINDER, note.getId());
        }
        // Alarms are re-armed, since the reminder time may have moved.
        dataChanged(true);
        return true;
    }

    /**
     * Sets the id of the notification the note shows (0 = none).
     */
    public void setNoteTimestamp(Note note, int timestamp) {
        if (note == null) {
            return;
        }
        note.setTimestamp(timestamp);
        saveNoteTimestamp(db(), note);

        // NOTE_SET_TIMESTAMP is local only; the notification id means nothing to the server.
        queue(Reconcile.OpType.NOTE_SET_TIMESTAMP, note.getId());
    }

    public static int getTimestampNote(Context context, long noteId, String account) {
        String dbName = dbNameOf(account);
        // No file means no notification, so 0 is returned without creating the database.
        if (!context.getDatabasePath(dbName).exists()) {
            return 0;
        }
        int timestamp = 0;
        try {
            Cursor cursor = getDbHelper(context, dbName).getReadableDatabase().query(DbOpenHelper.TABLE_NOTES,
                    new String[]{DbOpenHelper.COL_TIMESTAMP}, DbOpenHelper.COL_ID + "=?", idArg(noteId), null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    timestamp = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        } catch (SQLiteException ignored) {
        }
        return timestamp;
    }

    public static void timestampNote(Context context, long noteId, String account, int timestamp) {
        DataProvider provider = sInstance;
        if (provider != null && provider.isAccount(account)) {
            // Goes through the live model when it holds the account. setNoteTimestamp ignores a
            // note not found.
            provider.setNoteTimestamp(findNote(provider.mNotebooks, noteId), timestamp);
            return;
        }
        String dbName = dbNameOf(account);
        if (!context.getDatabasePath(dbName).exists()) {
            return;
        }
        DbOpenHelper helper = getDbHelper(context, dbName);
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_TIMESTAMP, timestamp);
        // Only the row is written here; no model holds this database.
        updateNote(helper.getWritableDatabase(), noteId, values);
        // Local only, so this only joins a queue that has this database loaded.
        queueOperation(context, provider, dbName, helper, Reconcile.OpType.NOTE_SET_TIMESTAMP, noteId);
    }

    /**
     * Snoozes the note's reminder so that it comes again in minutes from now.
     */
    public void snoozeNote(long noteId, int minutes) {
        changeReminder(noteId, Reconcile.OpType.NOTE_SET_SNOOZE, minutes, null);
    }

    public static void snoozeNote(Context context, long noteId, String account, int minutes) {
        changeReminder(context, noteId, account, Reconcile.OpType.NOTE_SET_SNOOZE, minutes, null);
    }

    /**
     * Reminds minutesBeforeDue before the due time (0 = on time), without snooze.
     */
    public void remindNote(long noteId, int minutesBeforeDue) {
        changeReminder(noteId, Reconcile.OpType.NOTE_SET_REMINDER, minutesBeforeDue, null);
    }

    public static void remindNote(Context context, long noteId, String account, int minutesBeforeDue) {
        changeReminder(context, noteId, account, Reconcile.OpType.NOTE_SET_REMINDER, minutesBeforeDue, null);
    }

    /**
     * Gives the note the due date and time, reminder and repeat of values.
     */
    public void reminderNote(long noteId, Note values) {
        changeReminder(noteId, Reconcile.OpType.NOTE_SET_REMINDER, 0, values);
    }

    public static void reminderNote(Context context, long noteId, String account, Note values) {
        changeReminder(context, noteId, account, Reconcile.OpType.NOTE_SET_REMINDER, 0, values);
    }

    private void changeReminder(long noteId, Reconcile.OpType type, int minutes, Note values) {
        Note note = findNote(mNotebooks, noteId);
        // Nothing is written or queued when the note is missing or applyReminderChange reports no
        // change.
        if (note != null && applyReminderChange(note, type, minutes, values)) {
            saveNoteReminder(db(), note);
            // A new due date can change where the note stands in a due-date sort.
            note.getCategory().reSortIfRequired(Category.SortBy.DUEDATE);
            // NOTE_SET_SNOOZE is local only; NOTE_SET_REMINDER reaches the server, which then gets
            // the note's due date.
            queue(type, noteId);
            dataChanged(true);
        }
    }

    private static void changeReminder(Context context, long noteId, String account, Reconcile.OpType type,
                                       int minutes, Note values) {
        DataProvider provider = sInstance;
        // As with markNote, the live model takes the change when it holds the account.
        if (provider != null && provider.isAccount(account)) {
            provider.changeReminder(noteId, type, minutes, values);
            return;
        }
        String dbName = dbNameOf(account);
        if (!context.getDatabasePath(dbName).exists()) {
            return;
        }
        DbOpenHelper helper = getDbHelper(context, dbName);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The database is loaded fresh, because the note's repeat and reminder setters need the
        // full note.
        Note note = findNote(loadNotebooks(db), noteId);
        if (note != null && applyReminderChange(note, type, minutes, values)) {
            saveNoteReminder(db, note);
            queueOperation(context, provider, dbName, helper, type, noteId);
            dataChanged(context, bareName(dbName), true);
        }
    }

    /**
     * NOTE_SET_SNOOZE: snooze for minutes from now. NOTE_SET_REMINDER without values: remind
     * minutes before the due time; with values: copy due date, time, reminder and repeat.
     */
    private static boolean applyReminderChange(Note note, Reconcile.OpType type, int minutes, Note values) {
        if (values != null) {
            int[] dueDate = values.getDueDate();
            // A template without a due date clears the note's date, time, reminder and repeat.
            if (dueDate == null) {
                note.setDueDate(null, false, 0L);
                note.setRepeatType(Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT, new ArrayList<Object>());
                return true;
            }
            // The date array is cloned so the two notes never share it; without a due time the
            // stored instant is 0.
            note.setDueDate(dueDate.clone(), values.isDueTimeSet(),
                    values.isDueTimeSet() ? values.getDueTime().getTimeInMillis() : 0L);
            if (values.isDueTimeSet()) {
                note.setReminderType(values.getReminderTypeString());
            }
            note.setSnooze(0);
            note.setRepeatTypeAndMask(values.getRepeatTypeAndMask());
            return true;
        }
        // Snooze and reminder offsets are measured from a due time, so a date-only note is left
        // unchanged and false is returned.
        if (!note.isDueTimeSet()) {
            return false;
        }
        if (type == Reconcile.OpType.NOTE_SET_SNOOZE) {
            // A note with no reminder first gets an on-time reminder, so there is a reminder time
            // to snooze from.
            if (note.getReminderType() == Note.ReminderType.DONT_REMIND) {
                note.setReminderType(Note.ReminderType.ON_TIME, Note.ReminderTypeCustom.DONT_REMIND, 1);
            }
            long base = note.getReminderTimeWithoutSnooze().getTimeInMillis();
            long target = System.currentTimeMillis() + minutes * 60000L;
            // The snooze is the minutes from the un-snoozed reminder time to now plus the
            // requested minutes, rounded up. Example: reminder at 10:00, now 10:07:30, minutes 10
            // gives a target of 10:17:30 and a snooze of 18.
            note.setSnooze((int) Math.ceil((target - base) / 60000.0));
            return true;
        }
        // Preset offsets map to their own types; 24 * 60 (1440) is one day.
        switch (minutes) {
            case 0:
                note.setReminderType(Note.ReminderType.ON_TIME, Note.ReminderTypeCustom.DONT_REMIND, 1);
                break;
            case 5:
                note.setReminderType(Note.ReminderType.FIVE_MINS, Note.ReminderTypeCustom.DONT_REMIND, 1);
                break;
            case 15:
                note.setReminderType(Note.ReminderType.FIFTEEN_MINS, Note.ReminderTypeCustom.DONT_REMIND, 1);
                break;
            case 30:
                note.setReminderType(Note.ReminderType.THIRTY_MINS, Note.ReminderTypeCustom.DONT_REMIND, 1);
                break;
            case 60:
                note.setReminderType(Note.ReminderType.ONE_HR, Note.ReminderTypeCustom.DONT_REMIND, 1);
                break;
            case 24 * 60:
                note.setReminderType(Note.ReminderType.ONE_DAY, Note.ReminderTypeCustom.DONT_REMIND, 1);
                break;
            default:
                // Other offsets become custom ones in the largest whole unit. For example, 2880
                // gives 2 days, 120 gives 2 hours and 90 gives 90 minutes.
                if (minutes % (24 * 60) == 0) {
                    note.setReminderType(Note.ReminderType.CUSTOM, Note.ReminderTypeCustom.CUSTOM_DAY, minutes / (24 * 60));
                } else if (minutes % 60 == 0) {
                    note.setReminderType(Note.ReminderType.CUSTOM, Note.ReminderTypeCustom.CUSTOM_HR, minutes / 60);
                } else {
                    note.setReminderType(Note.ReminderType.CUSTOM, Note.ReminderTypeCustom.CUSTOM_MINS, minutes);
                }
                break;
        }
        // Choosing an offset ends any snooze.
        note.setSnooze(0);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Notes: structure (indexes of the user-ordered notes)
    // ------------------------------------------------------------------------------------------

    /**
     * Drag and drop: moves the note at from, with its subtree, to the place of the note at to.
     * Moving up it goes before that note, as its sibling; moving down it goes after it, as its
     * first child if that note shows children, else as its next sibling. True if it moved.
     */
    public boolean moveNoteWithinCategory(int catIndex, int from, int to, boolean movingUp) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        List<Note> ordered = category.getNotesOrdered();
        // Indexes are into the user order; out-of-range or equal indexes move nothing.
        if (from == to || from < 0 || to < 0 || from >= ordered.size() || to >= ordered.size()) {
            return false;
        }
        Note note = ordered.get(from);
        Note target = ordered.get(to);
        // A note cannot be dropped onto itself or into its own subtree, which would cut the
        // subtree off the tree.
        if (isInSubtree(target, note)) {
            return false;
        }
        Note oldParent = note.getParent();
        // The model's top-level list is edited in place and the ordered list is rebuilt from it
        // below.
        List<Note> topNotes = category.getLevelZeroNotes(true);
        List<Note> oldSiblings = oldParent == null ? topNotes : oldParent.getChildren();
        // The old place is remembered so a move that lands on the same spot can be detected.
        int oldIndex = oldSiblings.indexOf(note);
        oldSiblings.remove(note);

        Note newParent;
        List<Note> newSiblings;
        int index;
        if (movingUp) {
            newParent = target.getParent();
            newSiblings = newParent == null ? topNotes : newParent.getChildren();
            // The index is taken after removal, so it is right even when note and target were
            // siblings. Example: siblings A, B, C with C dropped up onto A gives C, A, B.
            index = newSiblings.indexOf(target);
        } else if (!target.getChildren().isEmpty() && target.getExpanded()) {
            newParent = target;
            newSiblings = target.getChildren();
            index = 0;
        } else {
            newParent = target.getParent();
            newSiblings = newParent == null ? topNotes : newParent.getChildren();
            // Otherwise it becomes the target's next sibling. Example: siblings A, B, C with A
            // dropped down onto a collapsed B gives B, A, C.
            index = newSiblings.indexOf(target) + 1;
        }
        newSiblings.add(index, note);
        note.setParent(newParent);
        // Removing and re-adding at the same index restored the old order, so nothing is written
        // or queued.
        if (newParent == oldParent && index == oldIndex) {
            return false;
        }
        category.recreateNotesOrdered(topNotes);

        SQLiteDatabase db = db();
        saveNoteOrder(db, category);
        // Moving an open note under a done parent reopens the parent, as inserting does.
        boolean unMarked = unMarkAncestors(db, note);

        // The replay moves the task under its new parent, after its new previous sibling.
        queue(Reconcile.OpType.NOTE_MOVE_WITHIN, note.getId());
        dataChanged(unMarked);
        return true;
    }

    /**
     * Makes each selected note the last child of its previous sibling (the previous one shown when
     * done notes are hidden or kept at the bottom). out[0] is set when the tree changed, out[1] when
     * a parent lost its mark. True if any note moved.
     */
    public boolean indentInNotes(int catIndex, int[] sortedOrderedIndexes, boolean showCompleted,
                                 boolean completedAtBottom, boolean[] out) {
        out[0] = false;
        out[1] = false;
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        List<Note> selected = selectedNotes(category, sortedOrderedIndexes);
        // When done notes are hidden or kept at the bottom, the user does not see them next to the
        // note, so they are skipped when finding the new parent.
        boolean skipMarked = !showCompleted || completedAtBottom;
        List<Note> topNotes = category.getLevelZeroNotes(true);
        SQLiteDatabase db = db();
        List<Object> ids = new ArrayList<>();
        for (Note note : selected) {
            // A note whose ancestor is also selected moves with that ancestor's subtree.
            if (hasAncestorIn(note, selected)) {
                continue;
            }
            List<Note> siblings = note.getParent() == null ? topNotes : note.getParent().getChildren();
            Note previous = null;
            // Example: siblings A (done), B, C with done notes hidden: indenting C puts it under
            // B, while B stays, since the only earlier sibling, A, is skipped.
            for (int i = siblings.indexOf(note) - 1; i >= 0; i--) {
                if (!skipMarked || !siblings.get(i).getMarked()) {
                    previous = siblings.get(i);
                    break;
                }
            }
            if (previous == null) {
                continue;
            }
            // Selected notes are handled in user order. For two adjacent selected siblings B and C
            // after A, B goes under A first, and C then finds A as its previous sibling, so both
            // end up as A's last children in order.
            siblings.remove(note);
            previous.getChildren().add(note);
            note.setParent(previous);
            // The new parent is expanded, so the indented note stays visible.
            if (!previous.getExpanded()) {
                previous.setExpanded(true);
                saveNoteFlag(db, previous, DbOpenHelper.COL_EXPANDED, true);
            }
            if (unMarkAncestors(db, note)) {
                out[1] = true;
            }
            out[0] = true;
            ids.add(note.getId());
        }
        if (!out[0]) {
            return false;
        }
        category.recreateNotesOrdered(topNotes);
        saveNoteOrder(db, category);

        // The ids are those of every note that moved; the replay moves each task under its new
        // parent.
        queue(Reconcile.OpType.NOTE_INDENT_IN, ids.toArray());
        dataChanged(out[1]);
        return true;
    }

    /**
     * Moves each selected note up one level, right after its parent; the siblings that followed it
     * become its last children. out as for indentInNotes. True if any note moved.
     */
    public boolean indentOutNotes(int catIndex, int[] sortedOrderedIndexes, boolean[] out) {
        out[0] = false;
        out[1] = false;
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        List<Note> selected = selectedNotes(category, sortedOrderedIndexes);
        List<Note> topNotes = category.getLevelZeroNotes(true);
        SQLiteDatabase db = db();
        List<Object> ids = new ArrayList<>();
        // Deepest last notes first, so each selected note goes up exactly one level
        for (int s = selected.size() - 1; s >= 0; s--) {
            Note note = selected.get(s);
            // A top note cannot go further up and is skipped.
            Note parent = note.getParent();
            if (parent == null) {
                continue;
            }
            List<Note> siblings = parent.getChildren();
            int index = siblings.indexOf(note);
            // The siblings after the note are copied before the child list is cut, because subList
            // is only a view of it.
            List<Note> following = new ArrayList<>(siblings.subList(index + 1, siblings.size()));
            // Removes the note and every later sibling from the parent in one step.
            siblings.subList(index, siblings.size()).clear();
            // The former later siblings become the note's last children, after its own children,
            // so the user order stays the same.
            for (Note child : following) {
                note.getChildren().add(child);
                child.setParent(note);
                ids.add(child.getId());
            }
            Note grandParent = parent.getParent();
            List<Note> newSiblings = grandParent == null ? topNotes : grandParent.getChildren();
            // The note goes right after its old parent, at the parent's level.
            newSiblings.add(newSiblings.indexOf(parent) + 1, note);
            note.setParent(grandParent);
            // The note's id goes in front, ahead of its new children's; the replay sorts them by
            // stored position anyway.
            ids.add(0, note.getId());
            out[0] = true;
            // A done note that now holds an open child would be a done task with an open one
            // inside, so it and its marked ancestors are reopened.
            if (note.getMarked()) {
                for (Note child : following) {
                    if (!child.getMarked()) {
                        List<Note> marked = new ArrayList<>();
                        // The walk starts at the note itself, so the note's own mark is also
                        // saved.
                        for (Note p = note; p != null; p = p.getParent()) {
                            if (p.getMarked()) {
                                marked.add(p);
                            }
                        }
                        note.unMarkParent();
                        saveNoteMarks(db, marked);
                        out[1] = true;
                        break;
                    }
                }
            }
        }
        if (!out[0]) {
            return false;
        }
        category.recreateNotesOrdered(topNotes);
        saveNoteOrder(db, category);

        queue(Reconcile.OpType.NOTE_INDENT_OUT, ids.toArray());
        dataChanged(out[1]);
        return true;
    }

    /**
     * Indexes out of range are dropped, and the same note is kept once, in the order given.
     */
    private static List<Note> selectedNotes(Category category, int[] sortedOrderedIndexes) {
        List<Note> ordered = category.getNotesOrdered();
        List<Note> selected = new ArrayList<>();
        for (int index : sortedOrderedIndexes) {
            if (index > -1 && index < ordered.size() && !selected.contains(ordered.get(index))) {
                selected.add(ordered.get(index));
            }
        }
        return selected;
    }

    /**
     * Walks the note's ancestors; the note itself does not count.
     */
    private static boolean hasAncestorIn(Note note, List<Note> notes) {
        for (Note p = note.getParent(); p != null; p = p.getParent()) {
            if (notes.contains(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes every done note of the category open again. True if any was done.
     */
    public boolean unCheckMarked(int catIndex) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return false;
        }
        // The marked notes are collected before unmarking, because afterwards none is marked.
        List<Note> marked = category.getMarkedNotesOrdered();
        if (marked.isEmpty()) {
            return false;
        }
        // Unmarking goes through the tree from each top note, so every level is reached.
        for (Note note : category.getLevelZeroNotes(true)) {
            note.unMarkChildren();
        }
        saveNoteMarks(db(), marked);
        List<Object> ids = new ArrayList<>();
        for (Note note : marked) {
            ids.add(note.getId());
        }

        // The replay sends each note's open state and those of its subtree, but not its
        // ancestors'.
        queue(Reconcile.OpType.NOTE_UNCHECK_MARKED, ids.toArray());
        dataChanged(true);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Sorting and text
    // ------------------------------------------------------------------------------------------

    /**
     * See Category.reSortIfRequired: ORDER sorts again by the category's sort, other values only
     * if they are the category's sort.
     */
    public boolean reSortIfRequired(int catIndex, Category.SortBy sortBy) {
        Category category = getCategory(catIndex);
        return category != null && category.reSortIfRequired(sortBy);
    }

    /**
     * Text to share: sortType 0 the category catIndex, 1 the due-date list (by due date with
     * DUEDATE, else category by category), 2 the completed list. Done notes are left out when
     * "show completed" is off.
     */
    public String getAllNotesText(SharedPreferences prefs, int catIndex, int sortType, Category.SortBy sort) {
        // The same "prefs_chk_show_complete" preference the list uses decides whether done notes
        // appear, default true.
        boolean showCompleted = prefs.getBoolean("prefs_chk_show_complete", true);
        StringBuilder text = new StringBuilder();
        switch (sortType) {
            case 0: {
                Category category = getCategory(catIndex);
                if (category != null) {
                    // The category's own sort orders the shared text.
                    category.getAllNotesText(mContext, prefs, category.getSortBy(), showCompleted, text, true);
                }
                break;
            }
            case 1: {
                if (sort == Category.SortBy.DUEDATE) {
                    // With a due-date sort the text is one list over all categories of the
                    // notebook.
                    return Category.getDueNotesText(mContext, prefs, getCategories(), showCompleted);
                }
                boolean first = true;
                for (Category category : getCategories()) {
                    // Otherwise the categories go one after another in user order; first is
                    // cleared once a category has written something, so only the first heading is
                    // treated as first.
                    if (category.getAllNotesText(mContext, prefs, Category.SortBy.ORDER, showCompleted, text, first)) {
                        first = false;
                    }
                }
                break;
            }
            default: {
                boolean first = true;
                for (Category category : getCategories()) {
                    // The completed list gathers the done notes of each category of the current
                    // notebook.
                    if (category.getCompletedNotesText(mContext, prefs, text, first)) {
                        first = false;
                    }
                }
                break;
            }
        }
        return text.toString();
    }

    public String getSelectedNotesText(SharedPreferences prefs, int catIndex, int[] sortedNoteIndexes) {
        Category category = getCategory(catIndex);
        if (category == null) {
            return "";
        }
        // The indexes are display indexes in the category's own sort.
        return category.getSelectedNotesText(mContext, prefs, sortedNoteIndexes, category.getSortBy());
    }

    // ------------------------------------------------------------------------------------------
    // Widgets and status bar
    // ------------------------------------------------------------------------------------------

    /**
     * Fills the maps from the bare account's database: each notebook's title, and its lists: the
     * due-date list (-1) and the completed list (-2) first, then its categories.
     */
    public static void populateWidgetListsFromDb(Context context, String account, HashMap<Long, String> notebookTitles,
                                                 HashMap<Long, List<Pair<Long, String>>> notebookLists) {
        // Both maps are cleared first, so notebooks that are gone do not linger.
        notebookTitles.clear();
        notebookLists.clear();
        for (NoteBook notebook : getNotebooks(context, account)) {
            notebookTitles.put(notebook.getId(), notebook.getTitle());
            List<Pair<Long, String>> lists = new ArrayList<>();
            // The two special lists use the negative ids -1 and -2, which no category row id
            // takes.
            lists.add(new Pair<>(-1L, context.getString(R.string.tasks_duedate_list)));
            lists.add(new Pair<>(-2L, context.getString(R.string.tasks_completed_list)));
            for (Category category : notebook.getCategories()) {
                lists.add(new Pair<>(category.getId(), category.getTitle()));
            }
            notebookLists.put(notebook.getId(), lists);
        }
    }

    /**
     * Counts the open notes of every account whose reminder has come ([0], "current") and those
     * past due ([1], overdue), and fills out with the one the status bar shows (picked by
     * PREFS_KEY_STATUS_BAR_NOTE): [0] title, [1] due text, [2] note id (long), [3] bare account,
     * [4] overdue, [5] urgent.
     */
    public static int[] getCurrentNotificationOverdueNote(Context context, SharedPreferences prefs, Object[] out) {
        // now is the comparison instant; today is midnight of the current day in the default zone,
        // used to build the due instant of notes that have a date only.
        Calendar now = Calendar.getInstance();
        Calendar today = (Calendar) now.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        final Map<Note, Long> sortTime = new HashMap<>();
        Map<Note, String> accountOf = new HashMap<>();
        List<Note> current = new ArrayList<>();
        List<Note> overdue = new ArrayList<>();
        // Every database present is searched, each read fresh from its file, not from the loaded
        // model.
        for (String account : getAccounts(context)) {
            for (NoteBook notebook : getNotebooks(context, account)) {
                for (Category category : notebook.getCategories()) {
                    for (Note note : category.getNotesOrdered()) {
                        int[] dueDate = note.getDueDate();
                        // Done notes and notes without a date are never shown.
                        if (note.getMarked() || dueDate == null) {
                            continue;
                        }
                        long dueMillis;
                        if (note.isDueTimeSet()) {
                            dueMillis = note.getDueTime().getTimeInMillis();
                        } else {
                            // A date-only note falls due at the end of its day: the date is set on
                            // today's midnight and one day added. A note due today without a time
                            // is overdue only from midnight on.
                            Calendar dueDay = (Calendar) today.clone();
                            // dueDate holds day, zero-based month and year, matching
                            // Calendar.set's year, month, day order.
                            dueDay.set(dueDate[2], dueDate[1], dueDate[0]);
                            dueDay.add(Calendar.DATE, 1);
                            dueMillis = dueDay.getTimeInMillis();
                        }
                        Calendar reminder = note.getReminderTime();
                        // Past due counts first: an overdue note is never also counted as current,
                        // whatever its reminder.
                        if (dueMillis <= now.getTimeInMillis()) {
                            overdue.add(note);
                            sortTime.put(note, dueMillis);
                        } else if (reminder != null && !reminder.after(now)) {
                            current.add(note);
                            sortTime.put(note, reminder.getTimeInMillis());
                        } else {
                            continue;
                        }
                        accountOf.put(note, account);
                    }
                }
            }
        }
        Comparator<Note> byTime = new Comparator<Note>() {
            @Override
            public int compare(Note n1, Note n2) {
                // Overdue notes sort by due instant and current ones by reminder instant, the
                // times stored in sortTime.
                return Long.compare(sortTime.get(n1), sortTime.get(n2));
            }
        };
        Collections.sort(current, byTime);
        Collections.sort(overdue, byTime);

        int total = current.size() + overdue.size();
        if (total > 0) {
            int cursor = prefs.getInt(PREFS_KEY_STATUS_BAR_NOTE, 0);
            // The stored index wraps into range. For example, with 3 notes a stored 4 gives 1 and
            // -1 gives 2; the wrapped value is written back.
            int index = ((cursor % total) + total) % total;
            if (index != cursor) {
                prefs.edit().putInt(PREFS_KEY_STATUS_BAR_NOTE, index).apply();
            }
            // Current notes come first and overdue ones after them. With 2 current and 3 overdue,
            // index 3 is the second overdue note.
            boolean isOverdue = index >= current.size();
            Note note = isOverdue ? overdue.get(index - current.size()) : current.get(index);
            String title = note.getTitleSingleLine();
            // A note with an empty title is shown by its notes text.
            out[0] = title.isEmpty() ? note.getNotesSingleLine() : title;
            int[] days = new int[1];
            out[1] = DateTimeUtility.getDateString(context, prefs, note.getDueDate(), days, false)
                    + (note.isDueTimeSet() ? ", " + DateTimeUtility.getTimeString(prefs, note.getDueTime()) : "");
            out[2] = note.getId();
            out[3] = accountOf.get(note);
            out[4] = isOverdue;
            out[5] = note.getUrgent();
        }
        // The counts are returned even when nothing was found, and out is then left as it was.
        return new int[]{current.size(), overdue.size()};
    }

    /**
     * Bare names of the databases present, the local one first.
     */
    public static List<String> getAccounts(Context context) {
        List<String> accounts = new ArrayList<>();
        // The local database comes first and only if its file exists.
        if (context.getDatabasePath(LOCAL_DB).exists()) {
            accounts.add(LOCAL_ACCOUNT);
        }
        // Every file ending in ".db" in the database folder counts as an account database, named
        // by dropping the suffix. Names are sorted, so the order does not depend on the file
        // system.
        File[] files = context.getDatabasePath(LOCAL_DB).getParentFile().listFiles();
        if (files != null) {
            List<String> names = new ArrayList<>();
            for (File file : files) {
                String name = file.getName();
                // The length check drops a file named just ".db", which would have an empty bare
                // name.
                if (name.endsWith(".db") && name.length() > 3 && !name.equals(LOCAL_DB)) {
                    names.add(bareName(name));
                }
            }
            Collections.sort(names);
            accounts.addAll(names);
        }
        return accounts;
    }

    // ------------------------------------------------------------------------------------------
    // Sync with Google Tasks
    // ------------------------------------------------------------------------------------------

    public boolean getSyncInProgress() {
        return mSyncInProgress;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        mSyncInProgress = syncInProgress;
    }

    public boolean isThreadRunning() {
        // Locked so the answer agrees with what updateFromServer and cancelSync see.
        synchronized (mSyncLock) {
            return mSyncThread != null && mSyncThread.isAlive();
        }
    }

    /**
     * No server sync runs now (local mode, offline, sync off, no authorization); changes stay
     * queued for a later sync.
     */
    public void setOffline(boolean offline) {
        // While a run is alive, the flag stays set; the run clears it itself when it ends.
        if (offline && !isThreadRunning()) {
            mSyncInProgress = false;
        }
    }

    /**
     * Stops the running sync after the server call it is making. It reports nothing more.
     */
    public void cancelSync() {
        synchronized (mSyncLock) {
            if (mSyncThread != null && mSyncThread.isAlive()) {
                // The flag makes the run stop at its next check; the interrupt is there to break
                // off a blocking call.
                mSyncThread.mCancelled = true;
                mSyncThread.interrupt();
            }
        }
    }

    /**
     * Starts a sync in the background: the queued changes go to the server, then the server's
     * changes come into the database (not into the model: the reporter is told dbChanged and
     * calls updateFromDB). fullSync reads every task list even when the server reports no change.
     */
    public void updateFromServer(boolean fullSync) {
        // Local mode has nothing to sync.
        if (mAccount == null) {
            return;
        }
        synchronized (mSyncLock) {
            // A live run that is not cancelled is enough; a cancelled one does not block a new
            // run, which waits for it at the server lock.
            if (mSyncThread != null && mSyncThread.isAlive() && !mSyncThread.mCancelled) {
                return;
            }
            // The flag is set before the thread starts, so the UI sees the sync at once.
            mSyncInProgress = true;
            // The run gets the helper and service current now, so a later account switch does not
            // change which database it writes.
            mSyncThread = new SyncThread(mDbHelper, mGTaskAPIHelper, fullSync);
            mSyncThread.start();
        }
    }

    /**
     * One sync run. A cancelled run stops at its next step; the next run waits for it (only one
     * run talks to the server at a time).
     */
    private class SyncThread extends Thread {
        /**
         * Set by cancelSync from another thread and read by the run, hence volatile.
         */
        volatile boolean mCancelled = false;
        final DbOpenHelper mHelper;
        final GTaskAPIHelper mApi;
        final boolean mFullSync;

        SyncThread(DbOpenHelper helper, GTaskAPIHelper api, boolean fullSync) {
            super("WhenDoSync");
            mHelper = helper;
            mApi = api;
            mFullSync = fullSync;
        }

        @Override
        public void run() {
            runSync(this);
        }
    }

    /**
     * Shared by all runs, so only one of them talks to the server and replays the queue at a time.
     */
    private static final Object sServerLock = new Object();

    private void runSync(SyncThread sync) {
        report(new Runnable() {
            @Override
            public void run() {
                mReporter.onInvalidateOptionsMenu();
            }
        });
        boolean[] result = new boolean[2];      // {something reached the server or the database, database changed}
        Exception error = null;
        try {
            synchronized (sServerLock) {
                // A run cancelled while it waited for an earlier run does nothing.
                if (!sync.mCancelled) {
                    syncWithServer(sync, result);
                }
            }
        } catch (Exception e) {
            error = e;
        }
        synchronized (mSyncLock) {
            // A newer run may have replaced this one after a cancel; only the current run clears
            // the flag, so the newer run still shows as in progress.
            if (mSyncThread == sync) {
                mSyncInProgress = false;
            }
        }
        // Even a cancelled run refreshes alarms and widgets of the database it wrote, named after
        // its own helper's database.
        if (result[1]) {
            dataChanged(mContext, bareName(sync.mHelper.getDatabaseName()), true);
        }
        // A cancelled run reports nothing: no result and no closing menu call.
        if (sync.mCancelled) {
            return;
        }
        // A run that failed still counts as a success if some step had already sent or read
        // something.
        final boolean success = error == null || result[0];
        final boolean dbChanged = result[1];
        // changes made while this sync ran are sent by another one
        boolean queued = false;
        for (int i = 0; i < mReconcile.getOperationsCount(); i++) {
            Reconcile.Operation operation = mReconcile.getOperation(i);
            // Only operations of this run's database count; operations of another account left
            // after a failure do not ask for a resync.
            if (operation != null && operation.getDbHelper() == sync.mHelper) {
                queued = true;
                break;
            }
        }
        // No resync is asked after an error; the error report comes instead.
        final boolean resync = error == null && queued;
        final Exception exception = error;
        report(new Runnable() {
            @Override
            public void run() {
                if (exception == null) {
                    mReporter.onSyncCompleted(success, resync, dbChanged);
                } else {
                    mReporter.onErrorOccurred(exception, success);
                }
            }
        });
        report(new Runnable() {
            @Override
            public void run() {
                mReporter.onInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Runs the call on the main thread, if a reporter is registered then and the home screen is
     * not closing.
     */
    private void report(final Runnable call) {
        // The reporter and the closing flag are checked when the call runs on the main thread, not
        // when it is posted, so a reporter removed meanwhile gets nothing.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null && !mBackPressed) {
                    call.run();
                }
            }
        });
    }

    /**
     * The sync itself, on the sync thread: replays the queue in order (an operation stays queued
     * until the server has it, so a failed sync resumes where it stopped), reads the server's
     * changes into the account's database, then sends what is not on the server yet.
     * result[0]: something was sent or read; result[1]: the database's notes changed.
     */
    private void syncWithServer(SyncThread sync, boolean[] result) throws Exception {
        // 1. replay. An operation of another account (queued before a switch) that fails stays
        // queued, with the later ones of that account, and does not hold up this account.
        HashSet<DbOpenHelper> failed = new HashSet<>();
        // The index moves on only past skipped operations. After a removal the next operation
        // takes the same index.
        int index = 0;
        while (!sync.mCancelled) {
            Reconcile.Operation operation = mReconcile.getOperation(index);
            if (operation == null) {
                break;
            }
            // Once an operation of another account has failed, its later operations are skipped
            // too, so they reach the server in order next time.
            if (failed.contains(operation.getDbHelper())) {
                index++;
                continue;
            }
            try {
                // replayOperation itself drops operations the server no longer accepts; only other
                // errors arrive here.
                replayOperation(operation);
            } catch (Exception e) {
                // A failure of this run's own account ends the run, leaving that operation first
                // in the queue.
                if (operation.getDbHelper() == sync.mHelper) {
                    throw e;
                }
                failed.add(operation.getDbHelper());
                index++;
                continue;
            }
            // The operation is removed only after the server accepted it.
            mReconcile.removeOperation(operation);
            Object row = operation.getArguments().isEmpty() ? null : operation.getArguments().get(0);
            // Row 0 marks a local-only operation, which has no pending_ops row to delete.
            if (row instanceof Long && (Long) row != 0) {
                operation.getDbHelper().getWritableDatabase().delete(DbOpenHelper.TABLE_PENDING_OPS,
                        DbOpenHelper.COL_ID + "=?", idArg((Long) row));
            }
            result[0] = true;
        }
        // Without a service there is nothing to pull or push.
        if (sync.mCancelled || sync.mApi == null) {
            return;
        }
        SQLiteDatabase db = sync.mHelper.getWritableDatabase();
        // 2. pull (first, so that a new database's empty list can take the server's first list)
        if (pullFromServer(db, sync.mApi, sync.mFullSync, sync)) {
            result[0] = true;
            result[1] = true;
        }
        if (sync.mCancelled) {
            return;
        }
        // 3. lists and tasks not on the server yet
        if (pushUnsynced(db, sync.mApi, sync)) {
            result[0] = true;
        }
    }

    /**
     * One note row as the sync reads it.
     */
    private static class NoteRow {
        /**
         * parentId 0 is a top note; position is the stored index in user order.
         */
        long id, categoryId, parentId;
        int position;
        /**
         * gtaskId and listId are null while the note has no task on the server; listId may also
         * name a list of another category after a move.
         */
        String title, notes, dueDate, gtaskId, listId, etag;
        boolean dueTimeSet, marked;
        /**
         * The due instant in milliseconds, 0 without a due time.
         */
        long dueTime;
    }

    /**
     * The order of these columns is the index order toNoteRow reads them in.
     */
    private static final String[] NOTE_ROW_COLUMNS = {DbOpenHelper.COL_ID, DbOpenHelper.COL_CATEGORY_ID,
            DbOpenHelper.COL_PARENT_ID, DbOpenHelper.COL_POSITION, DbOpenHelper.COL_TITLE, DbOpenHelper.COL_NOTES,
            DbOpenHelper.COL_DUE_DATE, DbOpenHelper.COL_GTASK_ID, DbOpenHelper.COL_GTASKLIST_ID, DbOpenHelper.COL_ETAG,
            DbOpenHelper.COL_DUE_TIME_SET, DbOpenHelper.COL_MARKED, DbOpenHelper.COL_DUE_TIME};

    private static NoteRow toNoteRow(Cursor cursor) {
        NoteRow row = new NoteRow();
        row.id = cursor.getLong(0);
        row.categoryId = cursor.getLong(1);
        row.parentId = cursor.getLong(2);
        row.position = cursor.getInt(3);
        row.title = cursor.getString(4);
        row.notes = cursor.getString(5);
        row.dueDate = cursor.getString(6);
        row.gtaskId = cursor.getString(7);
        row.listId = cursor.getString(8);
        row.etag = cursor.getString(9);
        row.dueTimeSet = cursor.getInt(10) != 0;
        row.marked = cursor.getInt(11) != 0;
        row.dueTime = cursor.getLong(12);
        return row;
    }

    /**
     * null when the row is gone, for example deleted by the UI while the sync ran.
     */
    private static NoteRow readNoteRow(SQLiteDatabase db, long noteId) {
        Cursor cursor = db.query(DbOpenHelper.TABLE_NOTES, NOTE_ROW_COLUMNS, DbOpenHelper.COL_ID + "=?", idArg(noteId),
                null, null, null);
        try {
            return cursor.moveToFirst() ? toNoteRow(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * In position order, with parents before their children in the stored pre-order.
     */
    private static List<NoteRow> readNoteRows(SQLiteDatabase db, long categoryId) {
        List<NoteRow> rows = new ArrayList<>();
        Cursor cursor = db.query(DbOpenHelper.TABLE_NOTES, NOTE_ROW_COLUMNS, DbOpenHelper.COL_CATEGORY_ID + "=?",
                idArg(categoryId), null, null, DbOpenHelper.COL_POSITION + ", " + DbOpenHelper.COL_ID);
        try {
            while (cursor.moveToNext()) {
                rows.add(toNoteRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The server list of a category, or null if it has none (yet).
     */
    private static String listIdOf(SQLiteDatabase db, long categoryId) {
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{DbOpenHelper.COL_GTASKLIST_ID},
                DbOpenHelper.COL_ID + "=?", idArg(categoryId), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A model note with what the server keeps: title, notes, due date, done.
     */
    private static Note toNote(NoteRow row) {
        // The note carries only what toNote's callers send: title, notes, date (no time) and done;
        // urgent is always false here.
        Note note = new Note(row.title, row.notes);
        int[] dueDate = DateTimeUtility.processDuedate(row.dueDate);
        if (dueDate != null) {
            note.setDueDate(dueDate, false, 0L);
        }
        note.setMarkedAndUrgent(row.marked, false);
        return note;
    }

    /**
     * Passing nulls clears all three, which makes pushUnsynced send the note again as a new task.
     */
    private static void storeServerIds(SQLiteDatabase db, long noteId, String taskId, String listId, String etag) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_GTASK_ID, taskId);
        values.put(DbOpenHelper.COL_GTASKLIST_ID, listId);
        values.put(DbOpenHelper.COL_ETAG, etag);
        updateNote(db, noteId, values);
    }

    private static void storeEtag(SQLiteDatabase db, String table, long id, Object result) {
        // Only Task and TaskList answers carry an etag; any other result, or an answer without
        // one, leaves the stored etag as it was.
        String etag = null;
        if (result instanceof Task) {
            etag = ((Task) result).getEtag();
        } else if (result instanceof TaskList) {
            etag = ((TaskList) result).getEtag();
        }
        if (etag != null) {
            ContentValues values = new ContentValues();
            values.put(DbOpenHelper.COL_ETAG, etag);
            db.update(table, values, DbOpenHelper.COL_ID + "=?", idArg(id));
        }
    }

    /**
     * The server id of the note if its task is in that list.
     */
    private static String serverIdInList(SQLiteDatabase db, long noteId, String listId) {
        // Note id 0 is a top note's parent, so there is no parent task.
        if (noteId == 0) {
            return null;
        }
        NoteRow row = readNoteRow(db, noteId);
        return row != null && row.gtaskId != null && listId.equals(row.listId) ? row.gtaskId : null;
    }

    /**
     * The server id of the nearest previous sibling that is on the server in that list.
     */
    private static String previousServerId(SQLiteDatabase db, NoteRow row, String listId) {
        // Rows come in position order and the loop stops at the note itself, so the last matching
        // row before it is its nearest previous sibling. Example: siblings A (on the server), B
        // (not yet), then the note gives A's task id.
        String previous = null;
        for (NoteRow sibling : readNoteRows(db, row.categoryId)) {
            if (sibling.id == row.id) {
                break;
            }
            // Siblings without a task, or whose task is in another list, cannot be an anchor on
            // this list.
            if (sibling.parentId == row.parentId && sibling.gtaskId != null && listId.equals(sibling.listId)) {
                previous = sibling.gtaskId;
            }
        }
        return previous;
    }

    /**
     * A server answer meaning the thing is gone or the request no longer fits the server's
     * state: the operation is dropped, and the next pull brings the server's state.
     */
    private static boolean isStale(Exception e) {
        if (e instanceof GoogleJsonResponseException) {
            int code = ((GoogleJsonResponseException) e).getStatusCode();
            // 400, 404 and 410 are the bad request, not found and gone status codes.
            return code == 400 || code == 404 || code == 410;
        }
        return false;
    }

    /**
     * Sends one queued operation. The arguments after the first (its pending_ops row) are local
     * ids, read again now, or for deletions the server ids taken when the rows went.
     */
    private void replayOperation(Reconcile.Operation operation) throws Exception {
        GTaskAPIHelper api = operation.getGTaskAPIHelper();
        // Operations of the local database have neither service nor meaning on the server.
        if (api == null || operation.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = operation.getDbHelper().getWritableDatabase();
        List<Object> args = operation.getArguments();
        List<Long> ids = new ArrayList<>();
        // Argument 0 is the pending_ops row id, so only the later arguments are taken; only Long
        // values are ids.
        for (int i = 1; i < args.size(); i++) {
            if (args.get(i) instanceof Long) {
                ids.add((Long) args.get(i));
            }
        }
        try {
            switch (operation.getType()) {
                case CATEGORY_ADD:
                    // addList does nothing for a category that already has a list or is gone.
                    for (long id : ids) {
                        addList(db, api, id);
                    }
                    break;
                case CATEGORY_SET:
                case CATEGORY_MOVE_TO_SET:
                    for (long id : ids) {
                        // The list is renamed with the title stored now, so several renames send
                        // only the last one.
                        String listId = listIdOf(db, id);
                        if (listId != null) {
                            storeEtag(db, DbOpenHelper.TABLE_CATEGORIES, id, api.setList(listId, categoryTitle(db, id)));
                        }
                    }
                    break;
                case CATEGORY_REMOVE:
                case NOTEBOOK_REMOVE:
                    // Each argument after the row id is a list id taken before the rows went. A
                    // list already gone on the server is skipped, and the others are still
                    // deleted.
                    for (int i = 1; i < args.size(); i++) {
                        if (args.get(i) instanceof String) {
                            try {
                                api.removeList((String) args.get(i));
                            } catch (Exception e) {
                                if (!isStale(e)) {
                                    throw e;
                                }
                            }
                        }
                    }
                    break;
                case NOTE_ADD:
                case NOTE_INSERT:
                case NOTE_INSERT_SUB:
                    for (long id : ids) {
                        addTask(db, api, id);
                    }
                    break;
                case NOTE_SET:
                case NOTE_SET_REMINDER:
                    for (long id : ids) {
                        NoteRow row = readNoteRow(db, id);
                        if (row != null && row.gtaskId != null && row.listId != null) {
                            // NOTE_SET sends title and notes; NOTE_SET_REMINDER sends only the due
                            // date, as the server keeps no time or reminder.
                            Task task = operation.getType() == Reconcile.OpType.NOTE_SET
                                    ? api.setTask(row.listId, row.gtaskId, row.title, row.notes)
                                    : api.setTask(row.listId, row.gtaskId, DateTimeUtility.processDuedate(row.dueDate));
                            storeEtag(db, DbOpenHelper.TABLE_NOTES, id, task);
                        }
                    }
                    break;
                case NOTE_SET_MARKED:
                case NOTE_UNCHECK_MARKED:
                    for (long id : ids) {
                        // Marking also sends the ancestors, which marking can reopen; unchecking
                        // all sends only each note's subtree.
                        pushStatus(db, api, id, operation.getType() == Reconcile.OpType.NOTE_SET_MARKED);
                    }
                    break;
                case NOTE_REMOVE:
                case NOTE_REMOVE_MARKED:
                    // The arguments after the row id come in (list id, task id) pairs. For
                    // example, [row, L1, T1, L1, T2] deletes two tasks; an odd last argument is
                    // ignored.
                    for (int i = 1; i + 1 < args.size(); i += 2) {
                        try {
                            api.removeTask((String) args.get(i), (String) args.get(i + 1));
                        } catch (Exception e) {
                            if (!isStale(e)) {
                                throw e;
                            }
                        }
                    }
                    break;
                case NOTE_MOVE_WITHIN:
                case NOTE_INDENT_IN:
                case NOTE_INDENT_OUT: {
                    List<NoteRow> rows = new ArrayList<>();
                    for (long id : ids) {
                        NoteRow row = readNoteRow(db, id);
                        if (row != null) {
                            rows.add(row);
                        }
                    }
                    // Moved notes are sent in their current position order, so each one can be
                    // placed after siblings already moved.
                    Collections.sort(rows, new Comparator<NoteRow>() {
                        @Override
                        public int compare(NoteRow r1, NoteRow r2) {
                            return Integer.compare(r1.position, r2.position);
                        }
                    });
                    for (NoteRow row : rows) {
                        moveTask(db, api, row);
                    }
                    break;
                }
                case NOTE_MOVE_TO:
                case NOTE_MOVE_TO_SET:
                    // added at the top of the other list one by one, so the last goes first
                    for (int i = ids.size() - 1; i >= 0; i--) {
                        moveTaskToList(db, api, ids.get(i), operation.getType() == Reconcile.OpType.NOTE_MOVE_TO_SET);
                    }
                    break;
                default:
                    // urgent, expanded, snooze, notification, sort, list order, notebooks: local only
                    break;
            }
        } catch (Exception e) {
            // A stale answer drops the operation; the next pull brings the server's state instead.
            if (!isStale(e)) {
                throw e;
            }
        }
    }

    private static String categoryTitle(SQLiteDatabase db, long categoryId) {
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{DbOpenHelper.COL_TITLE},
                DbOpenHelper.COL_ID + "=?", idArg(categoryId), null, null, null);
        try {
            // A category that is gone gives an empty title.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Creates the category's task list if it has none. A category deleted meanwhile loses the
     * list again.
     */
    private static void addList(SQLiteDatabase db, GTaskAPIHelper api, long categoryId) throws Exception {
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{DbOpenHelper.COL_TITLE, DbOpenHelper.COL_GTASKLIST_ID},
                DbOpenHelper.COL_ID + "=?", idArg(categoryId), null, null, null);
        String title;
        try {
            // Nothing is done for a category that is gone or already has a list.
            if (!cursor.moveToFirst() || !cursor.isNull(1)) {
                return;
            }
            title = cursor.getString(0);
        } finally {
            cursor.close();
        }
        TaskList list = api.addList(title);
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_GTASKLIST_ID, list.getId());
        values.put(DbOpenHelper.COL_ETAG, list.getEtag());
        // The update finds no row when the category was deleted while the list was being created,
        // and the new list is then removed again.
        if (db.update(DbOpenHelper.TABLE_CATEGORIES, values, DbOpenHelper.COL_ID + "=?", idArg(categoryId)) == 0) {
            api.removeList(list.getId());
        }
    }

    /**
     * Creates the note's task if it has none, under its parent's task (created first if needed)
     * and after its previous sibling's. A note deleted meanwhile loses the task again.
     */
    private static void addTask(SQLiteDatabase db, GTaskAPIHelper api, long noteId) throws Exception {
        NoteRow row = readNoteRow(db, noteId);
        // A note that is gone or already has a task is left alone, so repeated adds are harmless.
        if (row == null || row.gtaskId != null) {
            return;
        }
        String listId = listIdOf(db, row.categoryId);
        // Without its category's list the task cannot be placed yet; pushUnsynced creates the list
        // and comes back.
        if (listId == null) {
            return;
        }
        String parent = null;
        if (row.parentId != 0) {
            // The parent is created first, since the server needs its task id to nest the child.
            addTask(db, api, row.parentId);
            parent = serverIdInList(db, row.parentId, listId);
        }
        Task task = api.addTask(listId, toNote(row), parent, previousServerId(db, row, listId));
        storeServerIds(db, noteId, task.getId(), listId, task.getEtag());
        // The row may have been deleted while the request ran; the new task is then removed again.
        if (readNoteRow(db, noteId) == null) {
            api.removeTask(listId, task.getId());
        }
    }

    /**
     * Sends the done state (and due date, which marking a repeating note moves) of the note, its
     * subtree and, when asked, its ancestors.
     */
    private static void pushStatus(SQLiteDatabase db, GTaskAPIHelper api, long noteId, boolean withAncestors) throws Exception {
        NoteRow row = readNoteRow(db, noteId);
        if (row == null) {
            return;
        }
        List<NoteRow> rows = readNoteRows(db, row.categoryId);
        List<NoteRow> touched = new ArrayList<>();
        Map<Long, NoteRow> byId = new HashMap<>();
        for (NoteRow r : rows) {
            byId.put(r.id, r);
        }
        HashSet<Long> inSubtree = new HashSet<>();
        // Rows are in pre-order, so one pass finds the whole subtree: a row whose parent is
        // already in the set belongs to it.
        inSubtree.add(row.id);
        for (NoteRow r : rows) {
            if (r.id == row.id || inSubtree.contains(r.parentId)) {
                inSubtree.add(r.id);
                touched.add(r);
            }
        }
        if (withAncestors) {
            for (NoteRow p = byId.get(row.parentId); p != null; p = byId.get(p.parentId)) {
                touched.add(p);
            }
        }
        for (NoteRow r : touched) {
            // Notes without a task, or not yet in a list, are skipped.
            if (r.gtaskId != null && r.listId != null) {
                storeEtag(db, DbOpenHelper.TABLE_NOTES, r.id, api.setTask(r.listId, r.gtaskId, toNote(r), false, true, true));
            }
        }
    }

    /**
     * Moves the note's task to where the note now is in its list: under its parent's task, after
     * its previous sibling's.
     */
    private static void moveTask(SQLiteDatabase db, GTaskAPIHelper api, NoteRow row) throws Exception {
        String listId = listIdOf(db, row.categoryId);
        // A task that does not exist yet, or that still sits in another list, is not moved within
        // this one; pushUnsynced takes care of it.
        if (row.gtaskId == null || listId == null || !listId.equals(row.listId)) {
            return;
        }
        // The parent task must be in the same list; otherwise the task goes to the top level.
        String parent = serverIdInList(db, row.parentId, listId);
        storeEtag(db, DbOpenHelper.TABLE_NOTES, row.id,
                api.moveTask(listId, row.gtaskId, parent, previousServerId(db, row, listId)));
        // Moving an open note under done parents reopened them locally, so their tasks are
        // reopened on the server too.
        if (!row.marked) {
            // an open note makes its parents open
            Map<Long, NoteRow> byId = new HashMap<>();
            for (NoteRow r : readNoteRows(db, row.categoryId)) {
                byId.put(r.id, r);
            }
            for (NoteRow p = byId.get(row.parentId); p != null; p = byId.get(p.parentId)) {
                if (p.gtaskId != null && listId.equals(p.listId)) {
                    storeEtag(db, DbOpenHelper.TABLE_NOTES, p.id, api.setTask(listId, p.gtaskId, toNote(p), false, true, false));
                }
            }
        }
    }

    /**
     * Moves the note's tasks (with its subtree) to the list of the category it is now in; the
     * server copies them and deletes the old ones, so the notes get the new ids.
     */
    private static void moveTaskToList(SQLiteDatabase db, GTaskAPIHelper api, long noteId, boolean withText) throws Exception {
        NoteRow row = readNoteRow(db, noteId);
        if (row == null || row.gtaskId == null || row.listId == null) {
            return;
        }
        String listId = listIdOf(db, row.categoryId);
        // A task already in the category's list needs no move; with withText its title and notes
        // are still sent.
        if (listId == null || listId.equals(row.listId)) {
            if (withText && listId != null) {
                storeEtag(db, DbOpenHelper.TABLE_NOTES, noteId, api.setTask(listId, row.gtaskId, row.title, row.notes));
            }
            return;
        }
        // the subtree's notes that are in the old list
        List<NoteRow> rows = readNoteRows(db, row.categoryId);
        // Insertion order does not matter here: appendPreOrderIds walks the tree. Rows come in
        // position order, so each parent is in the map before its children.
        Map<Long, NoteInternal> internal = new LinkedHashMap<>();
        HashMap<Long, String> serverIds = new HashMap<>();
        NoteInternal root = new NoteInternal(row.id);
        internal.put(row.id, root);
        serverIds.put(row.id, row.gtaskId);
        List<Long> preOrder = new ArrayList<>();
        for (NoteRow r : rows) {
            NoteInternal parent = internal.get(r.parentId);
            // Only descendants whose task is in the same old list go along; the others are handled
            // on their own.
            if (r.id != row.id && parent != null && r.gtaskId != null && row.listId.equals(r.listId)) {
                NoteInternal child = new NoteInternal(r.id);
                parent.children.add(child);
                internal.put(r.id, child);
                serverIds.put(r.id, r.gtaskId);
            }
        }
        // The server answers with the moved tasks in this same pre-order, which is how the new ids
        // are matched to rows.
        appendPreOrderIds(root, preOrder);

        List<Task> tasks;
        if (withText) {
            tasks = api.setAndMoveTask(listId, row.listId, serverIds, root, row.title, row.notes);
        } else {
            List<List<Task>> moved = api.moveTasks(listId, row.listId, serverIds, Collections.singletonList(root));
            tasks = moved == null ? null : moved.get(0);
        }
        db.beginTransaction();
        try {
            for (int i = 0; i < preOrder.size(); i++) {
                // Answer index i belongs to preOrder index i. For example, a root with two
                // children gives three ids, and the second answer task becomes the first child's
                // new id.
                if (tasks != null && i < tasks.size()) {
                    storeServerIds(db, preOrder.get(i), tasks.get(i).getId(), listId, tasks.get(i).getEtag());
                } else {
                    // gone on the server: it is sent again as a new task
                    storeServerIds(db, preOrder.get(i), null, null, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void appendPreOrderIds(NoteInternal note, List<Long> ids) {
        ids.add(note.id);
        for (NoteInternal child : note.children) {
            appendPreOrderIds(child, ids);
        }
    }

    /**
     * Sends what the server lacks: categories without a task list, notes without a task, and notes
     * whose task is still in another list.
     */
    private static boolean pushUnsynced(SQLiteDatabase db, GTaskAPIHelper api, SyncThread sync) throws Exception {
        boolean pushed = false;
        List<Long> categories = new ArrayList<>();
        // Categories are visited by notebook and position, so new lists are created in the user's
        // order.
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{DbOpenHelper.COL_ID, DbOpenHelper.COL_GTASKLIST_ID},
                null, null, null, null, DbOpenHelper.COL_NOTEBOOK_ID + ", " + DbOpenHelper.COL_POSITION);
        try {
            while (cursor.moveToNext()) {
                categories.add(cursor.getLong(0));
                // A category without a list counts as pushed even before addList runs.
                if (cursor.isNull(1)) {
                    pushed = true;
                }
            }
        } finally {
            cursor.close();
        }
        for (long categoryId : categories) {
            if (sync.mCancelled) {
                return pushed;
            }
            addList(db, api, categoryId);
            String listId = listIdOf(db, categoryId);
            if (listId == null) {
                continue;
            }
            for (NoteRow row : readNoteRows(db, categoryId)) {
                if (sync.mCancelled) {
                    return pushed;
                }
                // Each row is read again, because adding a child's task may already have added
                // this parent's task.
                NoteRow current = readNoteRow(db, row.id);
                if (current == null) {
                    continue;
                }
                if (current.gtaskId == null) {
                    addTask(db, api, row.id);
                    pushed = true;
                } else if (!listId.equals(current.listId) && serverIdInList(db, current.parentId, current.listId) == null) {
                    try {
                        moveTaskToList(db, api, row.id, false);
                    } catch (Exception e) {
                        if (!isStale(e)) {
                            throw e;
                        }
                        // A task the server no longer has gets its ids cleared, and a later push
                        // adds it again as a new task.
                        storeServerIds(db, row.id, null, null, null);
                    }
                    pushed = true;
                }
            }
        }
        return pushed;
    }

    private static String getSyncState(SQLiteDatabase db, String key) {
        Cursor cursor = db.query(DbOpenHelper.TABLE_SYNC_STATE, new String[]{DbOpenHelper.COL_VALUE},
                DbOpenHelper.COL_KEY + "=?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void setSyncState(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_KEY, key);
        values.put(DbOpenHelper.COL_VALUE, value);
        // CONFLICT_REPLACE replaces a clashing row, so storing a key a second time replaces its
        // value where the key column is unique.
        db.insertWithOnConflict(DbOpenHelper.TABLE_SYNC_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Equal when both are null or equal by equals.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads the server's changes into the database: new, renamed and deleted task lists, and the
     * tasks of every list whose etag changed. Nothing is read when the etag of all lists is the
     * one seen last time. On the very first pull an empty category that has no list yet (the one
     * a new database starts with) takes the first server list. True if notes or categories changed.
     */
    private static boolean pullFromServer(SQLiteDatabase db, GTaskAPIHelper api, boolean fullSync, SyncThread sync) throws Exception {
        // A missing stored etag means this database has never completed a pull.
        String storedEtag = getSyncState(db, DbOpenHelper.KEY_LISTS_ETAG);
        ArrayList<TaskLists> pages = api.getTaskLists();
        // The etag of the first page stands for the whole set of lists; with no pages it is null.
        String etag = pages.isEmpty() ? null : pages.get(0).getEtag();
        // Unless fullSync, an unchanged etag means no list or task changed, and nothing else is
        // read.
        if (!fullSync && storedEtag != null && storedEtag.equals(etag)) {
            return false;
        }
        List<String> serverLists = new ArrayList<>();
        for (TaskLists page : pages) {
            if (page.getItems() != null) {
                for (TaskList list : page.getItems()) {
                    serverLists.add(list.getId());
                }
            }
        }

        // local categories: server list id -> {category id}, etag
        Map<String, Long> categoryOf = new HashMap<>();
        Map<String, String> etagOf = new HashMap<>();
        Map<String, String> titleOf = new HashMap<>();
        // Only categories that already have a server list take part in matching.
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{DbOpenHelper.COL_ID, DbOpenHelper.COL_GTASKLIST_ID,
                DbOpenHelper.COL_ETAG, DbOpenHelper.COL_TITLE}, DbOpenHelper.COL_GTASKLIST_ID + " IS NOT NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                categoryOf.put(cursor.getString(1), cursor.getLong(0));
                etagOf.put(cursor.getString(1), cursor.getString(2));
                titleOf.put(cursor.getString(1), cursor.getString(3));
            }
        } finally {
            cursor.close();
        }

        boolean changed = false;
        for (String listId : serverLists) {
            if (sync.mCancelled) {
                return changed;
            }
            Long categoryId = categoryOf.get(listId);
            TaskList list;
            if (categoryId == null) {
                list = api.getTaskList(listId);
                // Only on the very first pull may an existing category take an unknown server
                // list. Later pulls make a new category for it.
                categoryId = storedEtag == null ? adoptableCategory(db) : null;
                ContentValues values = new ContentValues();
                values.put(DbOpenHelper.COL_TITLE, list.getTitle() == null ? "" : list.getTitle());
                values.put(DbOpenHelper.COL_GTASKLIST_ID, listId);
                if (categoryId != null) {
                    db.update(DbOpenHelper.TABLE_CATEGORIES, values, DbOpenHelper.COL_ID + "=?", idArg(categoryId));
                } else {
                    // A new category goes to the end of the first notebook, which is created if
                    // the database has none.
                    long notebookId = firstNotebookId(db);
                    values.put(DbOpenHelper.COL_NOTEBOOK_ID, notebookId);
                    values.put(DbOpenHelper.COL_COLOR, Color.TRANSPARENT);
                    values.put(DbOpenHelper.COL_POSITION, nextCategoryPosition(db, notebookId));
                    categoryId = db.insert(DbOpenHelper.TABLE_CATEGORIES, null, values);
                }
                changed = true;
            } else {
                list = api.getTaskListUpdate(listId);
                // Unless fullSync, a list whose etag is unchanged has no task changes and is
                // skipped.
                if (!fullSync && same(list.getEtag(), etagOf.get(listId))) {
                    continue;
                }
                // A title is taken from the server only when it is present and differs from the
                // stored one.
                if (list.getTitle() != null && !list.getTitle().equals(titleOf.get(listId))) {
                    ContentValues values = new ContentValues();
                    values.put(DbOpenHelper.COL_TITLE, list.getTitle());
                    db.update(DbOpenHelper.TABLE_CATEGORIES, values, DbOpenHelper.COL_ID + "=?", idArg(categoryId));
                    changed = true;
                }
            }
            if (mergeTasks(db, api, categoryId, listId)) {
                changed = true;
            }
            // The list's etag is stored after its tasks are merged, so a failure in between makes
            // the next pull read the list again.
            storeEtag(db, DbOpenHelper.TABLE_CATEGORIES, categoryId, list);
        }

        // lists deleted on the server
        for (Map.Entry<String, Long> entry : categoryOf.entrySet()) {
            // A category whose list the server no longer has is deleted with all its notes.
            if (!serverLists.contains(entry.getKey())) {
                deleteCategoryRows(db, entry.getValue());
                changed = true;
            }
        }
        // Written last, so an exception earlier leaves the old etag and the next pull runs again.
        setSyncState(db, DbOpenHelper.KEY_LISTS_ETAG, etag);
        return changed;
    }

    private static Long adoptableCategory(SQLiteDatabase db) {
        // Picks the oldest category that has no list and no notes, or null if none.
        Cursor cursor = db.rawQuery("SELECT c." + DbOpenHelper.COL_ID + " FROM " + DbOpenHelper.TABLE_CATEGORIES + " c WHERE c."
                + DbOpenHelper.COL_GTASKLIST_ID + " IS NULL AND NOT EXISTS (SELECT 1 FROM " + DbOpenHelper.TABLE_NOTES + " n WHERE n."
                + DbOpenHelper.COL_CATEGORY_ID + " = c." + DbOpenHelper.COL_ID + ") ORDER BY c." + DbOpenHelper.COL_ID + " LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static long firstNotebookId(SQLiteDatabase db) {
        Cursor cursor = db.query(DbOpenHelper.TABLE_NOTEBOOKS, new String[]{DbOpenHelper.COL_ID}, null, null, null, null,
                DbOpenHelper.COL_POSITION + ", " + DbOpenHelper.COL_ID, "1");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.COL_TITLE, "");
        values.put(DbOpenHelper.COL_POSITION, 0);
        return db.insert(DbOpenHelper.TABLE_NOTEBOOKS, null, values);
    }

    private static int nextCategoryPosition(SQLiteDatabase db, long notebookId) {
        Cursor cursor = db.query(DbOpenHelper.TABLE_CATEGORIES, new String[]{"MAX(" + DbOpenHelper.COL_POSITION + ")"},
                DbOpenHelper.COL_NOTEBOOK_ID + "=?", idArg(notebookId), null, null, null);
        try {
            // MAX of no rows is NULL, so the first category of a notebook gets position 0;
            // otherwise the position after the highest.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) + 1 : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Brings the server's tasks of the list into the category: deleted tasks delete their notes
     * (the children of such a note move up to its parent), new tasks become notes, changed tasks
     * (by etag) update title, notes, done and due date (a due time keeps its time of day), and the
     * order and parents follow the server. Notes not on the server yet stay, after the others.
     */
    private static boolean mergeTasks(SQLiteDatabase db, GTaskAPIHelper api, long categoryId, String listId) throws Exception {
        com.google.api.services.tasks.model.Tasks tasks = api.getTasks(listId);
        List<Task> items = new ArrayList<>();
        if (tasks.getItems() != null) {
            for (Task task : tasks.getItems()) {
                // Tasks flagged as deleted are treated as absent, so their notes are deleted
                // below.
                if (task.getDeleted() == null || !task.getDeleted()) {
                    items.add(task);
                }
            }
        }
        Map<String, Task> serverTasks = new HashMap<>();
        for (Task task : items) {
            serverTasks.put(task.getId(), task);
        }

        boolean changed = false;
        // One transaction per list, so a failure midway leaves the category's notes as they were.
        db.beginTransaction();
        try {
            List<NoteRow> rows = readNoteRows(db, categoryId);
            Map<String, NoteRow> local = new HashMap<>();
            for (NoteRow row : rows) {
                // Only notes whose task is in this list are matched; notes without a task or with
                // a task in another list are left alone.
                if (row.gtaskId != null && listId.equals(row.listId)) {
                    local.put(row.gtaskId, row);
                }
            }

            // deleted on the server
            for (NoteRow row : local.values()) {
                if (!serverTasks.containsKey(row.gtaskId)) {
                    ContentValues values = new ContentValues();
                    // The deleted note's children move up to its parent before the row goes. For
                    // example, deleting B in A > B > C leaves A > C.
                    values.put(DbOpenHelper.COL_PARENT_ID, row.parentId);
                    db.update(DbOpenHelper.TABLE_NOTES, values, DbOpenHelper.COL_PARENT_ID + "=?", idArg(row.id));
                    db.delete(DbOpenHelper.TABLE_NOTES, DbOpenHelper.COL_ID + "=?", idArg(row.id));
                    changed = true;
                }
            }

            // new and changed
            Map<String, Long> noteOf = new HashMap<>();
            for (Task task : items) {
                NoteRow row = local.get(task.getId());
                // The server's "completed" status is the note's done mark.
                boolean marked = "completed".equals(task.getStatus());
                // getDateUTCAdjusted converts the server's due value into day, zero-based month
                // and year.
                int[] dueDate = task.getDue() == null ? null : DateTimeUtility.getDateUTCAdjusted(task.getDue().getValue());
                String title = task.getTitle() == null ? "" : task.getTitle();
                String notes = task.getNotes() == null ? "" : task.getNotes();
                if (row == null) {
                    ContentValues values = new ContentValues();
                    values.put(DbOpenHelper.COL_CATEGORY_ID, categoryId);
                    values.put(DbOpenHelper.COL_TITLE, title);
                    values.put(DbOpenHelper.COL_NOTES, notes);
                    values.put(DbOpenHelper.COL_DUE_DATE, DateTimeUtility.processDuedate(dueDate));
                    values.put(DbOpenHelper.COL_MARKED, marked ? 1 : 0);
                    values.put(DbOpenHelper.COL_GTASK_ID, task.getId());
                    values.put(DbOpenHelper.COL_GTASKLIST_ID, listId);
                    values.put(DbOpenHelper.COL_ETAG, task.getEtag());
                    // A new note is inserted without a position; the order pass below gives it
                    // one.
                    noteOf.put(task.getId(), db.insert(DbOpenHelper.TABLE_NOTES, null, values));
                    changed = true;
                    continue;
                }
                noteOf.put(task.getId(), row.id);
                // An unchanged etag means the task is as last seen and needs no update.
                if (same(task.getEtag(), row.etag)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(DbOpenHelper.COL_ETAG, task.getEtag());
                if (!title.equals(row.title) || !notes.equals(row.notes)) {
                    values.put(DbOpenHelper.COL_TITLE, title);
                    values.put(DbOpenHelper.COL_NOTES, notes);
                }
                if (marked != row.marked) {
                    values.put(DbOpenHelper.COL_MARKED, marked ? 1 : 0);
                }
                String dueString = DateTimeUtility.processDuedate(dueDate);
                // A new date with a due time keeps the time of day: a note due at 09:30 whose task
                // moves to another day stays at 09:30 on that day, and its snooze is cleared. A
                // removed date also clears time, repeat, reminder and snooze.
                if (!dueString.equals(row.dueDate)) {
                    values.put(DbOpenHelper.COL_DUE_DATE, dueString);
                    if (dueDate == null) {
                        values.put(DbOpenHelper.COL_DUE_TIME_SET, 0);
                        values.put(DbOpenHelper.COL_DUE_TIME, 0L);
                        values.put(DbOpenHelper.COL_REPEAT, Note.RepeatType.DONT_REPEAT.name());
                        values.put(DbOpenHelper.COL_REMINDER, Note.ReminderType.DONT_REMIND.name());
                        values.put(DbOpenHelper.COL_SNOOZE, 0);
                    } else if (row.dueTimeSet) {
                        Calendar dueTime = Calendar.getInstance();
                        dueTime.setTimeInMillis(row.dueTime);
                        dueTime.set(dueDate[2], dueDate[1], dueDate[0]);
                        values.put(DbOpenHelper.COL_DUE_TIME, dueTime.getTimeInMillis());
                        values.put(DbOpenHelper.COL_SNOOZE, 0);
                    }
                }
                // The etag is always in values, so more than one value means a visible change.
                if (values.size() > 1) {
                    changed = true;
                }
                // The etag is written even when nothing else changed, so the task is not compared
                // again.
                updateNote(db, row.id, values);
            }

            // order and parents as on the server, then the notes the server does not have yet
            Map<String, List<Task>> childrenOf = new HashMap<>();
            for (Task task : items) {
                // A task whose parent is missing or deleted is placed at the top level, under key
                // "".
                String parent = task.getParent() != null && serverTasks.containsKey(task.getParent()) ? task.getParent() : "";
                List<Task> children = childrenOf.get(parent);
                if (children == null) {
                    children = new ArrayList<>();
                    childrenOf.put(parent, children);
                }
                children.add(task);
            }
            Comparator<Task> byPosition = new Comparator<Task>() {
                @Override
                public int compare(Task t1, Task t2) {
                    // Sibling order follows the server's position strings, compared as text; a
                    // missing position sorts first.
                    String p1 = t1.getPosition() == null ? "" : t1.getPosition();
                    String p2 = t2.getPosition() == null ? "" : t2.getPosition();
                    return p1.compareTo(p2);
                }
            };
            for (List<Task> children : childrenOf.values()) {
                Collections.sort(children, byPosition);
            }
            List<long[]> order = new ArrayList<>();     // {note id, parent id}
            // The server tree is flattened in pre-order into (note id, parent note id) pairs; top
            // tasks get parent 0.
            appendServerOrder(childrenOf, "", 0L, noteOf, order);
            HashSet<Long> placed = new HashSet<>();
            for (long[] entry : order) {
                placed.add(entry[0]);
            }
            // Notes the server lacks follow the server's notes, with the parent they had.
            for (NoteRow row : readNoteRows(db, categoryId)) {
                if (!placed.contains(row.id)) {
                    order.add(new long[]{row.id, row.parentId});
                }
            }
            Map<Long, NoteRow> current = new HashMap<>();
            for (NoteRow row : readNoteRows(db, categoryId)) {
                current.put(row.id, row);
            }
            for (int i = 0; i < order.size(); i++) {
                NoteRow row = current.get(order.get(i)[0]);
                // Only rows whose position or parent differ are written, so an unchanged list
                // writes nothing.
                if (row != null && (row.position != i || row.parentId != order.get(i)[1])) {
                    ContentValues values = new ContentValues();
                    values.put(DbOpenHelper.COL_POSITION, i);
                    values.put(DbOpenHelper.COL_PARENT_ID, order.get(i)[1]);
                    updateNote(db, row.id, values);
                    changed = true;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    private static void appendServerOrder(Map<String, List<Task>> childrenOf, String parentTask, long parentNote,
                                          Map<String, Long> noteOf, List<long[]> order) {
        // A task without children in the map ends the recursion.
        List<Task> children = childrenOf.get(parentTask);
        if (children == null) {
            return;
        }
        for (Task task : children) {
            // A task matching no note is skipped together with its subtree.
            Long noteId = noteOf.get(task.getId());
            if (noteId != null) {
                order.add(new long[]{noteId, parentNote});
                appendServerOrder(childrenOf, task.getId(), noteId, noteOf, order);
            }
        }
    }
}
