/*
 * Hosts the app's main screen, where one ViewPager switches between two modes. In the home view, a
 * circular pager shows the lists of the selected notebook: the optional due-date and completed
 * lists first, then each category. In the note view, a pager shows the notes of one category for
 * editing. onCreate works out the account, notebook, list and note from a notification, a search
 * launch, the saved state or the navigation preferences, and then builds the toolbars, drawer and
 * FAB. It ends by calling setupForHomeView or one of the setupForNoteView variants. The shared
 * fields mSelectedCategory, mEditingCategory, mCurrentPagerPosition and mSelectedNotebook must
 * stay consistent with the DataProvider singleton, whose loaded notebook is changed through
 * changeNoteBook. Sync results arrive through onSyncCompleted, which captures the visible editing
 * or selection state, reloads the data, rebuilds the pager and re-applies that state through
 * MyViewPager.setDirty.
 */
package com.rensabex.whendo.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.rensabex.whendo.R;
import com.rensabex.whendo.billing.BillingManager;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.data.Reconcile;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;
import com.rensabex.whendo.services.MyAlarmService;
import com.rensabex.whendo.util.DateTimeUtility;
import com.rensabex.whendo.util.GoogleConnectivityUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Single receiver for several callback sources: drawer item clicks, home-list and note-editor
 * fragment events, clicks on the FAB and footer, and DataProvider sync reports. It re-registers
 * itself as the DataProvider reporter in onCreate, onStart and onActivityResult, so sync callbacks
 * reach the visible instance.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        HomeFragment.OnListViewListener, NoteFragment.OnNoteResultListener, View.OnClickListener, DataProvider.OnGTaskReporter {

    /**
     * When more than one list exists, this holds the list index plus catCount * 4, which is the
     * middle block of the circular home pager. For example, with 5 lists and list 2 selected it is
     * 22. It is 0 when there is only one list. It is also the page that onFinish and
     * onSyncCompleted return to.
     */
    private int mCurrentPagerPosition;              // Starting pos when viewing category pager
    /**
     * When not -1, this is a category index without the extra-list offset. It always selects the
     * category whose notes the note pager is showing.
     */
    private int mEditingCategory = -1;              // -1: home view, 0+: note view
    /**
     * Index into the combined list sequence, where the shown extra lists come first and categories
     * follow. It is also the drawer menu item index. Subtracting getExtraListsCount() gives the
     * DataProvider category index.
     */
    private int mSelectedCategory = 0;              // Category we're viewing

    // Selected notebook
    private int mSelectedNotebook = 0;

    /**
     * Shows "Notebook: <title>" for the notebook currently loaded. Clicking it opens the notebook
     * chooser. It is shown only in home view and only when prefs_chk_nb_btn is set.
     */
    private TextView mFooter;

    /**
     * One pager serves both modes. Each setupFor... method swaps in the matching adapter and page
     * listener, so which adapter is attached is what defines the current mode.
     */
    private MyViewPager mViewPager;
    /**
     * Rebuilt whenever its fragments must reflect reloaded data, for example after a sync, an
     * account change or a category edit. The second constructor argument is the circular page
     * multiplier.
     */
    private HomeSectionsPagerAdapter mHomeSectionsPagerAdapter;
    /**
     * Pages the notes of the category set by setCategoryIndex. It is recreated in onSyncCompleted
     * so that note fragments pick up reloaded data.
     */
    private NoteSectionsPagerAdapter mNoteSectionsPagerAdapter;

    /**
     * Keeps mSelectedCategory, the toolbar title and the drawer check mark in step with home pager
     * swipes, and wraps the circular pager back to its middle.
     */
    private MyHomePageChangeListener mHomePageChangeListener;
    /**
     * Tells the note fragment being left that it was scrolled away, and corrects the page if the
     * notes changed as a result.
     */
    private MyNotePageChangeListener mNotePageChangeListener;

    /**
     * The top toolbar doubles as the support action bar. Its title always names the selected list,
     * the edited category or the batch mode index.
     */
    private Toolbar mToolbar;
    /**
     * Bottom bar that holds either the quick-add menu (a single item) or the action-mode context
     * menu (several items). onSyncCompleted tells the two apart by the menu item count.
     */
    private Toolbar mToolbarBottom;
    /**
     * Due-date bar used by quick add. Its measured height is cached in mToolbarDueDateHeight so
     * the FAB can be lifted above it.
     */
    private QuickAddViewDueDate mToolbarDueDate;
    private int mToolbarDueDateHeight;

    /**
     * Locked closed in note view and action mode, and unlocked in home view.
     */
    private DrawerLayout mDrawer;
    /**
     * Besides the hamburger icon, this refreshes drawer counts when the drawer opens and restores
     * the category menu when it closes.
     */
    private MyActionBarDrawerToggle mDrawerToggle;
    /**
     * The drawer menu shows either the category lists or the account list. The presence of item
     * nav_editCats tells code which one is showing.
     */
    private NavigationView mNavigationView;
    /**
     * Adds a note. Hidden in note view and action mode.
     */
    private FloatingActionButton mFab;
    /**
     * Index of the checked item in the account menu. It equals the account count when the local
     * account is selected or no account name matches.
     */
    private int mSelectedAccount; // Used with drawer for accounts

    /**
     * Process-wide singleton holding the loaded notebook, its categories and notes, and the sync
     * machinery. Most list and category indexes in this activity refer to its current state.
     */
    private DataProvider mDataProvider;

    // State constants
    public static final String STATE_SELECTED_NAVIGATION_ITEM = "SelNavItm";
    /**
     * Holds mEditingCategory in the saved Bundle and mSelectedCategory in the navigation
     * preferences. As an intent extra, any value other than -1 marks a launch from search.
     */
    public static final String STATE_SELECTED_NAVIGATION_CAT = "SelNavCat";
    /**
     * Bundle key for mSelectedCategory across recreation.
     */
    public static final String STATE_SELECTED_NAVIGATION_CAT_TEMP = "SelNavCatTemp";
    /**
     * Bundle key for the total list count at save time. It lets onCreate and
     * onRestoreInstanceState detect that categories were added or removed in the meantime.
     */
    public static final String STATE_SELECTED_NAVIGATION_NB_CAT_COUNT = "SelNavCatCount";
    /**
     * Preferences file remembering the last list and notebook. It is written in onStop and read on
     * a normal launch.
     */
    public static final String STATE_SELECTED_NAVIGATION_PREFS = "com.rensabex.whendo.HomeActivity.SelNavPrefs";
    /**
     * Notebook index, both in the navigation preferences and as a search-launch extra.
     */
    public static final String STATE_SELECTED_NAVIGATION_NB = "SelNavNb";

    /**
     * Intent extra that marks a launch from a notification. It is honored only when there is no
     * saved state.
     */
    public static final String STATE_NOTIFICATION_MODE = "NotiMode";
    /**
     * Id of the note a notification refers to, or -1 when the notification targets no specific
     * note.
     */
    public static final String STATE_NOTIFICATION_ID = "NotiID";
    /**
     * A non-zero value means the clicked note was snoozing, so its timestamp is cleared.
     */
    public static final String STATE_NOTIFICATION_TIMESTAMP = "NotiTime";
    /**
     * Asks onCreate to open a new note instead of an existing one.
     */
    public static final String STATE_NOTIFICATION_NEWNOTE = "NotiNew";
    /**
     * Account name without the .db suffix. It is compared with the loaded database name to decide
     * whether to switch accounts.
     */
    public static final String STATE_NOTIFICATION_ACCOUNT = "NotiAcct";
    public static final String STATE_NOTIFICATION_REMINDER = "NotiRem";
    /**
     * Category id from a notification. 0 means none, -1 means the due-date list, -2 means the
     * completed list, and other values are real category ids.
     */
    public static final String STATE_NOTIFICATION_CATID = "NotiCatID";
    /**
     * Notebook id used to locate the notebook by id, because its index may have changed since the
     * notification was posted.
     */
    public static final String STATE_NOTIFICATION_NBID = "NotiNbID";
    /**
     * Text to prefill a new note with. When present, onCreate takes the addWithText path.
     */
    public static final String STATE_NOTIFICATION_TEXT = "NotiText";
    public static final String STATE_NOTIFICATION_DUETIME = "NotiDueT";
    public static final String STATE_NOTIFICATION_REPEAT = "NotiRep";

    /**
     * Height in pixels of a single-line home list row. It is measured in onOptionsItemSelected and
     * handed to SearchActivity.
     */
    public static final String SEARCH_EXTRA_LISTVIEW_HEIGHT = "ListViewItemHeight";

    /**
     * Preferences file with integer flags for the two extra lists. A value of 1, which is also the
     * default when a key is missing, means the list is shown.
     */
    public static final String EXTRA_LISTS = "com.rensabex.whendo.HomeActivity.ExtraLists";

    /**
     * Flag for the due-date list, which is always at index 0 when shown.
     */
    public static final String EXTRA_LISTS_DUEDATE = "ExtraDue";
    /**
     * Flag for the completed list, which comes right after the due-date list when both are shown.
     */
    public static final String EXTRA_LISTS_COMPLETED = "ExtraComplete";

    /**
     * Preferences file storing the selected database file name.
     */
    public static final String DB_PREFS = "com.rensabex.whendo.HomeActivity.DbPrefs";
    /**
     * Always stored with a .db suffix. The local database is "localDb.db"; a Google account is
     * stored as "<account name>.db".
     */
    public static final String DB_SELECTED_ACCOUNT = "DbSelAccnt";

    /**
     * Preferences file for the rating prompt: launch count, first-launch date and a
     * never-ask-again flag.
     */
    public static final String USER_TRACKING = "com.rensabex.whendo.HomeActivity.UserTrack";
    /**
     * Count of fresh, normal launches, incremented in onCreate.
     */
    public static final String USER_TRACKING_COUNT = "UserTrackCount";
    /**
     * Day of the first tracked launch, stored as a string produced by
     * DateTimeUtility.processDuedate.
     */
    public static final String USER_TRACKING_DATE = "UserTrackDate";
    public static final String USER_TRACKING_DIALOG = "UserTrackDialog"; // When true, NEVER show dialog ever again

    /**
     * Preferences file for purchased features.
     */
    public static final String PAID_FEATURES = "com.rensabex.whendo.HomeActivity.PaidFeatures";
    /**
     * True once the first paid feature is owned. It gates batch add and the upgrade screen.
     */
    public static final String PAID_FEATURES_1 = "PaidFeatures_1";

    /**
     * Set when launched from search with a category extra. In this mode, back and sync completion
     * return to the caller, onStop does not persist the selection, and onDestroy leaves the shared
     * reporter and billing manager in place.
     */
    private boolean mSearchMode = false;    // In search mode

    /**
     * Stops a second add from starting while one is in progress. It is cleared by
     * setupForHomeView, and by dismissing the category picker when that picker was opened by the
     * FAB or a notification.
     */
    private boolean mFabClicked = false;
    /**
     * False only while onSyncCompleted rebuilds the home pager during an action mode.
     * isListenerEnabled reports it to the fragments.
     */
    private boolean mIsActionModeListenerEnabled = true;

    /**
     * Resolved actionBarSize in pixels. It is added to the FAB margin when a bottom bar is
     * visible.
     */
    private int mActionBarHeight;
    /**
     * The FAB's layout bottom margin as inflated. Every later margin is computed from this base,
     * so repeated changes do not accumulate.
     */
    private int mFabBottomMargin;
    /**
     * Multiplier passed to HomeSectionsPagerAdapter. The page listener treats positions from
     * catCount up to catCount * 8 - 1 as valid and recenters on catCount * 4.
     */
    static private final int CIRCULAR_MULTIPLIER = 9;

    /* Lets us know what the request code is when
     * we return from an activity
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    /**
     * Returned after the system add-account screen. onActivityResult has no case for it, so it
     * falls into default.
     */
    private static final int REQUEST_GOOGLE_ACCOUNT = 1;
    /**
     * Returned after the Google authorization screen started from onErrorOccurred. On success, a
     * sync is started again.
     */
    private static final int REQUEST_AUTHORIZATION = 2;
    /**
     * Returned from SearchActivity. The saved notebook is reloaded and the home pages are
     * refreshed.
     */
    private static final int REQUEST_SEARCH = 3;
    /**
     * Also used as REQUEST_EDIT_NOTEBOOKS's case: both rebuild the drawer and the home pager for
     * the current notebook.
     */
    private static final int REQUEST_EDIT_CATEGORIES = 4;
    /**
     * With RESULT_OK, the selection moves to the first shown list instead of keeping the old
     * index.
     */
    private static final int REQUEST_EDIT_NOTEBOOKS = 5;
    /**
     * Returned from SettingsActivity. The activity is then started anew to apply the preferences.
     */
    private static final int REQUEST_SETTINGS = 6;
    /**
     * Returned from the help screen. onActivityResult has no case for it.
     */
    private static final int REQUEST_HELP = 7;
    /**
     * Returned from the account chooser on newer platforms. It switches to the chosen account.
     */
    private static final int REQUEST_CHOOSE_ACCOUNT = 8;
    /**
     * Returned from speech recognition. The first result fills the quick-add field.
     */
    private static final int REQUEST_VOICE_QUICKADD = 9;

    /**
     * Answering this permission request, whether granted or not, reopens the account list with the
     * permission check skipped.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 10;
    /**
     * Answering this permission request, whether granted or not, opens SettingsActivity.
     */
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 11;

    /**
     * The rating prompt needs at least 10 tracked launches.
     */
    private static final int USER_TRACKING_COUNT_THRESHOLD = 10;
    /**
     * The rating prompt also needs more than 6 days since the first tracked launch.
     */
    private static final int USER_TRACKING_DATE_THRESHOLD = 6;

    /**
     * Get count of extra lists. I.e. due date and completed lists.
     */
    private int getExtraListsCount() {
        // Returns 0, 1 or 2. A missing key counts as shown, so a fresh install has both extra
        // lists and returns 2.
        int extraListsCount = 0;

        // Extra Lists
        SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                Context.MODE_PRIVATE);

        if (prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1) {
            extraListsCount++;
        }

        if (prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1) {
            extraListsCount++;
        }

        return extraListsCount;
    }

    /**
     * Runs in five stages: decide the account and load or sync the data; work out the notebook,
     * list and note to show; set the theme and content view; build the toolbars, drawer and
     * header; then enter home or note view and start any pending add.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // With readAgain false, the XML defaults are written only for keys that have never been
        // set, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Check if our main activity was launched from a notification (and was not recreated)
        final Intent intent = getIntent();
        // Requiring a null saved state stops a recreated activity, for example after rotation,
        // from handling the same notification intent a second time.
        boolean notificationMode = intent.getBooleanExtra(STATE_NOTIFICATION_MODE, false) && (savedInstanceState == null);

        // Search launches pass the category to open in STATE_SELECTED_NAVIGATION_CAT. Without that
        // extra the default -1 means a normal launch.
        boolean searchMode = (intent.getIntExtra(STATE_SELECTED_NAVIGATION_CAT, -1) != -1);

        SharedPreferences dbPrefs = getSharedPreferences(DB_PREFS, Context.MODE_PRIVATE);
        // The default selects the local database when no account was ever chosen.
        String account = dbPrefs.getString(DB_SELECTED_ACCOUNT, "localDb.db");

        // Get our singleton dataProvider
        mDataProvider = DataProvider.getInstance();

        // Stays equal to the stored name when the no-argument getInstance returned null, which
        // this code handles as "no provider yet".
        String dbCurrentAccount = account;      // Assume default account

        // Registering early means reports from a sync already running in the singleton reach this
        // activity.
        if (mDataProvider != null) {
            // Keep ourself registered as an GTask reporter
            mDataProvider.setGTaskReporter(this);
            dbCurrentAccount = mDataProvider.getDbName();
        }

        // Check if account we're supposed to be using is the one that we've already got loaded up
        String switchToAccount;
        boolean accountChanged = false;
        // A notification can belong to a different account than the one loaded. The stored
        // selection is rewritten first, so the provider and the drawer header below read the new
        // account.
        if (notificationMode) {
            switchToAccount = intent.getStringExtra(STATE_NOTIFICATION_ACCOUNT);
            // The extra lacks the suffix, so ".db" is appended before comparing. For example,
            // "someone" matches a loaded "someone.db".
            if ((switchToAccount != null) && (!dbCurrentAccount.equals(switchToAccount + ".db"))) {
                accountChanged = true;
                // Change to correct account
                SharedPreferences.Editor editor = dbPrefs.edit();
                editor.putString(DB_SELECTED_ACCOUNT, switchToAccount + ".db");
                editor.apply();
            }
        }
        else {
            // Drops the 3-character ".db" suffix. For example, "localDb.db" becomes "localDb", and
            // a Google account file gives back the bare account name.
            switchToAccount = account.substring(0, account.length()-3);
            // Only an existing provider can be checked. With no provider, the getInstance(context,
            // prefs) call below loads the stored account.
            if ((mDataProvider != null) && (!mDataProvider.isAccount(switchToAccount))) {
                accountChanged = true;
            }
        }

        boolean accountSwitched = false;
        // A sync must not continue against the database being replaced, so it is cancelled first
        // and the in-progress flag is cleared afterwards.
        if ((accountChanged) && (mDataProvider != null)) {
            mDataProvider.cancelSync();
            // The local database has no Google account, so null is passed as the account name.
            if ("localDb.db".equals(switchToAccount + ".db")) {
                mDataProvider.syncedSwitchAccount(null, switchToAccount + ".db", false);
            }
            else {
                mDataProvider.syncedSwitchAccount(switchToAccount, switchToAccount + ".db", false);
            }
            mDataProvider.setSyncInProgress(false);
            mDataProvider.setAlarm();
            // Marks that data for the target account is already loaded, so the reload decision
            // below is skipped and a server sync is still requested.
            accountSwitched = true;
        }

        // User tracking
        if ((!notificationMode) && (!searchMode) && (savedInstanceState == null)) {
            SharedPreferences trackPrefs = getSharedPreferences(USER_TRACKING,
                    Context.MODE_PRIVATE);
            // Once the prompt has been answered with never-ask-again, counting stops for good.
            boolean showDlg = !trackPrefs.getBoolean(USER_TRACKING_DIALOG, false);
            if (showDlg) {
                int count = trackPrefs.getInt(USER_TRACKING_COUNT, 0);
                String trackDate = trackPrefs.getString(USER_TRACKING_DATE, "");

                SharedPreferences.Editor editor = trackPrefs.edit();

                // Only the first counted launch records its date; later launches just raise the
                // count. The array order is day, month, year, which onBackPressed reads back.
                if (trackDate.isEmpty()) {
                    Calendar cal = Calendar.getInstance();
                    editor.putString(USER_TRACKING_DATE, DateTimeUtility.processDuedate(new int[]{cal.get(Calendar.DAY_OF_MONTH),
                            cal.get(Calendar.MONTH), cal.get(Calendar.YEAR)}));
                }

                editor.putInt(USER_TRACKING_COUNT, count + 1);
                editor.apply();
            }
        }

        // dataprovider load up (also checking if another activity created the dataprovider singleton)
        boolean syncFromServer = true;
        // syncFromServer is false only when a provider already existed and this is a recreation or
        // a search launch, and not a notification. A cold start or a plain relaunch therefore
        // syncs.
        if (!accountSwitched) {
            syncFromServer = !((mDataProvider != null) && (!notificationMode) && ((savedInstanceState != null) || searchMode));
            // reloadFromDb is true for notifications, or for a fresh, non-search launch with an
            // existing provider. On a cold start it is false, because getInstance(context, prefs)
            // is what first creates the provider.
            boolean reloadFromDb = notificationMode || !((mDataProvider == null) || (savedInstanceState != null) || searchMode);
            mDataProvider = DataProvider.getInstance(getApplicationContext(), dbPrefs);
            mDataProvider.setGTaskReporter(this);
            // A reload is skipped while a sync or worker thread is using the data. Alarms are
            // re-armed only when updateFromDB reports true.
            if ((reloadFromDb) && (!mDataProvider.getSyncInProgress()) &&
                    (!mDataProvider.isThreadRunning()) && (mDataProvider.updateFromDB())) {
                mDataProvider.setAlarm();
            }
        }
        // The hourly refresh of the status bar and the widgets; arming it again replaces it.
        MyAlarmService.createPeriodicAlarm(getApplicationContext());

        // Default preferences hold the user settings: sync, theme, quick add, font size and
        // similar options.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Sync with google calendars
        if (!mDataProvider.getLocalMode()) {
            if ((syncFromServer) && (!mDataProvider.getSyncInProgress())) {
                // "1" means sync is enabled. Play Services must also be available and the device
                // online, otherwise the provider is marked offline.
                String enable = prefs.getString("prefs_list_sync", "1");
                if ((GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES)) &&
                        (GoogleConnectivityUtility.isDeviceOnline(this)) &&
                        (enable.equals("1"))) {
                    mDataProvider.updateFromServer(false);
                } else {
                    mDataProvider.setOffline(true);
                }
            }
        }
        else {
            mDataProvider.setOffline(true);
        }

        // Extra lists
        SharedPreferences extraPrefs = getSharedPreferences(EXTRA_LISTS, Context.MODE_PRIVATE);
        // A missing key counts as shown. The offset is the number of extra lists that come before
        // the first category in the pager and the drawer.
        boolean extraListDueDate = extraPrefs.getInt(EXTRA_LISTS_DUEDATE, 1) == 1;
        boolean extraListCompleted = extraPrefs.getInt(EXTRA_LISTS_COMPLETED, 1) == 1;
        int catOffset = 0;
        if (extraListDueDate)
            catOffset++;
        if (extraListCompleted)
            catOffset++;

        // These notification extras are read even on a normal launch. Without a notification they
        // default to false, 0 and null.
        boolean addNewNote = intent.getBooleanExtra(STATE_NOTIFICATION_NEWNOTE, false);
        long catId = intent.getLongExtra(STATE_NOTIFICATION_CATID, 0);
        String notiText = intent.getStringExtra(STATE_NOTIFICATION_TEXT);
        // A null text marks "no text supplied". text is the non-null copy handed to the note view.
        String text = notiText;
        if (text == null)
            text = "";

        // Besides -2 and -1, a value of 0 or more is the position of an existing note to open in
        // the note pager.
        int noteIndex = -2;             // -2: no note to open, -1: new note
        // Set when a notification supplies text for a new note. It sends onCreate down the
        // prefilled-note path at the end.
        boolean addWithText = false;
        // Set when the notification cannot be honored, for example because its note or notebook is
        // gone, or when there is no notification. The launch then falls back to the normal or
        // search handling below.
        boolean onActivity = false;
        int catCount;

        // Handling a notification
        if (notificationMode) {
            mSearchMode = false;

            if (catId == 0) {                                   // No specific category
                long noteId = intent.getLongExtra(STATE_NOTIFICATION_ID, -1);
                // Without a note id, the notification either just opens the app, which is handled
                // as a normal launch, or asks for a new note.
                if (noteId == -1) {
                    if (!addNewNote) {
                        onActivity = true;
                    }
                    else {
                        // A new note from a notification goes into the last used notebook. The
                        // stored index is clamped to the notebook count in case notebooks were
                        // deleted.
                        mSelectedCategory = 0;
                        mSelectedNotebook = 0;
                        SharedPreferences navPrefs = getSharedPreferences(STATE_SELECTED_NAVIGATION_PREFS,
                                Context.MODE_PRIVATE);
                        mSelectedNotebook = navPrefs.getInt(STATE_SELECTED_NAVIGATION_NB, mSelectedNotebook);
                        int notebookcount = mDataProvider.getNotebooksCount();
                        if (mSelectedNotebook >= notebookcount)
                            mSelectedNotebook = notebookcount - 1;
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                        // Without text, the due-date list is shown with no note open. catId
                        // becomes -1 so that the add-new-note block near the end of onCreate runs.
                        if (notiText == null) {
                            // The new note is added while the due-date list is showing, so that
                            // list is switched on and persisted if the user had hidden it.
                            if (!extraListDueDate) {
                                // Make sure the due date list is shown
                                catOffset++;
                                SharedPreferences.Editor editor = extraPrefs.edit();
                                editor.putInt(EXTRA_LISTS_DUEDATE, 1);
                                editor.apply();
                                extraListDueDate = true;
                            }
                            mEditingCategory = -1;
                            catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                            // Centers the circular pager on the chosen list. For example, with 3
                            // lists and list 0 the position is 12.
                            if (catCount > 1)
                                mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                            else
                                mCurrentPagerPosition = 0;
                            catId = -1;
                        }
                        else {
                            // With text, the last used list is restored. If it is a category, the
                            // note view opens there with the text. If it is an extra list, the
                            // home view opens and a category is chosen later.
                            catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                            mSelectedCategory = navPrefs.getInt(STATE_SELECTED_NAVIGATION_CAT, mSelectedCategory);
                            if (mSelectedCategory >= catCount)
                                mSelectedCategory = catCount - 1;
                            // For example, with catOffset 2 and a saved list 3, mEditingCategory
                            // is 1, the second category. A saved value of 0 or 1 stays in home
                            // view with -1.
                            if (catCount > 1) {
                                mCurrentPagerPosition = catCount * 4 + mSelectedCategory;
                                if (mSelectedCategory > catOffset - 1)
                                    mEditingCategory = mSelectedCategory - catOffset;
                                else
                                    mEditingCategory = -1;
                            }
                            else {
                                // A single list means no extra lists and one category, so the note
                                // opens in category 0.
                                mCurrentPagerPosition = 0;
                                mSelectedCategory = 0;
                                mEditingCategory = 0;
                            }
                            addWithText = true;
                        }
                    }
                }
                else {
                    // The returned array holds the notebook, category and note indexes. It is null
                    // when the note no longer exists, and the launch then falls back to normal
                    // handling.
                    int[] indexes = mDataProvider.getNoteIndex(noteId);
                    if (indexes == null) {
                        onActivity = true;
                    }
                    else {
                        mSelectedNotebook = indexes[0];
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                        // Opens the existing note directly. Its list index includes the extra-list
                        // offset so the drawer and title match.
                        if (!addNewNote) {
                            mEditingCategory = indexes[1];
                            mSelectedCategory = mEditingCategory + catOffset;
                            noteIndex = indexes[2];
                        }
                        else {
                            // A new-note request tied to a note id opens that note's notebook on
                            // the due-date list. catId -1 lets the add block at the end run.
                            if (!extraListDueDate) {
                                // Make sure the due date list is shown
                                catOffset++;
                                SharedPreferences.Editor editor = extraPrefs.edit();
                                editor.putInt(EXTRA_LISTS_DUEDATE, 1);
                                editor.apply();
                                extraListDueDate = true;
                            }
                            mEditingCategory = -1;
                            mSelectedCategory = 0;
                            catId = -1;
                        }
                        catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                        if (catCount > 1)
                            mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                        else
                            mCurrentPagerPosition = 0;
                        // Indexes from getNoteIndex are reused to fetch the note, which is valid
                        // because changeNoteBook has already loaded its notebook.
                        if (intent.getIntExtra(STATE_NOTIFICATION_TIMESTAMP, 0) != 0) {
                            // Clicked on a note that is snoozing, need to clear the timestamp
                            Note note = mDataProvider.getNote(indexes[1], indexes[2]);
                            mDataProvider.setNoteTimestamp(note, 0);
                        }
                    }
                }
            }
            else {                  // Notification for a notebook
                // Notebooks are located by id because their positions can change after the
                // notification was posted.
                long noteBookId = intent.getLongExtra(STATE_NOTIFICATION_NBID, 0);
                if (catId == -1) {           // due date list
                    if (!extraListDueDate) {
                        // Make sure the due date list is shown
                        catOffset++;
                        SharedPreferences.Editor editor = extraPrefs.edit();
                        editor.putInt(EXTRA_LISTS_DUEDATE, 1);
                        editor.apply();
                        extraListDueDate = true;
                    }
                    // The due-date list is always at index 0, so only the notebook has to be
                    // resolved.
                    mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                    if (mSelectedNotebook == -1) {              // notebook has been deleted, open up default
                        onActivity = true;
                    }
                    else {
                        mEditingCategory = -1;                  // Not selecting a note, only category
                        mSelectedCategory = 0;
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                        catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                        if (catCount > 1)
                            mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                        else
                            mCurrentPagerPosition = 0;
                    }
                }
                else if (catId != -2) {      // specific category
                    mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                    if (mSelectedNotebook == -1) {          // notebook has been deleted, open up default
                        onActivity = true;
                    }
                    else {
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                        // Category ids are resolved only after changeNoteBook, because
                        // getCategoryIndex searches the loaded notebook.
                        mSelectedCategory = mDataProvider.getCategoryIndex(catId);
                        if (mSelectedCategory == -1) {      // category has been deleted, open up default
                            onActivity = true;
                        }
                        else {
                            mSelectedCategory += catOffset;
                            mEditingCategory = -1;              // Not selecting a note, only category
                            // With addNewNote, the note view opens on this category with a new
                            // note. noteIndex -1 tells setupForNoteView to create it.
                            if (addNewNote) {
                                mEditingCategory = mSelectedCategory - catOffset;
                                noteIndex = -1;
                            }
                            catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                            if (catCount > 1)
                                mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                            else
                                mCurrentPagerPosition = 0;
                        }
                    }
                }
                else {                       // completed list
                    // Showing the completed list needs its flag persisted, because the pager and
                    // the drawer read EXTRA_LISTS again when they are built.
                    if (!extraListCompleted) {
                        // Make sure the completed list is shown
                        catOffset++;
                        SharedPreferences.Editor editor = extraPrefs.edit();
                        editor.putInt(EXTRA_LISTS_COMPLETED, 1);
                        editor.apply();
                    }
                    mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                    if (mSelectedNotebook == -1) {              // notebook has been deleted, open up default
                        onActivity = true;
                    }
                    else {
                        // The completed list sits at index 1 when the due-date list is shown, and
                        // at 0 otherwise.
                        mEditingCategory = -1;                  // Not selecting a note, only category
                        mSelectedCategory = 0;
                        if (extraListDueDate)
                            mSelectedCategory = 1;
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                        catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                        if (catCount > 1)
                            mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                        else
                            mCurrentPagerPosition = 0;
                    }
                }
            }
        }
        else {
            // No notification: handled below as a normal or search launch.
            onActivity = true;
        }

        // On recreation this becomes the saved pager item. On a fresh launch it is the middle base
        // catCount * 4, and in search mode it is 0.
        int restoredPosition = 0;
        if (onActivity) {
            // A search launch sets mEditingCategory to a category index, which puts this instance
            // into note view and search mode.
            mEditingCategory = intent.getIntExtra(STATE_SELECTED_NAVIGATION_CAT, -1);
            mSearchMode = mEditingCategory != -1;
            if (!mSearchMode) {
                mSelectedCategory = 0;
                mSelectedNotebook = 0;
                // Loads the last used notebook, clamped to the current notebook count before
                // changeNoteBook.
                SharedPreferences navPrefs = getSharedPreferences(STATE_SELECTED_NAVIGATION_PREFS,
                        Context.MODE_PRIVATE);
                mSelectedNotebook = navPrefs.getInt(STATE_SELECTED_NAVIGATION_NB, mSelectedNotebook);
                int notebookcount = mDataProvider.getNotebooksCount();
                if (mSelectedNotebook >= notebookcount)
                    mSelectedNotebook = notebookcount - 1;
                mDataProvider.changeNoteBook(mSelectedNotebook);
                catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                int savedCategory;
                // Recreation: the Bundle wins over the preferences. In note view the saved item is
                // the note position, and in home view it is the circular pager page.
                if (savedInstanceState != null) {
                    mEditingCategory = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_CAT, mEditingCategory);
                    mSelectedCategory = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_CAT_TEMP, mSelectedCategory);
                    restoredPosition = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM, 0);
                    // Category count may have changed in the meantime, keep the position within range
                    int savedCount = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_NB_CAT_COUNT, catCount);
                    if ((savedCount != catCount) && (mEditingCategory == -1)) {
                        if (catCount > 1) {
                            int catItem = restoredPosition % savedCount;
                            if (catItem >= catCount)
                                catItem = catCount - 1;
                            restoredPosition = catItem + catCount * 4;
                        }
                        else
                            restoredPosition = 0;
                    }
                    // restoredPosition already contains the list index, so nothing more is added
                    // below.
                    savedCategory = 0;
                }
                else {
                    // No saved state, use shared prefs
                    if (catCount > 1)
                        restoredPosition = catCount * 4;
                    else
                        restoredPosition = 0;
                    // Clamped because extra lists or categories may have been removed since the
                    // value was saved.
                    savedCategory = navPrefs.getInt(STATE_SELECTED_NAVIGATION_CAT, catOffset);
                    if (savedCategory >= catCount)
                        savedCategory = catCount - 1;
                }
                // In home view, the selected list is derived back from the page. For example, with
                // 5 lists a page of 23 gives list 3.
                if (mEditingCategory == -1) {
                    mCurrentPagerPosition = savedCategory + restoredPosition;
                    mSelectedCategory = mCurrentPagerPosition % catCount;
                } else if (catCount > 1) {
                    mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                } else {
                    // With only one list, page 0 and list 0 are the only values possible.
                    mCurrentPagerPosition = 0;
                    mSelectedCategory = 0;
                }
            } else {
                // Search passes the category without the offset, the note position and the
                // notebook index. The notebook is clamped and loaded before counting lists.
                mSelectedCategory = mEditingCategory + catOffset;
                noteIndex = intent.getIntExtra(STATE_SELECTED_NAVIGATION_ITEM, 0);
                mSelectedNotebook = intent.getIntExtra(STATE_SELECTED_NAVIGATION_NB, 0);
                int notebookcount = mDataProvider.getNotebooksCount();
                if (mSelectedNotebook >= notebookcount)
                    mSelectedNotebook = notebookcount - 1;
                mDataProvider.changeNoteBook(mSelectedNotebook);
                catCount = mDataProvider.getCategoryTitlesCount() + catOffset;
                if (catCount > 1)
                    mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                else
                    mCurrentPagerPosition = 0;
                // The note position already lives in noteIndex, so restoredPosition is not used
                // for a search launch.
                restoredPosition = 0;
            }
        }

        // Check theme
        if (prefs.getString("prefs_list_theme", "1").equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_home);
        }
        else {
            setTheme(R.style.AppThemeDark_NoActionBar);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_home_dark);
        }

        // Launched again from the launcher while the task already exists, close this instance
        if ((!notificationMode) && (!mSearchMode) && (!isTaskRoot()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {

            finish();
            return;
        }

        // Create In-App Billing manager
        BillingManager.getInstance(getApplicationContext());

        // From here on, every view lookup needs the layout set above.
        mViewPager = (MyViewPager) findViewById(R.id.pager);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Indexes above lastExtraList are categories. For example, with 2 extra lists, index 3 is
        // category 1.
        int lastExtraList = catOffset - 1;
        if (mSelectedCategory > lastExtraList) {
            mToolbar.setTitle(mDataProvider.getCategory(mSelectedCategory - catOffset).getTitle());
        }
        else {
            // Index 0 is the due-date list only when that list is shown. Any other index at or
            // below lastExtraList is the completed list.
            if ((extraListDueDate) && (mSelectedCategory == 0))
                mToolbar.setTitle(getString(R.string.tasks_duedate_list));
            else
                mToolbar.setTitle(getString(R.string.tasks_completed_list));
        }
        setSupportActionBar(mToolbar);

        // In home view the drawer toggle replaces this cancel icon. It shows once setupForNoteView
        // disables the drawer indicator.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_action_cancel);

        // Get the bottom menu bar
        mToolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);

        // Get the due date toolbar menu bar
        mToolbarDueDate = (QuickAddViewDueDate) findViewById(R.id.toolbar_quickAdd_duedate);
        // measure(0, 0) measures unconstrained before layout. This gives the bar's natural height,
        // which is needed later to lift the FAB.
        mToolbarDueDate.measure(0, 0);
        mToolbarDueDateHeight = mToolbarDueDate.getMeasuredHeight();
        mToolbarDueDate.setActivity(this);
        // The tag stores the last visibility the layout listener has acted on, so it starts out
        // equal to GONE.
        mToolbarDueDate.setVisibility(View.GONE);
        mToolbarDueDate.setTag(mToolbarDueDate.getVisibility());
        ViewTreeObserver vto = mToolbarDueDate.getViewTreeObserver();
        // Runs on every layout pass but acts only when the bar's visibility differs from the tag.
        // The FAB then moves above or back down from the due-date bar.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int currentVisibility = mToolbarDueDate.getVisibility();
                if ((int)mToolbarDueDate.getTag() != currentVisibility) {
                    mToolbarDueDate.setTag(currentVisibility);
                    CoordinatorLayout.LayoutParams layout = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
                    if (currentVisibility == View.VISIBLE) {
                        // Both bars visible: the FAB rises by the action bar height plus the
                        // due-date bar height.
                        layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, mFabBottomMargin + mActionBarHeight + mToolbarDueDateHeight);
                    }
                    else {
                        layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, mFabBottomMargin + mActionBarHeight);
                        // Hiding the bar also resets its chosen due date, so the next quick add
                        // starts clean.
                        mToolbarDueDate.reset();
                    }
                    mFab.requestLayout();
                }
            }
        });

        // Hides the keyboard from the quick-add field while the reminder dialog is open.
        mToolbarDueDate.setReminderDialogListener(new QuickAddViewDueDate.ReminderDialogListener() {
            @Override
            public void onDialogOpened() {
                MenuItem menuItem = mToolbarBottom.getMenu().findItem(R.id.quickAddView);
                if (menuItem != null) {
                    QuickAddView item = (QuickAddView) menuItem.getActionView();
                    if (item.getEditTextView().hasFocus()) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(item.getEditTextView().getWindowToken(), 0);
                    }
                }
            }
        });

        // Find the Floating Action Button
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // The activity's onClick tells the FAB and the footer apart by view id.
        mFab.setOnClickListener(this);

        // Store the bottom margin of our button
        CoordinatorLayout.LayoutParams layout = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
        // Saved once as the base for every later FAB margin change.
        mFabBottomMargin = layout.bottomMargin;

        // Obtained array must be recycled; the finally block does this even if getDimension
        // throws.
        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        try {
            mActionBarHeight = (int) ta.getDimension(0, 0);
        } finally {
            ta.recycle();
        }

        // The quick-add bar occupies the bottom, so the FAB starts one action bar height higher.
        if (prefs.getBoolean("prefs_chk_quick_add", false)) {
            // Keep the button above the quick add bar
            layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, mFabBottomMargin + mActionBarHeight);
        }

        // Set up the drawer.
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar makes the toggle draw its icon there. The drawer listener keeps the
        // icon state and the drawer callbacks in step.
        mDrawerToggle = new MyActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // Fires only when the drawer indicator is off, that is in note view, so the toolbar's
        // cancel icon cancels the current note edit.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.onCancel();
                }
            }
        });

        // Set added categories to navigation view
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        // Item clicks go to onNavigationItemSelected.
        mNavigationView.setNavigationItemSelectedListener(this);
        Menu menu = mNavigationView.getMenu();
        // Category items are added in list order, so that menu.getItem(index) matches
        // mSelectedCategory.
        populateNavigationMenu(menu);

        // Initialize checked menu item
        menu.getItem(mSelectedCategory).setChecked(true);

        // Set username to drawer header
        View headerLayout = mNavigationView.getHeaderView(0);
        // The header shows either the local account or the Google account name with ".db" removed.
        TextView textView = (TextView)headerLayout.findViewById(R.id.nav_header_text1);
        TextView textView2 = (TextView)headerLayout.findViewById(R.id.nav_header_text2);
        String accountName = dbPrefs.getString(DB_SELECTED_ACCOUNT, "localDb.db");
        if (accountName.equals("localDb.db")) {
            textView.setText(getString(R.string.local_account));
            textView2.setText("");
            textView2.setVisibility(View.GONE);
        }
        else {
            textView.setText(getString(R.string.google_account));
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(accountName.substring(0, accountName.length()-3));
        }

        // Set image to drawer header
        Resources res = getResources();
        ImageView imageView = (ImageView)headerLayout.findViewById(R.id.nav_header_imageView);
        GradientDrawable shapeDrawable = (GradientDrawable)ResourcesCompat.getDrawable(res, R.drawable.user_view, null);
        Drawable icon = ResourcesCompat.getDrawable(res, R.mipmap.user, null);

        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();
        // Sizing the shape to the icon makes both layers cover the same square bitmap.
        shapeDrawable.setSize(width, height);

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        shapeDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
        shapeDrawable.draw(c);

        icon.setBounds(0, 0, c.getWidth(), c.getHeight());
        icon.draw(c);

        // setCircular(true) clips the square bitmap to a circle.
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), b);
        roundedBitmapDrawable.setCircular(true);
        imageView.setImageDrawable(roundedBitmapDrawable);

        // Installs up/down button on click of account
        headerLayout.findViewById(R.id.nav_header_user_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccount(false, false);
            }
        });
        headerLayout.findViewById(R.id.nav_header_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccount(false, false);
            }
        });

        // Both adapters are created only after the notebook is loaded, because their pages read
        // the provider's current categories.
        mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager(), CIRCULAR_MULTIPLIER);
        mNoteSectionsPagerAdapter = new NoteSectionsPagerAdapter(getSupportFragmentManager());

        // Listener instances are reused; each setup method resets their old position before
        // attaching them.
        mHomePageChangeListener = new MyHomePageChangeListener();
        mNotePageChangeListener = new MyNotePageChangeListener();

        mFooter = (TextView) findViewById(R.id.home_footer);
        mFooter.setOnClickListener(this);
        // Every category of the loaded notebook points to the same notebook, so category 0 is
        // enough to read the notebook's title and default category.
        NoteBook noteBook = mDataProvider.getCategory(0).getNoteBook();
        mFooter.setText(getString(R.string.notebook) + ":  " + noteBook.getTitle());

        // Check font size
        String fontSizePref = prefs.getString("prefs_list_font_size", "1");
        if (fontSizePref.equals("1"))
            mFooter.setTextSize(16.0f);
        else
            mFooter.setTextSize(18.0f);

        // Prefilled new note from a notification. If the selected list is a category, the note
        // view opens on it directly. Otherwise the home view is shown and a category is chosen.
        if (addWithText) {
            if (mSelectedCategory > lastExtraList) {
                setupForNoteViewNewWithText(mEditingCategory, text); // directly open up on note view
            }
            else {
                final String noteText = text;
                setupForHomeView(mCurrentPagerPosition);
                // Set before any add, so a FAB tap during the picker does not start a second add.
                mFabClicked = true;
                // Add a new note with the text to the default category, if there is no valid default ask the user
                if (mDataProvider.getCategoryTitlesCount() == 1)
                    onAddItemWithText(0, noteText);
                else {
                    long defaultCatIdTmp = noteBook.getDefaultCatId();
                    if (defaultCatIdTmp != 0) {
                        boolean validCat = false;
                        // Validate that categoryId is still valid
                        List<Category> categories = mDataProvider.getCategories();
                        // The default is stored as an id, so it is matched against the current
                        // categories to get the index that onAddItemWithText needs.
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).getId() == defaultCatIdTmp) {
                                onAddItemWithText(i, noteText);
                                validCat = true;
                                break;
                            }
                        }
                        if (!validCat) {
                            // Invalid defaultCatId, reset to none.
                            defaultCatIdTmp = 0;
                            // Writes 0 as the notebook's default category id, so the stale id is
                            // not looked up again.
                            mDataProvider.setNotebook(mSelectedNotebook, "", 0L, 2);
                        }
                    }
                    if (defaultCatIdTmp == 0) {
                        // No valid default, show popup
                        AddToCategoryDialog dlg = new AddToCategoryDialog(this,
                                mDataProvider.getCategoryTitlesArray(),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        mFabClicked = false;
                                    }
                                },
                                new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           // Each row of the picker carries its category index
                                                           // as its tag. Indexes beyond the current category
                                                           // count are ignored.
                                                           int position = (int)v.getTag();
                                                           if (position < mDataProvider.getCategoryTitlesCount()) {
                                                               onAddItemWithText(position, noteText);
                                                           }
                                                       }
                                                   });
                        dlg.show();
                    }
                }
            }
        }
        else {
            // A notification for an existing note, a search launch and a category add-new all open
            // straight into note view.
            if (noteIndex != -2) {
                setupForNoteView(mEditingCategory, noteIndex); // directly open up on note view
            }
            else {
                if (mEditingCategory == -1) {
                    // The only case skipped is a notification add-new that targets no category
                    // while exactly one category exists. Then onAddItem(0) below opens the note
                    // view directly.
                    if ((!notificationMode) || (catId >= 0) || (onActivity) || (!addNewNote) || (mDataProvider.getCategoryTitlesCount() != 1)) {
                        setupForHomeView(mCurrentPagerPosition);
                    }
                } else {
                    // A recreated note view reopens at the saved note position.
                    setupForNoteView(mEditingCategory, restoredPosition);
                }
            }

            // Notification asked for a new note without a specific category: the same
            // default-category rule as the FAB decides where it goes.
            if ((notificationMode) && (catId < 0) && (!onActivity) && (addNewNote)) {
                mFabClicked = true;
                // Add a new note to the default category, if there is no valid default ask the user
                if (mDataProvider.getCategoryTitlesCount() == 1)
                    onAddItem(0);
                else {
                    long defaultCatIdTmp = noteBook.getDefaultCatId();
                    if (defaultCatIdTmp != 0) {
                        boolean validCat = false;
                        // Validate that categoryId is still valid
                        List<Category> categories = mDataProvider.getCategories();
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).getId() == defaultCatIdTmp) {
                                onAddItem(i);
                                validCat = true;
                                break;
                            }
                        }
                        if (!validCat) {
                            // Invalid defaultCatId, reset to none.
                            defaultCatIdTmp = 0;
                            mDataProvider.setNotebook(mSelectedNotebook, "", 0L, 2);
                        }
                    }
                    if (defaultCatIdTmp == 0) {
                        // No valid default, show popup
                        AddToCategoryDialog dlg = new AddToCategoryDialog(this,
                                mDataProvider.getCategoryTitlesArray(),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        mFabClicked = false;
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int position = (int)v.getTag();
                                        if (position < mDataProvider.getCategoryTitlesCount()) {
                                            onAddItem(position);
                                        }
                                    }
                                });
                        dlg.show();
                    }
                }
            }
        }
    }

    /**
     * Shows a toast if the paid feature is already owned, otherwise opens the upgrade screen.
     */
    private void onPaidFeatures1Clicked() {
        SharedPreferences prefs = getSharedPreferences(HomeActivity.PAID_FEATURES,
                Context.MODE_PRIVATE);

        if (prefs.getBoolean(HomeActivity.PAID_FEATURES_1, false)) {
            Toast.makeText(this, getString(R.string.already_upgraded), Toast.LENGTH_LONG).show();
        }
        else {
            startActivity(new Intent(this, UpgradeProActivity.class));
        }
    }

    /**
     * Adds one drawer item per shown list, with id id_nav_list_item + list index and order equal
     * to the index. Categories are placed at the indexes after the extra lists, and the due-date
     * and completed items at 0 and extraLists - 1, so menu.getItem(index) always matches
     * mSelectedCategory.
     */
    private void populateNavigationMenu(Menu menu) {
        SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                Context.MODE_PRIVATE);

        int extraLists = 0;
        boolean extraListDueDate = prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1;
        boolean extraListCompleted = prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1;
        if (extraListDueDate)
            extraLists++;
        if (extraListCompleted)
            extraLists++;
        int categoryTitlesCount = 0;
        int marked;
        int totalTasks;
        int totalMarkedTasks = 0;
        int totalTasks2 = 0;

        // Each category shows "marked/total", for example "2/5", or an empty count when it has no
        // notes. The same loop also sums the totals for the extra lists.
        for (Category category : mDataProvider.getCategories()) {
            List<Note> notes = category.getNotes();
            marked = 0;
            for (Note note : notes) {
                if (note.getMarked())
                    marked++;
            }
            totalTasks = notes.size();
            totalMarkedTasks += marked;
            totalTasks2 += totalTasks;
            MenuItem menuItem = menu.add(R.id.nav_categories_list, R.id.id_nav_list_item + categoryTitlesCount + extraLists, extraLists + categoryTitlesCount, category.getTitle());
            menuItem.setActionView(R.layout.navigationview_menu_item);
            menuItem.setIcon(R.mipmap.menu);
            menuItem.setCheckable(true);

            View actionView = menuItem.getActionView();
            // The count is written only when the tagged view is a plain TextView, not a
            // NavigationMenuItemLinearLayout.
            View view = actionView.findViewWithTag("count");
            if (view != null) {
                if (!(view instanceof NavigationMenuItemLinearLayout)) {
                    if (totalTasks == 0)
                        ((TextView) view).setText("");
                    else
                        ((TextView) view).setText(String.format("%d/%d", marked, totalTasks));
                }
            }
            View view2 = actionView.findViewWithTag("color");
            // The category colour is shown in the view tagged "color".
            view2.setBackgroundColor(category.getColor());
            categoryTitlesCount++;
        }

        // Due date task list
        if (extraListDueDate) {
            // The due-date list shows the marked and total sums over every category of the
            // notebook.
            MenuItem menuItem = menu.add(R.id.nav_categories_list, R.id.id_nav_list_item, 0, getString(R.string.tasks_duedate_list));
            menuItem.setActionView(R.layout.navigationview_menu_item);
            menuItem.setIcon(R.mipmap.calendar);
            menuItem.setCheckable(true);

            View actionView = menuItem.getActionView();
            View view = actionView.findViewWithTag("count");
            if (view != null) {
                if (!(view instanceof NavigationMenuItemLinearLayout)) {
                    if (totalTasks2 == 0)
                        ((TextView) view).setText("");
                    else
                        ((TextView) view).setText(String.format("%d/%d", totalMarkedTasks, totalTasks2));
                }
            }
        }

        // Completed task list
        if (extraListCompleted) {
            // Order extraLists - 1 puts the completed list at index 1 when both extra lists are
            // shown, and at 0 when it is the only one. Its count is the number of marked notes.
            MenuItem menuItem = menu.add(R.id.nav_categories_list, R.id.id_nav_list_item + extraLists - 1, extraLists-1, getString(R.string.tasks_completed_list));
            menuItem.setActionView(R.layout.navigationview_menu_item);
            menuItem.setIcon(R.mipmap.checked);
            menuItem.setCheckable(true);

            View actionView = menuItem.getActionView();
            View view = actionView.findViewWithTag("count");
            if (view != null) {
                if (!(view instanceof NavigationMenuItemLinearLayout)) {
                    if (totalMarkedTasks == 0)
                        ((TextView) view).setText("");
                    else
                        ((TextView) view).setText(String.format("%d", totalMarkedTasks));
                }
            }
        }
    }

    /**
     * Adds one checkable item per device account, with id id_nav_accounts_item + index, and checks
     * the selected one.
     */
    private void populateNavigationMenuAccounts(Menu menu) {
        Account accounts[] = mDataProvider.getAllAccounts();

        SharedPreferences prefs = getSharedPreferences(DB_PREFS, Context.MODE_PRIVATE);
        String selectedAccount = prefs.getString(DB_SELECTED_ACCOUNT, "localDb.db");
        boolean local = false;
        if (selectedAccount.equals("localDb.db")) {
            local = true;
        }
        else {
            // Drops ".db" so the stored name can be compared with Account.name.
            selectedAccount = selectedAccount.substring(0, selectedAccount.length()-3);
        }

        // Stays at accounts.length for the local account or when no account matches, which checks
        // the item just after the accounts.
        mSelectedAccount = accounts.length;
        for (int i = 0; i < accounts.length; i++) {
            MenuItem menuItem = menu.add(R.id.nav_accounts_list, R.id.id_nav_accounts_item + i, i, accounts[i].name);
            menuItem.setIcon(R.mipmap.user_menu_dark);
            menuItem.setCheckable(true);
            if (!local) {
                if (accounts[i].name.equals(selectedAccount)) {
                    mSelectedAccount = i;
                }
            }
        }
        // Initialize checked menu item
        menu.getItem(mSelectedAccount).setChecked(true);
    }

    /**
     * Wires the quick-add bar: voice input, submit, and showing the due-date bar. It then
     * stretches the field across the whole toolbar.
     */
    private void setupQuickAddView(QuickAddView quickAddView) {
        quickAddView.setVoiceListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free-form recognition. The result comes back through onActivityResult under
                // REQUEST_VOICE_QUICKADD.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                startActivityForResult(intent, REQUEST_VOICE_QUICKADD);
            }
        });

        quickAddView.setSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof QuickAddView) {
                    String str = ((QuickAddView) v).getText();

                    // Every setting chosen in the due-date bar is copied from its working note
                    // into locals, so the add and any later picker callback use the same values.
                    Note note = mToolbarDueDate.getNote();
                    boolean marked = note.getMarked();
                    boolean urgent = note.getUrgent();
                    int[] duedate = note.getDueDateOrig();
                    boolean reminderOn = note.isDueTimeSet();
                    Calendar reminderDate = note.getDueTime();
                    Note.RepeatType repeatType = note.getRepeatType();
                    List<Object> repeatCustomData = new ArrayList<>();
                    Note.RepeatTypeCustom repeatCustomType = note.getRepeatTypeCustom(repeatCustomData);
                    Note.ReminderType reminderType = note.getReminderType();
                    // One-element arrays act as output parameters for the custom postpone time.
                    int[] remindTypePostponeTime = new int[1];
                    Note.ReminderTypeCustom reminderTypeCustom = note.getReminderTypeCustom(remindTypePostponeTime);

                    int extraListCount = getExtraListsCount();
                    // If a category is selected, the note goes there. For example, with 2 extra
                    // lists, list 4 means category 2.
                    if (mSelectedCategory > extraListCount - 1) {
                        int quickAddCategory = mSelectedCategory - extraListCount;
                        onQuickAddItem(quickAddCategory, str, marked, urgent, duedate, reminderOn, reminderDate, repeatType, repeatCustomData, repeatCustomType, reminderType, remindTypePostponeTime[0], reminderTypeCustom);
                    }
                    else {
                        // Only one category, add to it
                        if (mDataProvider.getCategoryTitlesCount() == 1)
                            onQuickAddItem(0, str, marked, urgent, duedate, reminderOn, reminderDate, repeatType, repeatCustomData, repeatCustomType, reminderType, remindTypePostponeTime[0], reminderTypeCustom);
                        else {
                            boolean validCat = false;
                            // More than one, so get the default category id of the selected notebook.
                            long defaultCatIdTmp = mDataProvider.getNotebook(mSelectedNotebook).getDefaultCatId();
                            if (defaultCatIdTmp != 0) {
                                // Validate that categoryId is still valid
                                List<Category> categories = mDataProvider.getCategories();
                                for (int i = 0; i < categories.size(); i++) {
                                    if (categories.get(i).getId() == defaultCatIdTmp) {
                                        onQuickAddItem(i, str, marked, urgent, duedate, reminderOn, reminderDate, repeatType, repeatCustomData, repeatCustomType, reminderType, remindTypePostponeTime[0], reminderTypeCustom);
                                        validCat = true;
                                        break;
                                    }
                                }
                                if (!validCat) {
                                    // Invalid defaultCatId, reset to none.
                                    defaultCatIdTmp = 0;
                                    mDataProvider.setNotebook(mSelectedNotebook, "", defaultCatIdTmp, 2);
                                }
                            }
                            if (defaultCatIdTmp == 0) {
                                // No valid default, show popup
                                AddToCategoryDialog dlg = new AddToCategoryDialog(HomeActivity.this,
                                        mDataProvider.getCategoryTitlesArray(),
                                        null,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int position = (int) v.getTag();
                                                if (position < mDataProvider.getCategoryTitlesCount()) {
                                                    onQuickAddItem(position, str, marked, urgent, duedate, reminderOn, reminderDate, repeatType, repeatCustomData, repeatCustomType, reminderType, remindTypePostponeTime[0], reminderTypeCustom);
                                                }
                                            }
                                        });
                                dlg.show();
                            }
                        }
                    }
                }
            }
        });

        quickAddView.setViewsVisibilityChangedListener(new QuickAddView.ViewsVisibilityChangedListener() {
            @Override
            public void onViewsVisibilityChanged(boolean isVisible) {
                // Field activity shows or hides the due-date bar; the global layout listener then
                // moves the FAB.
                mToolbarDueDate.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });

        // Let the quick add view fill the full width of the bottom toolbar
        View view = mToolbarBottom.getChildAt(0);
        // With a single menu item, that item is sized to the full screen width so the quick-add
        // field fills the bar.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            if (viewGroup.getChildCount() == 1) {
                int pixelWidth = getResources().getDisplayMetrics().widthPixels;
                ActionMenuView.LayoutParams layout = new ActionMenuView.LayoutParams(pixelWidth, ActionMenuView.LayoutParams.MATCH_PARENT);
                View quickAddChild = viewGroup.getChildAt(0);
                quickAddChild.setLayoutParams(layout);
            }
        }
    }

    /**
     * Switches the pager to the home lists at the given circular position and restores the home
     * chrome: drawer, quick-add bar, footer and FAB.
     */
    private void setupForHomeView(int position) {

        mToolbar.setTitle(mHomeSectionsPagerAdapter.getPageTitle(position));

        mViewPager.setAdapter(mHomeSectionsPagerAdapter);

        // oldPos is set before the listener is attached, so the setCurrentItem below counts as a
        // change only if the page really moves. The listener is attached before the jump so that a
        // move updates the title and the selection.
        mHomePageChangeListener.setOldPosition(mViewPager.getCurrentItem()); // say current position no change
        mViewPager.clearOnPageChangeListeners();
        // notifyDataSetChanged comes after setAdapter so the pages are rebuilt from the current
        // provider data.
        mHomeSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.addOnPageChangeListener(mHomePageChangeListener);
        mViewPager.setCurrentItem(position, false);

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Setup the quickAdd Menu
        if (prefs.getBoolean("prefs_chk_quick_add", false)) {

            // Any earlier menu, such as the action-mode menu, is cleared before the quick-add menu
            // is inflated.
            if (mToolbarBottom.getMenu() != null)
                mToolbarBottom.getMenu().clear();
            mToolbarBottom.inflateMenu(R.menu.context_home_quickadd);
            // The bottom bar takes the top toolbar's colour, which assumes the toolbar background
            // is a ColorDrawable.
            mToolbarBottom.setBackgroundColor(((ColorDrawable)mToolbar.getBackground()).getColor());
            mToolbarBottom.setVisibility(View.VISIBLE);

            QuickAddView quickAddView = (QuickAddView) mToolbarBottom.getMenu().findItem(R.id.quickAddView).getActionView();
            setupQuickAddView(quickAddView);

        }
        else {
            mToolbarBottom.setVisibility(View.GONE);
        }
        // The due-date bar starts hidden, and the layout listener resets it.
        mToolbarDueDate.setVisibility(View.GONE);

        // The footer shows only when the notebook button preference is on.
        if (prefs.getBoolean("prefs_chk_nb_btn", false))
            mFooter.setVisibility(View.VISIBLE);
        else
            mFooter.setVisibility(View.GONE);

        // Resetting here lets the FAB add again after returning from note view.
        mFabClicked = false;
        mFab.show();
    }

    /**
     * Like setupForHomeView(int), but it keeps an active action mode, leaving the drawer, FAB and
     * footer as they are.
     */
    private void setupForHomeView(int position, boolean isActionMode) {

        mToolbar.setTitle(mHomeSectionsPagerAdapter.getPageTitle(position));

        mViewPager.setAdapter(mHomeSectionsPagerAdapter);

        mHomePageChangeListener.setOldPosition(position); // say current position no change
        mViewPager.clearOnPageChangeListeners();
        mHomeSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.addOnPageChangeListener(mHomePageChangeListener);
        mViewPager.setCurrentItem(position, false);

        // During an action mode, the drawer stays locked, the FAB hidden and the context menu bar
        // in place. setDirty then restores the selection.
        if (!isActionMode) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_chk_nb_btn", false))
                mFooter.setVisibility(View.VISIBLE);
            else
                mFooter.setVisibility(View.GONE);

            mFabClicked = false;
            mFab.show();
        }
    }

    /**
     * Opens the note view on a new note prefilled with text. The note goes at the top, or after
     * the last top-level note when prefs_chk_new_task is off.
     */
    private void setupForNoteViewNewWithText(int position, String text) {

        boolean newAtTop = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_chk_new_task", true);

        mToolbar.setTitle(mDataProvider.getCategory(position).getTitle());

        // Set before attaching the adapter, so its first pages come from the right category.
        mNoteSectionsPagerAdapter.setCategoryIndex(position);          // Ensure we have the correct category selected
        mViewPager.setAdapter(mNoteSectionsPagerAdapter);

        int[] newFragmentPosition = new int[]{0};
        if (!newAtTop) {
            if (mDataProvider.getCategories().size() > position) {
                Category category = mDataProvider.getCategory(position);
                List<Note> notes0 = category.getLevelZeroNotes(true);
                // Passes the ordered position of the last top-level note to insertNewNote. The new
                // note's page is taken from newFragmentPosition[0] after the call.
                if (notes0.size() > 0) {
                    // Add after last top level note
                    newFragmentPosition[0] = category.getNotesOrdered().indexOf(notes0.get(notes0.size() - 1));
                    mDataProvider.insertNewNote(position, newFragmentPosition, text);
                } else {
                    // Add right to top
                    mDataProvider.addNewNote(position, text);
                }
            }
        }
        else {
            mDataProvider.addNewNote(position, text);
        }

        // Stays 0 when the note was added at the top.
        int newMarkPosition = newFragmentPosition[0];
        mNotePageChangeListener.setOldPosition(newMarkPosition);       // say current position no change
        // Listeners are cleared before the note listener is added, so the home listener does not
        // react to note page changes.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(mNotePageChangeListener);
        mNoteSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(newMarkPosition, false);

        // Note view hides the drawer icon, which brings up the toolbar's cancel icon, and locks
        // the drawer closed.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mToolbarBottom.setVisibility(View.GONE);
        mToolbarDueDate.setVisibility(View.GONE);
        mFooter.setVisibility(View.GONE);
        mFab.hide();
    }

    /**
     * Opens the note view on a category. noteIndex -1 first creates an empty note, placed at the
     * top or after the last top-level note, depending on prefs_chk_new_task. Any other value opens
     * that existing note.
     */
    private void setupForNoteView(int position, int noteIndex) {

        boolean newAtTop = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_chk_new_task", true);

        mToolbar.setTitle(mDataProvider.getCategory(position).getTitle());

        mNoteSectionsPagerAdapter.setCategoryIndex(position);          // Ensure we have the correct category selected
        mViewPager.setAdapter(mNoteSectionsPagerAdapter);

        int newMarkPosition = 0;
        int[] newFragmentPosition = new int[]{0};
        if (noteIndex == -1) {
            if (!newAtTop) {
                if (mDataProvider.getCategories().size() > position) {
                    Category category = mDataProvider.getCategory(position);
                    List<Note> notes0 = category.getLevelZeroNotes(true);
                    if (notes0.size() > 0) {
                        // Add after last top level note
                        newFragmentPosition[0] = category.getNotesOrdered().indexOf(notes0.get(notes0.size() - 1));
                        mDataProvider.insertNewNote(position, newFragmentPosition, "");
                        // The page of the inserted note is read back from the array that
                        // insertNewNote received.
                        newMarkPosition = newFragmentPosition[0];
                    } else {
                        // Add right to top
                        mDataProvider.addNewNote(position, "");
                    }
                }
            }
            else {
                mDataProvider.addNewNote(position, "");
            }
        }

        // oldPos equals the target page, so the jump below is not treated as leaving a note.
        mNotePageChangeListener.setOldPosition(noteIndex == -1 ? newMarkPosition : noteIndex);       // say current position no change
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(mNotePageChangeListener);
        mNoteSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(noteIndex != -1 ? noteIndex : newMarkPosition, false);

        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mToolbarBottom.setVisibility(View.GONE);
        mToolbarDueDate.setVisibility(View.GONE);
        mFooter.setVisibility(View.GONE);
        mFab.hide();
    }

    /**
     * Opens the note view on a new note inserted relative to noteIndex. A sibling goes via
     * insertNewNote. A child goes directly under the parent, or after its last child when
     * prefs_chk_new_task is off.
     */
    private void setupForNoteViewInsert(int position, int noteIndex, boolean newSubItem) {

        boolean newAtTop = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_chk_new_task", true);

        mToolbar.setTitle(mDataProvider.getCategory(position).getTitle());

        mNoteSectionsPagerAdapter.setCategoryIndex(position);          // Ensure we have the correct category selected
        mViewPager.setAdapter(mNoteSectionsPagerAdapter);

        int[] newFragmentPosition = new int[]{noteIndex};
        if (newSubItem) {
            if (newAtTop)
                mDataProvider.insertSubNewNote(position, newFragmentPosition);
            else {
                if (mDataProvider.getCategories().size() > position) {
                    Category category = mDataProvider.getCategory(position);
                    // The parent is found by its position in the ordered notes, and its children
                    // decide where the new child goes.
                    List<Note> notes = ((Note) category.getNotesOrdered().get(newFragmentPosition[0])).getChildren();
                    if (notes.size() > 0) {
                        // Add after last child note
                        newFragmentPosition[0] = category.getNotesOrdered().indexOf(notes.get(notes.size() - 1));
                        mDataProvider.insertNewNote(position, newFragmentPosition, "");
                    } else {
                        // Add right below
                        mDataProvider.insertSubNewNote(position, newFragmentPosition);
                    }
                }
            }
        }
        else {
            mDataProvider.insertNewNote(position, newFragmentPosition, "");
        }

        // The pager opens the page that the insert calls left in newFragmentPosition[0].
        mNotePageChangeListener.setOldPosition(newFragmentPosition[0]);       // say current position no change
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(mNotePageChangeListener);
        mNoteSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(newFragmentPosition[0], false);

        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mToolbarBottom.setVisibility(View.GONE);
        mToolbarDueDate.setVisibility(View.GONE);
        mFooter.setVisibility(View.GONE);
        mFab.hide();
    }

    @Override
    protected void onDestroy() {
        // In finishing as a duplicate, onCreate returned before creating the pager, so mViewPager
        // is null here.
        super.onDestroy();

        // A search-mode instance, or a duplicate launch that finished in onCreate (no pager),
        // leaves the shared reporter and billing manager in place when it is destroyed.
        if (!mSearchMode && mViewPager != null) {
            mDataProvider.setGTaskReporter(null);
            BillingManager.getInstance(getApplicationContext()).destroy();
        }
    }

    @Override
    protected void onStart() {
        // The super call comes first, as the lifecycle requires.
        super.onStart();
        // Keep ourself registered as an GTask reporter
        mDataProvider.setGTaskReporter(this);
    }

    /**
     * Re-syncs the UI after a sync. It first captures the visible state: the action-mode selection
     * and dialogs in home view, or the edited text, focus, selection and scroll in note view. It
     * then reloads the data if the database changed, relocates the notebook, list and note by id,
     * and rebuilds the pager with setDirty to restore the captured state. If resyncRequired, a new
     * server sync follows.
     */
    @Override
    public void onSyncCompleted(boolean successOccurred, boolean resyncRequired, boolean dbChanged) {

        // When a follow-up sync is about to start, the menu is refreshed after it starts instead.
        if (!resyncRequired)
            invalidateOptionsMenu();

        if (successOccurred || resyncRequired) {
            int extraListCount = getExtraListsCount();
            // An extra list is showing in home view. Category 0's notebook id is kept so the
            // notebook can be found again after reloading.
            if ((mSelectedCategory <= extraListCount - 1) && (mEditingCategory == -1)) {
                // Extra list shown in home view
                long noteBookId = mDataProvider.getCategory(0).getNoteBook().getId();
                // A finished duplicate instance has no UI, so only the data is brought up to date.
                if (mViewPager == null) {
                    if (dbChanged) {
                        mDataProvider.updateFromDB();
                        mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                        if (mSelectedNotebook == -1) {
                            mSelectedNotebook = 0;
                        }
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                    }
                    return;
                }

                // Get data, i.e. items selected if any for context menu items
                HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                int[] selectedIds = null;
                int[] scrollPos = null;
                ConfirmDialog prevDelDialog = null;
                AlertDialog prevMoveDialog = null;
                HomeFragment.MyMultiListener2 prevMoveListener = null;
                ReminderDialog prevReminderDialog = null;
                boolean isActionMode = false;
                // Action mode is detected by the bottom bar holding more than one menu item,
                // meaning the context menu. The quick-add menu holds exactly one.
                if (fragment != null) {
                    scrollPos = fragment.getScrollPosition();
                    if ((mToolbarBottom.getVisibility() == View.VISIBLE) && (mToolbarBottom.getMenu() != null) && (mToolbarBottom.getMenu().size() > 1)) {
                        // In the midst of a context menu operation
                        isActionMode = true;
                        selectedIds = fragment.getSelectedIds();
                        prevDelDialog = fragment.getDeleteDialog();
                        prevMoveDialog = fragment.getMoveDialog();
                        prevMoveListener = fragment.getMoveListener();
                        prevReminderDialog = fragment.getReminderDialog();
                    }
                }

                if (dbChanged) {
                    mDataProvider.updateFromDB();
                }
                boolean notebookRemoved = false;
                // Indexes can shift after a reload, so the notebook is located by id. If it has
                // gone, the first notebook is used and any open dialogs are dropped below.
                mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                if (mSelectedNotebook == -1) {
                    mSelectedNotebook = 0;
                    notebookRemoved = true;
                }
                mDataProvider.changeNoteBook(mSelectedNotebook);

                Menu menu = mNavigationView.getMenu();
                // Rebuilt only when the drawer shows the category menu. While the account list is
                // showing, its items must not be touched.
                if (menu.findItem(R.id.nav_editCats) != null) {
                    menu.getItem(mSelectedCategory).setChecked(false);
                    menu.removeGroup(R.id.nav_categories_list);
                    populateNavigationMenu(menu);
                    menu.getItem(mSelectedCategory).setChecked(true);
                }

                int catCount = mDataProvider.getCategoryTitlesCount() + extraListCount;
                if (catCount > 1)
                    mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                else
                    mCurrentPagerPosition = 0;
                mFooter.setText(getString(R.string.notebook) + ":  " + mDataProvider.getNotebook(mSelectedNotebook).getTitle());

                // A search-mode instance returns to search instead of rebuilding.
                if (mSearchMode) {
                    closeActivity();
                }
                else {
                    // Dialogs belonging to items of a removed notebook are dismissed, and the
                    // action mode is not restored.
                    if ((notebookRemoved) && (isActionMode)) {
                        if (prevDelDialog != null)
                            prevDelDialog.dismiss();
                        if (prevMoveDialog != null)
                            prevMoveDialog.dismiss();
                        if (prevReminderDialog != null)
                            prevReminderDialog.dismiss();
                        isActionMode = false;
                    }
                    // Fragments see isListenerEnabled false while the new pager re-attaches during
                    // an action mode. The flag is turned back on right after setDirty.
                    mIsActionModeListenerEnabled = !isActionMode;
                    mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager(), CIRCULAR_MULTIPLIER);
                    mEditingCategory = -1;
                    setupForHomeView(mCurrentPagerPosition, isActionMode);
                    // Restore previous state back for the load and re-attach
                    mViewPager.setDirty(mCurrentPagerPosition, isActionMode, selectedIds, scrollPos, mToolbarBottom, prevDelDialog, prevMoveDialog, prevMoveListener, prevReminderDialog);
                    mIsActionModeListenerEnabled = true;
                }
            }
            else {
                // Category in home view or note view
                int selectedCatIndex = mSelectedCategory < extraListCount ? mEditingCategory : mSelectedCategory - extraListCount;
                Category selectedCategory = mDataProvider.getCategory(selectedCatIndex);
                long categoryId = selectedCategory.getId();
                long noteBookId = selectedCategory.getNoteBook().getId();
                if (mViewPager == null) {
                    if (dbChanged) {
                        mDataProvider.updateFromDB();
                        mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                        if (mSelectedNotebook == -1) {
                            mSelectedNotebook = 0;
                        }
                        mDataProvider.changeNoteBook(mSelectedNotebook);
                    }
                    return;
                }

                // In note view this is the edited note's position; in home view it is the circular
                // page.
                int currentFragmentPosition = mViewPager.getCurrentItem();

                long noteId = -1;               // Note edit view support
                boolean editDueDate = false;
                String editNoteTextTitle = "";
                String editNoteTextNotes = "";
                boolean titleHasFocus = false;
                boolean notesTextHasFocus = false;
                ScrollView scrollView = null;
                EditText notesTextViewTitle = null;
                EditText notesTextViewNotes = null;
                boolean batchMode = false;
                int batchModeEnteredLinesCount = -1;

                int[] selectedIds = null;       // Home view support
                int[] scrollPos = null;
                ConfirmDialog prevDelDialog = null;
                AlertDialog prevMoveDialog = null;
                HomeFragment.MyMultiListener2 prevMoveListener = null;
                ReminderDialog prevReminderDialog = null;
                boolean isActionMode = false;

                if (mEditingCategory != -1) {
                    // Get any note editing information from the edit boxes
                    Note editNote = selectedCategory.getNote(currentFragmentPosition);
                    if (editNote != null) {
                        noteId = editNote.getId();
                        NoteFragment fragmentNote = mNoteSectionsPagerAdapter.getFragment(currentFragmentPosition);
                        if (fragmentNote != null) {
                            editDueDate = fragmentNote.isReminderDialogShown();
                            notesTextViewTitle = fragmentNote.getNotesTextViewTitle();
                            notesTextViewNotes = fragmentNote.getNotesTextViewNotes();
                            scrollView = fragmentNote.getNotesTextViewScroll();

                            // Batch data
                            batchMode = fragmentNote.isBatchMode();
                            // The entered line count restores the batch title through
                            // onBatchModeChanged.
                            if (batchMode)
                                batchModeEnteredLinesCount = fragmentNote.getLinesCount(notesTextViewTitle.getText().toString());

                            if (notesTextViewTitle != null) {
                                editNoteTextTitle = notesTextViewTitle.getText().toString();
                                titleHasFocus = notesTextViewTitle.hasFocus();
                            }

                            if (notesTextViewNotes != null) {
                                editNoteTextNotes = notesTextViewNotes.getText().toString();
                                notesTextHasFocus = notesTextViewNotes.hasFocus();
                            }
                        }
                    }
                }
                else {
                    // Get data, i.e. items selected if any for context menu items
                    HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(currentFragmentPosition);
                    if (fragment != null) {
                        scrollPos = fragment.getScrollPosition();
                        if ((mToolbarBottom.getVisibility() == View.VISIBLE) && (mToolbarBottom.getMenu() != null) && (mToolbarBottom.getMenu().size() > 1)) {
                            // In the midst of a context menu operation
                            isActionMode = true;
                            selectedIds = fragment.getSelectedIds();
                            prevDelDialog = fragment.getDeleteDialog();
                            prevMoveDialog = fragment.getMoveDialog();
                            prevMoveListener = fragment.getMoveListener();
                            prevReminderDialog = fragment.getReminderDialog();
                        }
                    }
                }

                if (dbChanged) {
                    mDataProvider.updateFromDB();
                }
                boolean notebookRemoved = false;
                // As in the extra-list branch, the notebook is found again by id and falls back to
                // 0 if removed.
                mSelectedNotebook = mDataProvider.getNotebookIndex(noteBookId);
                if (mSelectedNotebook == -1) {
                    mSelectedNotebook = 0;
                    notebookRemoved = true;
                }
                mDataProvider.changeNoteBook(mSelectedNotebook);

                Menu menu = mNavigationView.getMenu();
                boolean unsorted = menu.findItem(R.id.nav_editCats) != null;
                if (unsorted) {
                    menu.getItem(mSelectedCategory).setChecked(false);
                    menu.removeGroup(R.id.nav_categories_list);
                    populateNavigationMenu(menu);
                }

                boolean itemRemoved = false;
                // When an extra list is selected, only the edited category needs remapping. If it
                // is gone, category 0 is used and the edit is dropped.
                if (mSelectedCategory < extraListCount) {
                    if (notebookRemoved) {
                        mEditingCategory = 0;
                    }
                    else {
                        mEditingCategory = mDataProvider.getCategoryIndex(categoryId);
                        if (mEditingCategory == -1) {
                            mEditingCategory = 0;
                            itemRemoved = true;
                        }
                    }
                }
                else {
                    // When a category is selected, it is found again by id and given back the
                    // offset. If it is gone, the first category is selected.
                    if (notebookRemoved) {
                        mSelectedCategory = extraListCount;
                    }
                    else {
                        mSelectedCategory = mDataProvider.getCategoryIndex(categoryId);
                        if (mSelectedCategory == -1) {
                            mSelectedCategory = extraListCount;
                            itemRemoved = true;
                        }
                        else {
                            mSelectedCategory += extraListCount;
                        }
                    }
                    // The note view follows the remapped category.
                    if (mEditingCategory != -1)
                        mEditingCategory = mSelectedCategory - extraListCount;
                }

                if (unsorted)
                    menu.getItem(mSelectedCategory).setChecked(true);

                int catCount = mDataProvider.getCategoryTitlesCount() + extraListCount;
                if (catCount > 1)
                    mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                else
                    mCurrentPagerPosition = 0;

                int newCatIndex = mSelectedCategory < extraListCount ? mEditingCategory : mSelectedCategory - extraListCount;
                Category newCategory = mDataProvider.getCategory(newCatIndex);
                mToolbar.setTitle(newCategory.getTitle());
                NoteBook noteBook = newCategory.getNoteBook();
                mFooter.setText(getString(R.string.notebook) + ":  " + noteBook.getTitle());

                // Check if the edited note still exists
                int count = newCategory.getCount();
                int noteIndex;
                if (mEditingCategory != -1) {
                    if (noteId != -1) {
                        noteIndex = newCategory.getNoteIndex(noteId);
                        if (noteIndex == -1)
                            itemRemoved = true;
                    }
                    else {
                        noteIndex = 0;
                        itemRemoved = true;
                    }
                }
                else {
                    noteIndex = 0;
                }

                // The edit view is rebuilt only if the notebook, the category and the note all
                // still exist.
                if ((mEditingCategory != -1) && (count != 0) && (!notebookRemoved) && (!itemRemoved)) {
                    int selectionStart;
                    int selectionEnd;
                    // The focused field's selection is the one restored. If both fields report
                    // focus, the notes field wins.
                    if ((notesTextViewTitle != null) && (titleHasFocus)) {
                        selectionStart = notesTextViewTitle.getSelectionStart();
                        selectionEnd = notesTextViewTitle.getSelectionEnd();
                    }
                    else {
                        selectionStart = 0;
                        selectionEnd = 0;
                    }
                    if ((notesTextViewNotes != null) && (notesTextHasFocus)) {
                        selectionStart = notesTextViewNotes.getSelectionStart();
                        selectionEnd = notesTextViewNotes.getSelectionEnd();
                    }
                    int scrollX;
                    int scrollY;
                    if (scrollView != null) {
                        scrollX = scrollView.getScrollX();
                        scrollY = scrollView.getScrollY();
                    }
                    else {
                        scrollX = 0;
                        scrollY = 0;
                    }

                    // Re-create the pager adapter so the note fragments use the reloaded data
                    mNoteSectionsPagerAdapter = new NoteSectionsPagerAdapter(getSupportFragmentManager());
                    Note note = newCategory.getNote(noteIndex);
                    String title = note.getTitleMultiLine();
                    String notes = note.getNotesMultiLine();
                    // The stored note briefly carries the unsaved text so that the rebuilt
                    // fragment shows it. The original title and notes are put back once
                    // setupForNoteView has run.
                    note.setTitle(editNoteTextTitle);
                    note.setNotes(editNoteTextNotes);
                    note.setExtraTitle(editNoteTextTitle);
                    note.setExtraNotes(editNoteTextNotes);
                    setupForNoteView(mEditingCategory, noteIndex);
                    note.setTitle(title);
                    note.setNotes(notes);
                    mViewPager.setDirty(noteIndex, titleHasFocus, notesTextHasFocus, selectionStart, selectionEnd, scrollX, scrollY, editDueDate, editNoteTextTitle, editNoteTextNotes, batchMode);
                    // Batch mode's "<n> - batch mode" title is restored from the captured line
                    // count.
                    if (batchMode)
                        onBatchModeChanged(batchModeEnteredLinesCount);
                }
                else {
                    // Leaving note view: the keyboard of the field that had focus is hidden first.
                    if (titleHasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(notesTextViewTitle.getWindowToken(), 0);
                    }
                    if (notesTextHasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(notesTextViewNotes.getWindowToken(), 0);
                    }

                    if (mSearchMode) {
                        closeActivity();
                    }
                    else {
                        // Dialogs are dismissed if their list is empty or removed, or if the note
                        // is gone.
                        if (((count == 0) || (notebookRemoved) || (itemRemoved)) && (isActionMode)) {
                            if (prevDelDialog != null)
                                prevDelDialog.dismiss();
                            if (prevMoveDialog != null)
                                prevMoveDialog.dismiss();
                            if (prevReminderDialog != null)
                                prevReminderDialog.dismiss();
                            isActionMode = false;
                        }
                        mIsActionModeListenerEnabled = !isActionMode;
                        mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager(), CIRCULAR_MULTIPLIER);
                        mEditingCategory = -1;
                        setupForHomeView(mCurrentPagerPosition, isActionMode);
                        // Restore previous state back for the load and re-attach
                        mViewPager.setDirty(mCurrentPagerPosition, isActionMode, selectedIds, scrollPos, mToolbarBottom, prevDelDialog, prevMoveDialog, prevMoveListener, prevReminderDialog);
                        mIsActionModeListenerEnabled = true;
                    }
                }
            }

            // A follow-up sync is started, and the menu is refreshed once it is running.
            if (resyncRequired) {
                mDataProvider.updateFromServer(false);

                if (!mSearchMode)
                    invalidateOptionsMenu();
            }
        }
    }

    /**
     * Play Services errors show the resolution dialog, and auth errors start the consent screen.
     * Both results return through onActivityResult. Any other error is handled as a completed sync
     * with a changed database.
     */
    @Override
    public void onErrorOccurred(Exception e, boolean successOccurred) {

        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            invalidateOptionsMenu();
            GoogleConnectivityUtility.showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode(), this, REQUEST_GOOGLE_PLAY_SERVICES);
        } else if (e instanceof UserRecoverableAuthIOException) {
            invalidateOptionsMenu();
            startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), REQUEST_AUTHORIZATION);
        } else {
            // resyncRequired false and dbChanged true: the UI reloads from the database without
            // another sync.
            onSyncCompleted(successOccurred, false, true);
        }
    }

    @Override
    public void onInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result case here relies on the reporter registration that follows this call.
        super.onActivityResult(requestCode, resultCode, data);

        // Keep ourself registered as an GTask reporter
        mDataProvider.setGTaskReporter(this);

        switch (requestCode) {
            // Play Services and authorization results are handled the same way: the sync retries
            // only if the result is OK and Play Services and the network are available; otherwise
            // the provider is marked offline.
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    mDataProvider.setOffline(true);
                } else if (GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES) == true &&
                        GoogleConnectivityUtility.isDeviceOnline(this) == true) {
                    mDataProvider.updateFromServer(false);
                } else {
                    mDataProvider.setOffline(true);
                }
                invalidateOptionsMenu();
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != Activity.RESULT_OK) {
                    mDataProvider.setOffline(true);
                } else if (GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES) == true &&
                        GoogleConnectivityUtility.isDeviceOnline(this) == true) {
                    mDataProvider.updateFromServer(false);
                } else {
                    mDataProvider.setOffline(true);
                }
                invalidateOptionsMenu();
                break;
            // Search may have changed the notebook and notes, so the stored notebook is reloaded,
            // clamped, and the home pages are rebuilt.
            case REQUEST_SEARCH: {
                SharedPreferences prefs = getSharedPreferences(STATE_SELECTED_NAVIGATION_PREFS,
                        Context.MODE_PRIVATE);

                mSelectedNotebook = prefs.getInt(STATE_SELECTED_NAVIGATION_NB, mSelectedNotebook);
                int notebookcount = mDataProvider.getNotebooksCount();
                if (mSelectedNotebook >= notebookcount)
                    mSelectedNotebook = notebookcount - 1;
                mDataProvider.changeNoteBook(mSelectedNotebook);
                mHomeSectionsPagerAdapter.notifyDataSetChanged();

                break;
            }
            // After editing categories or notebooks, the loaded notebook is found again from
            // category 0. If its position is -1, the first notebook is loaded.
            case REQUEST_EDIT_CATEGORIES:
            case REQUEST_EDIT_NOTEBOOKS: {
                mSelectedNotebook = mDataProvider.getNotebookPosition(mDataProvider.getCategory(0).getNoteBook());
                if (mSelectedNotebook == -1) {
                    mSelectedNotebook = 0;
                    mDataProvider.changeNoteBook(mSelectedNotebook);
                }

                // Handled extra list items
                SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                        Context.MODE_PRIVATE);

                int extraLists = 0;
                boolean extraListDueDate = prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1;
                boolean extraListCompleted = prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1;
                if (extraListDueDate)
                    extraLists++;
                if (extraListCompleted)
                    extraLists++;
                int catCount = mDataProvider.getCategoryTitlesCount() + extraLists;

                Menu menu = mNavigationView.getMenu();
                boolean unsorted = menu.findItem(R.id.nav_editCats) != null;
                // Only the category menu is rebuilt; the account list stays if that is what is
                // showing.
                if (unsorted) {
                    menu.getItem(mSelectedCategory).setChecked(false);
                    menu.removeGroup(R.id.nav_categories_list);
                    populateNavigationMenu(menu);
                }

                // After category edits, or a notebook edit that did not switch notebooks, the
                // selected index is kept but clamped.
                if (requestCode == REQUEST_EDIT_CATEGORIES || resultCode != Activity.RESULT_OK) {
                    // After category edits, or notebook edits without a switch, the selection is
                    // kept but clamped to the new list count.
                    if (mSelectedCategory >= catCount)
                        mSelectedCategory = catCount - 1;
                }
                else if (resultCode == Activity.RESULT_OK) {
                    // A notebook switch selects the first shown list: the due-date list if shown,
                    // otherwise the first category.
                    mSelectedCategory = extraListDueDate ? 0 : extraLists;
                }

                if (unsorted)
                    menu.getItem(mSelectedCategory).setChecked(true);

                // For example, with 4 lists and list 1 selected the pager returns to 1 + 16 = 17.
                if (catCount > 1)
                    mCurrentPagerPosition = mSelectedCategory + catCount * 4;
                else
                    mCurrentPagerPosition = 0;
                if (mSelectedCategory > extraLists - 1) {
                    mToolbar.setTitle(mDataProvider.getCategory(mSelectedCategory - extraLists).getTitle());
                }
                else {
                    if ((extraListDueDate) && (mSelectedCategory == 0))
                        mToolbar.setTitle(getString(R.string.tasks_duedate_list));
                    else
                        mToolbar.setTitle(getString(R.string.tasks_completed_list));
                }
                NoteBook noteBook = mDataProvider.getCategory(0).getNoteBook();
                mFooter.setText(getString(R.string.notebook) + ":  " + noteBook.getTitle());

                // A fresh adapter makes the pages reflect the edited categories.
                mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager(), CIRCULAR_MULTIPLIER);
                mViewPager.setAdapter(mHomeSectionsPagerAdapter);

                mHomePageChangeListener.setOldPosition(mViewPager.getCurrentItem()); // say current position no change
                mViewPager.clearOnPageChangeListeners();
                mHomeSectionsPagerAdapter.notifyDataSetChanged();
                mViewPager.addOnPageChangeListener(mHomePageChangeListener);
                mViewPager.setCurrentItem(mCurrentPagerPosition, false);
                break;
            }
            // Starts HomeActivity again with NEW_TASK and CLEAR_TOP. The new instance's onCreate
            // re-reads the theme, layout and other preferences.
            case REQUEST_SETTINGS: {
                Intent restartIntent = new Intent(this, HomeActivity.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);
                break;
            }
            case REQUEST_CHOOSE_ACCOUNT:
                // Switches account only when the chosen account differs from the stored one with
                // ".db" removed.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        final String account = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (account != null) {
                            SharedPreferences prefs = getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE);
                            String selectedName = prefs.getString(HomeActivity.DB_SELECTED_ACCOUNT, "localDb.db");
                            if (!account.equals(selectedName.substring(0, selectedName.length() - 3)))
                                onChangeAccount(account, true);
                        }
                    }
                }
                break;
            case REQUEST_VOICE_QUICKADD:
                // The first recognition result is used. A non-empty result lifts the FAB above the
                // due-date bar, which the quick-add field is expected to show.
                if (resultCode == Activity.RESULT_OK && null != data && null != data.getExtras()) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String spokenText = result.get(0);
                    if (!spokenText.isEmpty()) {
                        // Move the FAB above the due date bar
                        CoordinatorLayout.LayoutParams layout = (CoordinatorLayout.LayoutParams) mFab.getLayoutParams();
                        layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, mFabBottomMargin + mActionBarHeight + mToolbarDueDateHeight);
                    }

                    // Assumes the quick-add menu is inflated, which is the case when voice input
                    // was started from it.
                    QuickAddView quickAddView = (QuickAddView) mToolbarBottom.getMenu().findItem(R.id.quickAddView).getActionView();
                    quickAddView.setText(spokenText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the selected notebook and selects its first list.
     *
     * @param categories true to rebuild the category items of the drawer menu
     */
    private void refreshView(boolean categories) {

        // mSelectedNotebook must already hold the target index; callers set it before calling.
        mDataProvider.changeNoteBook(mSelectedNotebook);

        // Handled extra list items
        SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                Context.MODE_PRIVATE);

        int extraLists = 0;
        boolean extraListDueDate = prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1;
        boolean extraListCompleted = prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1;
        if (extraListDueDate)
            extraLists++;
        if (extraListCompleted)
            extraLists++;

        // Selections
        int catCount = mDataProvider.getCategoryTitlesCount() + extraLists;
        // Targets the first shown list in the middle block: the due-date list when shown,
        // otherwise the first category at index extraLists. For example, with 3 categories and
        // only the completed list, catCount is 4 and the page is 16 + 1 = 17.
        if (catCount > 1)
            mCurrentPagerPosition = catCount * 4 + (extraListDueDate ? 0 : extraLists);
        else
            mCurrentPagerPosition = 0;         // Home view

        Menu menu = mNavigationView.getMenu();
        if (categories) {
            // The old check mark is cleared by index before the category group is removed and
            // rebuilt.
            menu.getItem(mSelectedCategory).setChecked(false);
            menu.removeGroup(R.id.nav_categories_list);
            populateNavigationMenu(menu);
        }
        mSelectedCategory = extraListDueDate ? 0 : extraLists;
        if (categories) {
            menu.getItem(mSelectedCategory).setChecked(true);
        }
        Category category = mDataProvider.getCategory(0);
        // Index equal to extraLists means the first category is selected. Otherwise the due-date
        // list at 0 is selected.
        if (mSelectedCategory == extraLists)
            mToolbar.setTitle(category.getTitle());
        else
            mToolbar.setTitle(getString(R.string.tasks_duedate_list));
        NoteBook noteBook = category.getNoteBook();
        mFooter.setText(getString(R.string.notebook) + ":  " + noteBook.getTitle());
    }

    /**
     * Saves the pager item, both list indexes and the total list count, which onCreate and
     * onRestoreInstanceState use to detect a changed number of lists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save our selected category
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, mViewPager.getCurrentItem());
        outState.putInt(STATE_SELECTED_NAVIGATION_CAT, mEditingCategory);
        outState.putInt(STATE_SELECTED_NAVIGATION_CAT_TEMP, mSelectedCategory);
        outState.putInt(STATE_SELECTED_NAVIGATION_NB_CAT_COUNT, mDataProvider.getCategoryTitlesCount() + getExtraListsCount());
    }

    /**
     * Lets the framework restore the pager's saved page only when the number of lists is
     * unchanged. Otherwise MyViewPager is told to skip it, because onCreate has already computed a
     * clamped position.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Don't restore the pager state if the number of lists has changed
        int catCount = mDataProvider.getCategoryTitlesCount() + getExtraListsCount();
        int savedCount = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_NB_CAT_COUNT, catCount);
        boolean maintainPos = savedCount == catCount;
        // Read before the framework restore and re-applied after it, so the lock mode chosen by
        // onCreate (locked in note view, unlocked in home view) stays in force.
        int lockMode = mDrawer.getDrawerLockMode(GravityCompat.START);
        mViewPager.setDontRestore(!maintainPos);
        super.onRestoreInstanceState(savedInstanceState);
        mViewPager.setDontRestore(false);

        mDrawer.setDrawerLockMode(lockMode);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Search instances do not overwrite the user's last list and notebook.
        if (!mSearchMode) {
            // Save current notebook, category settings for now
            SharedPreferences prefs = getSharedPreferences(STATE_SELECTED_NAVIGATION_PREFS,
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            // A normal launch without saved state reads these values back to reopen the same list
            // and notebook.
            editor.putInt(STATE_SELECTED_NAVIGATION_CAT, mSelectedCategory);
            editor.putInt(STATE_SELECTED_NAVIGATION_NB, mSelectedNotebook);
            editor.apply();
        }
    }

    /**
     * Remembers the current home page so onFinish can return to it, then opens the note view with
     * a new empty note in the given category.
     */
    private void onAddItem(int position) {

        mCurrentPagerPosition = mViewPager.getCurrentItem();
        mEditingCategory = position;
        setupForNoteView(mEditingCategory, -1);
    }

    /**
     * Like onAddItem, but the new note starts with the given text.
     */
    private void onAddItemWithText(int position, String text) {

        mCurrentPagerPosition = mViewPager.getCurrentItem();
        mEditingCategory = position;
        setupForNoteViewNewWithText(mEditingCategory, text);
    }

    // Add note from the quickAdd Menu
    private void onQuickAddItem(int position, String str, boolean marked, boolean urgent,
                                int[] duedate, boolean reminderOn, Calendar reminderDate,
                                Note.RepeatType repeatType, List<Object> repeatCustomData,
                                Note.RepeatTypeCustom repeatCustomType,
                                Note.ReminderType reminderType, int remindTypePostponeTime,
                                Note.ReminderTypeCustom reminderTypeCustom) {

        // New notes are created empty at index 0 by default. When added after the last top-level
        // note, insertNewNote's updated position becomes noteIndex.
        int noteIndex = 0;
        boolean newAtTop = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_chk_new_task", true);

        if (newAtTop == true){                            // New at top, so add at index 0
            mDataProvider.addNewNote(position, "");
        }
        else {
            if (mDataProvider.getCategories().size() > position) {
                Category category = mDataProvider.getCategory(position);
                List<Note> notes0 = category.getLevelZeroNotes(true);
                // Add after last top level note
                if (notes0.size() > 0) {
                    int[] newItemPosition = {0};
                    newItemPosition[0] = category.getNotesOrdered().indexOf(notes0.get(notes0.size() - 1));
                    mDataProvider.insertNewNote(position, newItemPosition, "");
                    noteIndex = newItemPosition[0];
                }
                else
                    mDataProvider.addNewNote(position, "");
            }
        }

        // The attributes are applied one by one to the freshly added note at noteIndex, and the
        // text is set last.
        if (urgent)
            mDataProvider.setNoteUrgent(position, noteIndex);

        // Without a reminder time, the due date's day, month and year, in that array order, are
        // copied into the current time so that only the date is used.
        if (duedate != null) {
            Calendar reminder = reminderDate;
            if (reminderDate == null) {
                reminder = Calendar.getInstance();
                reminder.set(Calendar.YEAR, duedate[2]);
                reminder.set(Calendar.MONTH, duedate[1]);
                reminder.set(Calendar.DAY_OF_MONTH, duedate[0]);
            }
            mDataProvider.setNoteReminder(position, noteIndex, reminderOn, reminder, repeatType, repeatCustomType, repeatCustomData, reminderType, reminderTypeCustom, remindTypePostponeTime, false);
        }

        if (marked)
            mDataProvider.setNoteMarked(position, noteIndex, null, false);

        // Sets the title from the quick-add text with empty notes.
        mDataProvider.setNote(position, noteIndex, str, "", false);

        // Re-sorting happens after all attributes are set, so a due-date or similar sort places
        // the note correctly.
        mDataProvider.reSortIfRequired(position, Category.SortBy.ORDER);

        // Force update the homeViews
        HomeFragment home = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (home != null)
            home.refresh();
        home = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() + 1);
        if (home != null)
            home.refresh();
        home = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() - 1);
        if (home != null)
            home.refresh();
    }

    /**
     * Remembers the home page and opens the note view with a new sibling note near noteIndex.
     * Negative category positions are ignored.
     */
    @Override
    public void onInsertItem(int position, int noteIndex) {

        if (position > -1) {                // sanity
            mCurrentPagerPosition = mViewPager.getCurrentItem();
            mEditingCategory = position;
            setupForNoteViewInsert(mEditingCategory, noteIndex, false);
        }
    }

    /**
     * As onInsertItem, but the new note becomes a child of the note at noteIndex.
     */
    @Override
    public void onInsertSubItem(int position, int noteIndex) {

        if (position > -1) {                // sanity
            mCurrentPagerPosition = mViewPager.getCurrentItem();
            mEditingCategory = position;
            setupForNoteViewInsert(mEditingCategory, noteIndex, true);
        }
    }

    /**
     * Opens the clicked existing note in the note view, remembering the home page for the return
     * trip.
     */
    @Override
    public void onItemClicked(int position, int noteIndex) {

        if (position > -1) {                // sanity
            mCurrentPagerPosition = mViewPager.getCurrentItem();
            mEditingCategory = position;
            setupForNoteView(mEditingCategory, noteIndex);
        }
    }

    /**
     * Works out which list indexes are on the neighbouring pages, wrapping at the ends. Neighbours
     * that show an affected category are told to refresh or invalidate. For example, with 5 lists
     * on page 24 the current list is 4, the next is 0 and the previous is 3.
     */
    @Override
    public void onOperationDefault(int[] categories, Reconcile.OpType opType, List<Object> objects) {

        int catCount = getExtraListsCount() + mDataProvider.getCategoryTitlesCount();
        int next;
        int previous = (mViewPager.getCurrentItem() % catCount);
        if (previous + 1 == catCount)
            next = 0;
        else
            next = previous + 1;

        previous = previous - 1;
        if (previous < 0)
            previous = catCount - 1;

        for (int category : categories) {
            // Category indexes arrive without the extra-list offset, so the offset is added before
            // comparing with pager list indexes.
            int extendedCat = category + getExtraListsCount();
            if (next == extendedCat) {
                HomeFragment home = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() + 1);
                // Only category pages are updated here; extra lists are handled in
                // onOperationExtra.
                if ((home != null) && (!home.getIsExtraList()))
                    home.refreshOrInvalidate(opType, objects);
            }

            if (previous == extendedCat) {
                HomeFragment home = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() - 1);
                if ((home != null) && (!home.getIsExtraList()))
                    home.refreshOrInvalidate(opType, objects);
            }
        }
    }

    /**
     * Refreshes the neighbouring pages that are extra lists, since those can show notes from every
     * category. When both neighbours are the same fragment, it is updated only once.
     */
    @Override
    public void onOperationExtra(Reconcile.OpType opType, List<Object> objects) {

        HomeFragment home = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() + 1);
        if ((home != null) && (home.getIsExtraList()))
            home.refreshOrInvalidate(opType, objects);

        HomeFragment home2 = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() - 1);
        if ((home2 != null) && (home2 != home) && (home2.getIsExtraList()))
            home2.refreshOrInvalidate(opType, objects);
    }

    /**
     * Tells fragments whether to react to action-mode events. It is false only while
     * onSyncCompleted rebuilds the pager.
     */
    @Override
    public boolean isListenerEnabled() {
        return mIsActionModeListenerEnabled;
    }

    /**
     * Restores the home chrome after a context menu: the quick-add bar or a hidden bottom bar, the
     * unlocked drawer, the FAB and the footer.
     */
    @Override
    public void onActionModeEnded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getBoolean("prefs_chk_quick_add", false)) {

            if (mToolbarBottom.getMenu() != null)
                mToolbarBottom.getMenu().clear();
            mToolbarBottom.inflateMenu(R.menu.context_home_quickadd);
            mToolbarBottom.setBackgroundColor(((ColorDrawable)mToolbar.getBackground()).getColor());
            mToolbarBottom.setVisibility(View.VISIBLE);

            QuickAddView quickAddView = (QuickAddView) mToolbarBottom.getMenu().findItem(R.id.quickAddView).getActionView();
            setupQuickAddView(quickAddView);

        }
        else {
            mToolbarBottom.setVisibility(View.GONE);
        }
        mToolbarDueDate.setVisibility(View.GONE);

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mFab.show();

        if (prefs.getBoolean("prefs_chk_nb_btn", false))
            mFooter.setVisibility(View.VISIBLE);
        else
            mFooter.setVisibility(View.GONE);
    }

    /**
     * Replaces the quick-add menu with the context menu in the bottom bar, routes its clicks to
     * the current home fragment, and hides the drawer, FAB and footer.
     */
    @Override
    public void onActionModeStarted() {

        String themePref = PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_theme", "1");

        mToolbarDueDate.setVisibility(View.GONE);

        // Before clearing the quick-add menu, the keyboard of its text field is closed.
        Menu menu1 = mToolbarBottom.getMenu();
        if (menu1 != null) {
            // Clear focus and close any keyboards from quick add
            MenuItem menuItem = menu1.findItem(R.id.quickAddView);
            if (menuItem != null) {
                QuickAddView item = (QuickAddView) menuItem.getActionView();
                if (item.getEditTextView().hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(item.getEditTextView().getWindowToken(), 0);
                }
            }
            menu1.clear();
        }
        mToolbarBottom.inflateMenu(R.menu.context_home);
        mToolbarBottom.setBackgroundColor(ResourcesCompat.getColor(getResources(), themePref.equals("1") ? R.color.colorActionMode : R.color.colorActionModeDark, null));
        mToolbarBottom.setVisibility(View.VISIBLE);
        // Within ActionMode, the bottom toolbar is using the homeview context menu options, the listener needs to match..
        mToolbarBottom.setOnMenuItemClickListener(mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem()));

        // Enable indent options if order sort
        menu1 = mToolbarBottom.getMenu();
        int extraListCount = getExtraListsCount();
        // Indent in and out are offered only for order-sorted lists: a category sorted by ORDER,
        // or the all-tasks extra list sorted by ORDER.
        if (mSelectedCategory > extraListCount - 1) {
            Category category = mDataProvider.getCategory(mSelectedCategory - extraListCount);
            if (category.getSortBy() == Category.SortBy.ORDER) {
                menu1.findItem(R.id.indentInItem).setVisible(true);
                menu1.findItem(R.id.indentOutItem).setVisible(true);
            }
            else {
                menu1.findItem(R.id.indentInItem).setVisible(false);
                menu1.findItem(R.id.indentOutItem).setVisible(false);
            }
        }
        else {
            // With an extra list selected, the current page is assumed to be a
            // HomeFragmentExtraList.
            HomeFragmentExtraList fragment = (HomeFragmentExtraList) mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if ((fragment != null) && (fragment.getType() == HomeFragmentExtraList.ExtraListType.ALL_TASKS) && (fragment.getSort() == Category.SortBy.ORDER)) {
                menu1.findItem(R.id.indentInItem).setVisible(true);
                menu1.findItem(R.id.indentOutItem).setVisible(true);
            }
            else {
                menu1.findItem(R.id.indentInItem).setVisible(false);
                menu1.findItem(R.id.indentOutItem).setVisible(false);
            }
        }

        // Make menu items cover the full width of the screen
        View view = mToolbarBottom.getChildAt(0);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int visibleViews = 0;
            // Only visible ActionMenuItemView children are counted. Hidden indent items are left
            // out, so the visible ones share the width.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child.getVisibility() != View.GONE)
                    if (child instanceof ActionMenuItemView)
                        visibleViews++;
            }
            // Screen width is split evenly. For example, a 1080-pixel screen with 6 visible items
            // gives each 180 pixels.
            int computedWidth = getResources().getDisplayMetrics().widthPixels / visibleViews;
            ActionMenuView.LayoutParams layout = new ActionMenuView.LayoutParams(computedWidth, ActionMenuView.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                child.setLayoutParams(layout);
            }
        }

        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mFab.hide();
        mFooter.setVisibility(View.GONE);
    }

    /**
     * Shares text through the system send chooser. If startActivity throws, a text-too-long toast
     * is shown.
     */
    @Override
    public void onSend(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.text_too_long), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For a category, offers every Category.SortBy option and applies the choice to the category.
     * For the all-tasks extra list, offers order or due date and applies it to that fragment only.
     */
    @Override
    public void onSortByClicked() {
        final int extraListCount = getExtraListsCount();

        if (mSelectedCategory > extraListCount - 1) {
            Category.SortBy currentSortBy = mDataProvider.getCategory(mSelectedCategory - extraListCount).getSortBy();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sort_by);
            // Arrays.binarySearch works here because values() is in ordinal order, which is also
            // how enums compare. The sort_by_options entries must follow the same order, since the
            // choice index maps to values()[which].
            builder.setSingleChoiceItems(R.array.sort_by_options, Arrays.binarySearch(Category.SortBy.values(), currentSortBy), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Category.SortBy newSortBy = Category.SortBy.values()[which];
                    if (newSortBy != currentSortBy) {
                        dialog.dismiss();
                        // The current sort is read again when the dialog is clicked, and the
                        // change is applied only if it still differs.
                        Category.SortBy resetSortBy = mDataProvider.getCategory(mSelectedCategory - extraListCount).getSortBy();
                        // Only change if it differs from the current sort order
                        if (newSortBy != resetSortBy) {
                            mDataProvider.setCategory(mSelectedCategory - extraListCount, newSortBy);
                            HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            if (fragment != null) {
                                ((HomeFragmentDefault) fragment).onSortByChanged(newSortBy, resetSortBy);
                            }
                        }
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            HomeFragmentExtraList fragment = (HomeFragmentExtraList) mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if ((fragment != null) && (fragment.getType() == HomeFragmentExtraList.ExtraListType.ALL_TASKS)) {
                // The dialog index is 0 for ORDER and 1 for any other sort; the choice maps back
                // the same way.
                int index = fragment.getSort() == Category.SortBy.ORDER ? 0 : 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.sort_by);
                builder.setSingleChoiceItems(new String[]{getString(R.string.str_order), getString(R.string.str_duedate)}, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != index) {
                            dialog.dismiss();
                            HomeFragment current = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            if ((current != null) && (current.getIsExtraList())) {
                                Category.SortBy newSortBy = which == 0 ? Category.SortBy.ORDER : Category.SortBy.DUEDATE;
                                ((HomeFragmentExtraList) current).onSortByChanged(newSortBy);
                            }
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Returns true when a sync is running or was started, which tells the swipe indicator to keep
     * spinning.
     */
    @Override
    public boolean onRefreshSwipe() {
        return startSync();
    }

    /**
     * Deletes the marked notes of the current home page.
     */
    private void onRemoveMarked() {

        HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null) {
            fragment.removeMarked();
        }
    }

    /**
     * Clears the marked state of the notes on the current home page.
     */
    private void onUnCheckMarked() {

        HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment != null) {
            fragment.unCheckMarked();
        }
    }

    /**
     * Called when a note edit ends. A normal instance returns to the home page it left; a search
     * instance closes back to search.
     */
    @Override
    public void onFinish() {

        if (!mSearchMode) {
            mEditingCategory = -1;
            setupForHomeView(mCurrentPagerPosition);
        }
        else {
            // Opened from search, go back to it
            closeActivity();
        }
    }

    /**
     * Neighbouring note pages recompute their buttons from their own notes, since a mark can
     * change what they show.
     */
    @Override
    public void onItemMarked() {

        // Refresh buttons of the neighbouring pages
        NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() + 1);
        if (fragment != null)
            fragment.setButtons(null);
        fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() - 1);
        if (fragment != null)
            fragment.setButtons(null);
    }

    /**
     * Current and neighbouring note pages are all updated for the scrolled note.
     */
    @Override
    public void onItemScrolled(Note note) {

        // Refresh buttons of the current and neighbouring pages
        if (note != null) {
            NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() + 1);
            if (fragment != null)
                fragment.setButtons(note);
            fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem() - 1);
            if (fragment != null)
                fragment.setButtons(note);
            fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment != null)
                fragment.setButtons(note);
        }
    }

    /**
     * A non-zero pageChange moves the pager by that many pages after the notes changed. Zero
     * leaves batch mode if it is active. Either way the title goes back to the category name.
     */
    @Override
    public void onSaveAndNew(int pageChange) {

        if (pageChange != 0) {
            mNoteSectionsPagerAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + pageChange, false);
        }
        else {              // leave batch mode
            NoteFragment currFragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (currFragment != null) {
                if (currFragment.isBatchMode()) {
                    currFragment.toggleBatchMode();
                    invalidateOptionsMenu();
                }
            }
        }
        mToolbar.setTitle(mDataProvider.getCategory(mEditingCategory).getTitle());
    }

    /**
     * An index other than -1 shows "<index> - batch mode"; -1 restores the category title.
     */
    @Override
    public void onBatchModeChanged(int index) {

        if (index != -1)
            mToolbar.setTitle(index + " - " + getString(R.string.batch_mode));
        else
            mToolbar.setTitle(mDataProvider.getCategory(mEditingCategory).getTitle());
    }

    /**
     * Calls the framework back handling directly, skipping the note view and rating prompt logic
     * in onBackPressed.
     */
    private void closeActivity() {

        // Default back handling, bypassing our onBackPressed()
        super.onBackPressed();
    }

    /**
     * In note view, back saves (prefs_list_back_button "1") or cancels the edit. Otherwise it
     * closes an open drawer, or leaves the activity, possibly after the rating prompt.
     */
    @Override
    public void onBackPressed() {

        boolean finishActivity = false;

        if (mEditingCategory != -1) {
            // Let the note view handle leaving
            NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment != null) {
                String select = PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_back_button", "1");
                if (select.equals("1"))
                    fragment.onOk(false);
                else
                    fragment.onCancel();
            }
        } else if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            // Remind user to rate our app
            SharedPreferences prefs = getSharedPreferences(USER_TRACKING,
                    Context.MODE_PRIVATE);
            // The prompt is considered only while it has not been dismissed for good and the
            // device is online.
            if ((!prefs.getBoolean(USER_TRACKING_DIALOG, false)) && (GoogleConnectivityUtility.isDeviceOnline(this))) {
                int count = prefs.getInt(USER_TRACKING_COUNT, 0);
                String trackDate = prefs.getString(USER_TRACKING_DATE, "");
                Calendar today = Calendar.getInstance();
                int[] ymd;
                if (trackDate.isEmpty()) {
                    ymd = new int[]{today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR)};
                } else {
                    // The stored string is parsed back into day, month and year in that order.
                    ymd = DateTimeUtility.processDuedate(trackDate);
                }
                // Both dates are compared at midnight. With a start day D, the prompt can show
                // only from day D + 7, because today must be after D + 6.
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                Calendar origdate = Calendar.getInstance();
                origdate.set(ymd[2], ymd[1], ymd[0], 0, 0, 0);
                origdate.set(Calendar.MILLISECOND, 0);
                origdate.add(Calendar.DAY_OF_MONTH, USER_TRACKING_DATE_THRESHOLD);

                // Both count and date thresholds must be met
                if ((count >= USER_TRACKING_COUNT_THRESHOLD) && (today.after(origdate))) {
                    // Not cancelable, so the dialog must be answered; the activity then stays open
                    // until the next back press.
                    UserPromptDialog dlg = new UserPromptDialog(this);
                    dlg.setCancelable(false);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                } else {
                    finishActivity = true;
                }
            } else {
                finishActivity = true;
            }

            if (finishActivity) {
                // The provider is told about the back press before the activity finishes.
                mDataProvider.setBackPressed(true);
                super.onBackPressed();
            }
        }
    }

    /**
     * Both cases go on whether or not the permission was granted: a toast notes a refusal, and the
     * flow continues.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
            {
                if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, getString(R.string.request_permission_account), Toast.LENGTH_LONG).show();
                }

                // stateLoss true skips the permission check, so the account list opens even
                // without the permission and the request cannot loop.
                changeAccount(false, true);
                break;
            }
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
            {
                if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, getString(R.string.request_permission_storage), Toast.LENGTH_LONG).show();
                }
                // Storage results always continue to settings, which may then work with reduced
                // features.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;
            }
        }
    }

    /**
     * Toggles the drawer menu between the category list and the account list.
     *
     * @param refresh   only switch back from the account list
     * @param stateLoss skip the accounts permission request
     */
    private void changeAccount(boolean refresh, boolean stateLoss) {
        // A present nav_editCats item means the category menu is showing.
        Menu menu = mNavigationView.getMenu();

        // Account list showing: the category menu is restored and the current list is checked
        // again.
        if (menu.findItem(R.id.nav_editCats) == null) {
            ((ImageView)mNavigationView.getHeaderView(0).findViewById(R.id.nav_header_user_icon)).setImageResource(R.mipmap.collapse_dark);
            menu.getItem(mSelectedAccount).setChecked(false);
            menu.clear();
            mNavigationView.inflateMenu(R.menu.activity_home_drawer);
            populateNavigationMenu(menu);
            menu.getItem(mSelectedCategory).setChecked(true);
        } else {
            // Drawer-close refreshes only collapse the account list and never open it.
            if (refresh)
                return;
            // Before Android O, listing accounts needs GET_ACCOUNTS. When it is missing, the
            // request is made and onRequestPermissionsResult calls back here with stateLoss true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (!stateLoss) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                        return;
                    }
                }
            }
            ((ImageView)mNavigationView.getHeaderView(0).findViewById(R.id.nav_header_user_icon)).setImageResource(R.mipmap.up_dark);
            // The category check is cleared before the menu is replaced with the account menu.
            menu.getItem(mSelectedCategory).setChecked(false);
            menu.clear();
            mNavigationView.inflateMenu(R.menu.activity_home_drawer_account);
            populateNavigationMenuAccounts(menu);
        }
    }

    /**
     * Single-choice dialog of notebook titles. Picking a different notebook reloads it, selects
     * its first shown list and moves the pager there.
     */
    private void onChangeNotebook() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_notebook);
        builder.setSingleChoiceItems(mDataProvider.getNotebookTitlesArray(), mSelectedNotebook, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes beyond the notebook count are ignored; the dialog just closes.
                if (which >= mDataProvider.getNotebooksCount()) {
                    dialog.dismiss();
                }
                else
                    if (which != mSelectedNotebook) {
                    dialog.dismiss();
                    mSelectedNotebook = which;
                    refreshView(true);

                    // oldPos is set before the listener is attached, and then the pager jumps to
                    // the position computed by refreshView.
                    mHomePageChangeListener.setOldPosition(mViewPager.getCurrentItem()); // say current position no change
                    mViewPager.clearOnPageChangeListeners();
                    mHomeSectionsPagerAdapter.notifyDataSetChanged();
                    mViewPager.addOnPageChangeListener(mHomePageChangeListener);
                    mViewPager.setCurrentItem(mCurrentPagerPosition, false);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * FAB adds a note and the footer opens the notebook chooser.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // mFabClicked blocks repeated taps until setupForHomeView or the picker's dismiss
                // clears it.
                if (!mFabClicked) {
                    mFabClicked = true;

                    int extraListCount = getExtraListsCount();
                    // If a category is selected, the note is added there. For example, with 2
                    // extra lists, list 3 is category 1.
                    if (mSelectedCategory > extraListCount - 1) {

                        int quickAddCategory = mSelectedCategory - extraListCount;
                        onAddItem(quickAddCategory);
                    }
                    else {
                        // Only one category, add to it
                        if (mDataProvider.getCategoryTitlesCount() == 1)
                            onAddItem(0);
                        else {
                            boolean validCat = false;
                            // More than one, so get the default category id of the selected notebook.
                            long defaultCatIdTmp = mDataProvider.getNotebook(mSelectedNotebook).getDefaultCatId();
                            if (defaultCatIdTmp != 0) {
                                // Validate that categoryId is still valid
                                List<Category> categories = mDataProvider.getCategories();
                                for (int i = 0; i < categories.size(); i++) {
                                    if (categories.get(i).getId() == defaultCatIdTmp) {
                                        onAddItem(i);
                                        validCat = true;
                                        break;
                                    }
                                }
                                if (!validCat) {
                                    // Invalid defaultCatId, reset to none.
                                    defaultCatIdTmp = 0;
                                    mDataProvider.setNotebook(mSelectedNotebook, "", defaultCatIdTmp, 2);
                                }
                            }
                            if (defaultCatIdTmp == 0) {
                                // No valid default, show popup
                                AddToCategoryDialog dlg = new AddToCategoryDialog(this,
                                        mDataProvider.getCategoryTitlesArray(),
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                mFabClicked = false;
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int position = (int) v.getTag();
                                                if (position < mDataProvider.getCategoryTitlesCount()) {
                                                    onAddItem(position);
                                                }
                                            }
                                        });
                                dlg.show();
                            }
                        }
                    }
                }
                break;
            case R.id.home_footer:
                onChangeNotebook();
                break;
        }
    }

    /**
     * In home view, keeps the current fragment's pull-to-refresh in step with the sync state:
     * disabled in local mode, otherwise spinning only while a sync runs.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mEditingCategory == -1) {
            HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment != null) {
                if (mDataProvider.getLocalMode()) {
                    fragment.setRefreshEnabled(false);
                } else {
                    fragment.setRefreshEnabled(true);
                    if (mDataProvider.getSyncInProgress()) {
                        fragment.setRefreshing(true);
                    } else {
                        fragment.setRefreshing(false);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true if a sync is running or has been started. Local mode returns false without
     * changing anything, and a missing connection marks the provider offline.
     */
    private boolean startSync() {
        boolean syncInProgress = false;

        if (!mDataProvider.getLocalMode()) {
            if (mDataProvider.getSyncInProgress()) {
                syncInProgress = true;
            } else if ((GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES) == true) &&
                    (GoogleConnectivityUtility.isDeviceOnline(this) == true)) {
                mDataProvider.updateFromServer(false);
                syncInProgress = true;
            } else {
                mDataProvider.setOffline(true);
            }
        }
        return syncInProgress;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Batch add needs the paid feature. Toggling it shows the entered-line index in the
            // title, or restores the category title when leaving.
            case R.id.batchAdd: {
                SharedPreferences prefs = getSharedPreferences(PAID_FEATURES,
                        Context.MODE_PRIVATE);
                boolean paidFeature = prefs.getBoolean(PAID_FEATURES_1, false);

                if (!paidFeature) {
                    UpgradeProDialog dlg = new UpgradeProDialog(this);
                    dlg.show();
                }
                else {
                    // toggle batch mode
                    NoteFragment currFragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    if (currFragment != null) {
                        int index = currFragment.toggleBatchMode();
                        if (currFragment.isBatchMode()) {
                            mToolbar.setTitle(index + " - " + getString(R.string.batch_mode));
                        } else {
                            // Reset the text to refresh the view
                            EditText view = currFragment.getNotesTextViewTitle();
                            // Setting the same text again makes the title field redraw after batch
                            // mode ends.
                            view.setText(view.getText());
                            mToolbar.setTitle(mDataProvider.getCategory(mEditingCategory).getTitle());
                        }
                        invalidateOptionsMenu();
                    }
                }
                return true;
            }
            // Deletes the current note directly or after confirmation, depending on
            // prefs_chk_confirm_delete. The confirmation acts only while still in note view.
            case R.id.deleteItem: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean confirmOperation = prefs.getBoolean("prefs_chk_confirm_delete", true);
                if (!confirmOperation) {
                    NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    if (fragment != null) {
                        fragment.onDelete();
                    }
                }
                else {
                    new ConfirmDialog(this,
                            R.string.confirm_delete,
                            getString(R.string.confirm_delete_note),
                            R.string.strDelete,
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mEditingCategory != -1) {
                                        NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                                        if (fragment != null) {
                                            fragment.onDelete();
                                        }
                                    }
                                }
                            }).show();
                }
                return true;
            }
            // Lists categories with the edited one checked. Choosing another category moves the
            // note there.
            case R.id.moveItem: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.move_to_category);
                builder.setSingleChoiceItems(mDataProvider.getCategoryTitlesArray(), mEditingCategory, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mEditingCategory == -1) {
                            dialog.dismiss();
                        }
                        else
                            if (which != mEditingCategory) {
                            dialog.dismiss();
                            NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            if (fragment != null) {
                                fragment.onMove(which);
                            }
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
            // Removes every marked note of the current list, asking first when the confirm
            // preference is on.
            case R.id.removeMarked: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean confirmOperation = prefs.getBoolean("prefs_chk_confirm_delete", true);
                if (!confirmOperation)
                    onRemoveMarked();
                else {
                    new ConfirmDialog(this,
                            R.string.confirm_delete,
                            getString(R.string.confirm_remove_marked_notes),
                            R.string.strDelete,
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onRemoveMarked();
                                }
                            }).show();
                }
                return true;
            }
            // Saves the current note and starts another one; onSaveAndNew then moves the pager.
            case R.id.saveAndNew: {
                NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.onOk(true);
                }
                return true;
            }
            case R.id.saveItem: {
                NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (fragment != null) {
                    fragment.onOk(false);
                }
                return true;
            }
            // A list row is inflated and measured with its second line and reminder hidden, so
            // SearchActivity gets the single-line row height.
            case R.id.search: {
                Intent intent = new Intent(this, SearchActivity.class);
                // Pass the row height to SearchActivity so its items line up with ours
                View convertView = getLayoutInflater().inflate(R.layout.home_list_item, null);
                convertView.findViewById(R.id.home_list_item_text2).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_list_item_remind_text).setVisibility(View.GONE);
                convertView.measure(0, 0);
                int itemHeight = convertView.getMeasuredHeight();
                intent.putExtra(SEARCH_EXTRA_LISTVIEW_HEIGHT, itemHeight);
                startActivityForResult(intent, REQUEST_SEARCH);
                return true;
            }
            // Send picks the text layout: 0 for a category, 1 for the due-date list using that
            // fragment's sort, 2 for the completed list. The index passed is the category index,
            // which is negative for extra lists.
            case R.id.send: {
                SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                        Context.MODE_PRIVATE);

                int extraLists = 0;
                boolean extraListDueDate = prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1;
                boolean extraListCompleted = prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1;
                if (extraListDueDate)
                    extraLists++;
                if (extraListCompleted)
                    extraLists++;
                int sortType = 0;
                Category.SortBy sort = Category.SortBy.DUEDATE;
                if (mSelectedCategory < extraLists) {
                    if ((extraListDueDate) && (0 == mSelectedCategory)) {
                        sort = ((HomeFragmentExtraList) mHomeSectionsPagerAdapter.getFragment(mViewPager.getCurrentItem())).getSort();
                        sortType = 1;
                    }
                    else {
                        sortType = 2;
                    }
                }
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String msg = mDataProvider.getAllNotesText(prefs, mSelectedCategory - extraLists, sortType, sort);
                onSend(msg);
                return true;
            }
            // Toggles showing completed notes and rebuilds the home pages on the same page.
            case R.id.showMarked: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean prefValue = prefs.getBoolean("prefs_chk_show_complete", true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("prefs_chk_show_complete", !prefValue);
                editor.apply();
                mHomePageChangeListener.setOldPosition(mViewPager.getCurrentItem()); // say current position no change
                mViewPager.clearOnPageChangeListeners();
                mHomeSectionsPagerAdapter.notifyDataSetChanged();
                mViewPager.addOnPageChangeListener(mHomePageChangeListener);
                mViewPager.setCurrentItem(mViewPager.getCurrentItem(), false);
                invalidateOptionsMenu();
                return true;
            }
            case R.id.sort:
                onSortByClicked();
                return true;
            // Unmarks every marked note of the current list, asking first when the confirm
            // preference is on.
            case R.id.unCheckMarked: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean confirmOperation = prefs.getBoolean("prefs_chk_confirm_delete", true);
                if (!confirmOperation)
                    onUnCheckMarked();
                else {
                    new ConfirmDialog(this,
                            R.string.confirm,
                            getString(R.string.confirm_unCheck_all_notes),
                            R.string.yes,
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onUnCheckMarked();
                                }
                            }).show();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * List items switch the pager to the chosen list, and account items switch account. The
     * remaining ids open screens or switch to the local account. Every branch closes the drawer.
     */
    @SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions"})
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        int groupId = item.getGroupId();
        int order = item.getOrder();

        // An account-group item with order 9999 is not treated as an account. It falls through to
        // the id checks below.
        if ((groupId == R.id.nav_categories_list) || ((groupId == R.id.nav_accounts_list) && (order != 9999))) {
            // Handle category / accounts selections
            if (groupId == R.id.nav_categories_list) {
                int catCount = mDataProvider.getCategoryTitlesCount() + getExtraListsCount();
                // List item ids are id_nav_list_item plus the list index, so subtracting gives
                // mSelectedCategory. Only ids inside the current list count are used.
                if (id >= R.id.id_nav_list_item && id < catCount + R.id.id_nav_list_item) {
                    // Only act if a different list was selected
                    if (id - R.id.id_nav_list_item != mSelectedCategory) {
                        Menu menu = mNavigationView.getMenu();
                        menu.getItem(mSelectedCategory).setChecked(false);
                        mSelectedCategory = id - R.id.id_nav_list_item;
                        menu.getItem(mSelectedCategory).setChecked(true);
                        // Jumps to the middle block. The page listener then updates the title and
                        // the selection.
                        mViewPager.setCurrentItem(catCount * 4 + mSelectedCategory, false);
                    }
                }
            } else {
                Account[] accounts = mDataProvider.getAllAccounts();
                int accountCount = accounts.length;
                if (id >= R.id.id_nav_accounts_item && id < accountCount + R.id.id_nav_accounts_item) {
                    SharedPreferences prefs = getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE);
                    String accountName = prefs.getString(HomeActivity.DB_SELECTED_ACCOUNT, "localDb.db");
                    accountName = accountName.substring(0, accountName.length() - 3);
                    // Switches only if the picked account differs from the stored one with ".db"
                    // removed.
                    if (!accounts[id - R.id.id_nav_accounts_item].name.equals(accountName)) {
                        onChangeAccount(accounts[id - R.id.id_nav_accounts_item].name, false);
                    }
                }
            }
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            if (id == R.id.nav_pro) {
                onPaidFeatures1Clicked();
            }
            else if (id == R.id.nav_help) {
                Intent intent = new Intent(this, HelpSettingsActivity.class);
                startActivityForResult(intent, REQUEST_HELP);
            } else if (id == R.id.nav_settings) {
                // Writing external storage needs permission on these versions. Without it,
                // onRequestPermissionsResult starts settings instead.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    // SettingsActivity will be started from onRequestPermissionsResult()
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
                else {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivityForResult(intent, REQUEST_SETTINGS);
                }
            } else if (id == R.id.nav_addAccount) {
                // Before Android O, the system add-account screen filtered to Google accounts is
                // used. Later versions use the provider's account chooser, whose result selects
                // the account.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                    intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                    startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT);
                }
                else {
                    startActivityForResult(mDataProvider.getChooseAccountIntent(), REQUEST_CHOOSE_ACCOUNT);
                }
            } else if (id == R.id.nav_editCats) {
                Intent intent = new Intent(this, EditCategoriesActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_CATEGORIES);
            } else if (id == R.id.nav_editNbs) {
                Intent intent = new Intent(this, EditNotebooksActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_NOTEBOOKS);
            } else if (id == R.id.nav_localAccount) {
                SharedPreferences prefs = getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE);
                String tmp = prefs.getString(HomeActivity.DB_SELECTED_ACCOUNT, "localDb.db");
                // Takes the name without ".db", that is "localDb", because onChangeAccount appends
                // the suffix itself.
                String accountName = "localDb.db".substring(0, 7);
                if (!"localDb.db".equals(tmp)) {
                    onChangeAccount(accountName, false);
                }
            }

            mDrawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    /**
     * Stores the new database name, updates the drawer header, then cancels any sync, switches the
     * provider's account and database, reloads, and rebuilds the home view on the first list.
     * Google accounts also start a server sync when allowed.
     */
    private void onChangeAccount(String accountName, boolean addingAccount) {
        SharedPreferences prefs = getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HomeActivity.DB_SELECTED_ACCOUNT, accountName + ".db");
        editor.apply();

        View headerLayout = mNavigationView.getHeaderView(0);
        TextView textView = (TextView)headerLayout.findViewById(R.id.nav_header_text1);
        TextView textView2 = (TextView)headerLayout.findViewById(R.id.nav_header_text2);
        // "localDb" plus ".db" selects the local database with no account.
        if ("localDb.db".equals(accountName + ".db")) {
            textView.setText(getString(R.string.local_account));
            textView2.setText("");
            textView2.setVisibility(View.GONE);

            mDataProvider.cancelSync();
            mDataProvider.switchAccount(null);
            mDataProvider.switchDB("localDb.db");
            mDataProvider.updateFromDB();
            mDataProvider.setSyncInProgress(false);

            mSelectedNotebook = 0;
            // A fresh adapter is needed because the pages belong to the previous database.
            mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager(), CIRCULAR_MULTIPLIER);
            // addingAccount true also rebuilds the category menu. This happens when coming from
            // the account chooser, where the drawer may show categories.
            refreshView(addingAccount);
            setupForHomeView(mCurrentPagerPosition);
        }
        else {
            textView.setText(getString(R.string.google_account));
            textView2.setVisibility(View.VISIBLE);
            textView2.setText(accountName);

            mDataProvider.cancelSync();
            mDataProvider.switchAccount(accountName);
            mDataProvider.switchDB(accountName + ".db");
            mDataProvider.updateFromDB();

            mSelectedNotebook = 0;
            mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager(), CIRCULAR_MULTIPLIER);
            refreshView(addingAccount);
            setupForHomeView(mCurrentPagerPosition);
            // The flag is cleared after the view rebuild and before deciding whether to sync.
            mDataProvider.setSyncInProgress(false);
            String enable = PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_sync", "1");

            // Sync with google calendars
            if ((GoogleConnectivityUtility.checkGooglePlayServicesAvailable(this, REQUEST_GOOGLE_PLAY_SERVICES)) &&
                    (GoogleConnectivityUtility.isDeviceOnline(this)) &&
                    (enable.equals("1"))) {
                mDataProvider.updateFromServer(false);
            } else {
                mDataProvider.setOffline(true);
            }
        }
    }

    /**
     * Gives DataProvider a Context through the reporter interface.
     */
    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Page change listener for the note view, notifies the note that was scrolled away from
     */
    private class MyNotePageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Position of the page last seen as current. The setup methods set it before each
         * programmatic jump.
         */
        private int oldPos;

        void setOldPosition(int pos) {
            oldPos = pos;
        }

        /**
         * When the page really changes, the note left behind is told so. If it reports changed
         * notes, the pages are rebuilt and a forward move is corrected. For example, moving from 3
         * to 4 with newAddedItem 0 goes back to 3, and with newAddedItem 2 goes to 6.
         */
        @Override
        public void onPageSelected(int newPos) {

            if (oldPos != newPos) {
                NoteFragment fragment = mNoteSectionsPagerAdapter.getFragment(oldPos);
                int[] newAddedItem = {0};
                if ((fragment != null) && (fragment.onNoteViewScrolledAway(newAddedItem))) {
                    // The notes have changed, refresh the pages
                    mNoteSectionsPagerAdapter.notifyDataSetChanged();
                    // Only correct the position if user moved forward
                    if (newPos > oldPos) {
                        if (newAddedItem[0] == 0)
                            newPos--;
                        else
                            newPos = newPos + newAddedItem[0];
                        // oldPos is updated before the corrective jump, so the nested
                        // onPageSelected sees no change.
                        oldPos = newPos;
                        mViewPager.setCurrentItem(newPos, false);
                    }
                }
                oldPos = newPos;
            }
        }
    }

    /**
     * Page change listener for the home view, keeps the selected list, title and drawer selection in sync
     */
    private class MyHomePageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Page last handled. It is reset by setOldPosition before programmatic jumps.
         */
        private int oldPos;

        void setOldPosition(int pos) {
            oldPos = pos;
        }

        /**
         * On a real page change: notifies the page left, clears the old drawer check, works out
         * the new list and title from the page, then checks the new list. Pages near either end
         * are recentered.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onPageSelected(int newPos) {
            if (oldPos != newPos) {
                HomeFragment fragment = mHomeSectionsPagerAdapter.getFragment(oldPos);
                if (fragment != null)
                    fragment.onHomeViewScrolledAway();

                Menu menu = mNavigationView.getMenu();
                boolean unsorted = menu.findItem(R.id.nav_editCats) != null;
                if (unsorted)
                    menu.getItem(mSelectedCategory).setChecked(false);
                // Get our extra lists
                SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                        Context.MODE_PRIVATE);

                int extraListCount = 0;
                boolean extraListDueDate = prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1;
                boolean extraListCompleted = prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1;
                if (extraListDueDate)
                    extraListCount++;
                if (extraListCompleted)
                    extraListCount++;
                int catCount = mDataProvider.getCategoryTitlesCount() + extraListCount;

                // With a single list, list 0 is the only page possible, and its title comes from
                // category 0.
                if (catCount == 1) {
                    mSelectedCategory = 0;
                    oldPos = 0;
                    mToolbar.setTitle(mDataProvider.getCategory(mSelectedCategory).getTitle());
                }
                else if ((newPos >= catCount) && (newPos <= catCount * 8 - 1)) {
                    mSelectedCategory = newPos % catCount;
                    oldPos = newPos;
                    if (mSelectedCategory > extraListCount - 1) {
                        mToolbar.setTitle(mDataProvider.getCategory(mSelectedCategory - extraListCount).getTitle());
                    }
                    else {
                        if ((extraListDueDate) && (0 == mSelectedCategory))
                            mToolbar.setTitle(getString(R.string.tasks_duedate_list));
                        else
                            mToolbar.setTitle(getString(R.string.tasks_completed_list));
                    }
                }
                else {
                    // Near either end of the pager, jump back to the middle
                    mViewPager.setCurrentItem(newPos % catCount + catCount * 4, false);
                }
                // The drawer is re-checked only when the category menu is showing. Account items
                // are never touched.
                if (unsorted)
                    menu.getItem(mSelectedCategory).setChecked(true);
            }
        }
    }

    /**
     * Drawer toggle that refreshes the task counts in the menu
     */
    private class MyActionBarDrawerToggle extends ActionBarDrawerToggle {

        /**
         * Passes the toolbar through so the toggle manages its navigation icon.
         */
        MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        /**
         * Recounts marked and total notes and updates the count labels of the existing drawer
         * items in place, without rebuilding the menu. Any exception while doing so is caught and
         * ignored, and super.onDrawerOpened still runs.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            // Refresh the task counts shown in the drawer
            SharedPreferences prefs = getSharedPreferences(HomeActivity.EXTRA_LISTS,
                    Context.MODE_PRIVATE);

            boolean extraListDueDate = prefs.getInt(HomeActivity.EXTRA_LISTS_DUEDATE, 1) == 1;
            boolean extraListCompleted = prefs.getInt(HomeActivity.EXTRA_LISTS_COMPLETED, 1) == 1;
            try {

                // Starts at the number of extra lists, because category items follow them in the
                // menu.
                int catCount = 0;
                if (extraListDueDate)
                    catCount++;
                if (extraListCompleted)
                    catCount++;
                int count;
                int remaining;
                View view;
                Menu menu = mNavigationView.getMenu();
                int counter = 0;
                int counter2 = 0;

                for (Category cat : mDataProvider.getCategories()) {
                    count = 0;
                    List<Note> notes = cat.getNotes();
                    for (Note note : notes) {
                        if (note.getMarked())
                            count++;
                    }
                    remaining = notes.size();
                    counter += count;
                    counter2 += remaining;
                    // Menu item catCount belongs to the current category. For example, with both
                    // extra lists the first category is item 2.
                    view = menu.getItem(catCount).getActionView().findViewWithTag("count");
                    if (view != null) {
                        if (!(view instanceof NavigationMenuItemLinearLayout)) {
                            if (remaining == 0)
                                ((TextView) view).setText("");
                            else
                                ((TextView) view).setText(String.format("%d/%d", count, remaining));
                        }
                    }
                    catCount++;
                }
                if (extraListDueDate) {
                    view = menu.getItem(0).getActionView().findViewWithTag("count");
                    if (view != null) {
                        if (!(view instanceof NavigationMenuItemLinearLayout)) {
                            if (counter2 == 0)
                                ((TextView) view).setText("");
                            else
                                ((TextView) view).setText(String.format("%d/%d", counter, counter2));
                        }
                    }
                }
                // The completed list is item 1 when the due-date list is shown, otherwise item 0.
                int completedIndex = extraListDueDate ? 1 : 0;
                if (extraListCompleted) {
                    view = menu.getItem(completedIndex).getActionView().findViewWithTag("count");
                    if (view != null) {
                        if (!(view instanceof NavigationMenuItemLinearLayout)) {
                            if (counter == 0)
                                ((TextView) view).setText("");
                            else
                                ((TextView) view).setText(String.format("%d", counter));
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Counts are refreshed before the base class handles the opened drawer.
            super.onDrawerOpened(drawerView);
        }

        /** Called when a drawer has settled in a completely closed state. */
        @Override
        public void onDrawerClosed(View view) {
            // refresh true only swaps an open account list back to categories, so the drawer
            // always reopens on the lists.
            changeAccount(true, false);
            super.onDrawerClosed(view);
        }
    }
}
