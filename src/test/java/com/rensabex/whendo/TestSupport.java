package com.rensabex.whendo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;
import com.rensabex.whendo.services.NotificationService;
import com.rensabex.whendo.ui.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Test helper: the app keeps process-wide singletons that outlive one Robolectric test. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the data provider and its cached database helpers, as a process restart would. */
    public static void restartProcess() throws Exception {
        staticField(DataProvider.class, "sInstance").set(null, null);
        for (String name : new String[]{"sDbHelpers", "sGTaskHelpers"})
            ((Map<?, ?>) staticField(DataProvider.class, name).get(null)).clear();
        // JobIntentService keeps the JobScheduler of the first context it enqueued work with
        ((Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
    }

    /** The colour of the seeded list "Garden" (none of the editor's presets). */
    public static final int GARDEN_GREEN = 0xFF2E7D32;

    /**
     * Fills a fresh local database, then restarts: notebook "Home" with the lists "Errands" (note
     * "Buy milk"), "Garden" (green, note "Cut grass") and "Chores", notebook "Work" with the list
     * "Tasks" (notes "Write the report" and "Call the milkman"), and notebook "Archive" with the list "Old".
     */
    public static void seedNotebooks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataProvider dp = DataProvider.getInstance(app, app.getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE));
        dp.setNotebook(0, "Home", 0L, 1);
        dp.setCategory(0, "Errands", Color.TRANSPARENT);
        dp.addNewCategory("Garden");
        dp.setCategory(1, "Garden", GARDEN_GREEN);
        dp.addNewCategory("Chores");
        dp.addNewNotebook("Work", "Tasks");
        dp.addNewNotebook("Archive", "Old");
        // Each note is added at the top of its list.
        String[][][] notes = {{{"Buy milk"}, {"Cut grass"}}, {{"Call the milkman", "Write the report"}}};
        for (int nb = 0; nb < notes.length; nb++) {
            dp.changeNoteBook(nb);
            for (int cat = 0; cat < notes[nb].length; cat++) {
                for (String title : notes[nb][cat])
                    addNote(cat, title, "");
            }
        }
        restartProcess();
    }

    /** Builds and starts, as the system would, the activity that {@code from} started last. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Finishes {@code child} (if it has not finished itself) and hands its result to {@code parent}. */
    public static void returnTo(Activity parent, Activity child) {
        if (!child.isFinishing())
            child.finish();
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(child);
        org.robolectric.Shadows.shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Adds a note at the top of the first list of the loaded account, due at {@code due} with a
     * due time, the repeat and the reminder given, and returns its id.
     */
    public static long addDueNote(String title, Calendar due, Note.RepeatType repeat, Note.ReminderType reminder) {
        DataProvider dp = DataProvider.getInstance();
        dp.addNewNote(0, "");
        dp.setNote(0, 0, title, title + " notes", false);
        dp.setNoteReminder(0, 0, true, (Calendar) due.clone(), repeat, Note.RepeatTypeCustom.DONT_REPEAT,
                new ArrayList<Object>(), reminder, Note.ReminderTypeCustom.DONT_REMIND, 1, false);
        return dp.getNote(0, 0).getId();
    }

    /** The note titled {@code title}, read fresh from the local database, or null. */
    public static Note findNote(String title) {
        for (NoteBook notebook : DataProvider.getNotebooks(RuntimeEnvironment.getApplication(), "localDb"))
            for (Category category : notebook.getCategories())
                for (Note note : category.getNotesOrdered())
                    if (note.getTitleMultiLine().equals(title))
                        return note;
        return null;
    }

    /** The armed AlarmManager alarm whose intent carries ExtraType {@code type}, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(int type) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : org.robolectric.Shadows.shadowOf(am).getScheduledAlarms())
            if (org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getIntExtra("ExtraType", 0) == type)
                return alarm;
        return null;
    }

    /** The status-bar job (NotificationService) that the app has enqueued with the JobScheduler, or null. */
    public static JobInfo statusBarJob() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        for (JobInfo pending : scheduler.getAllPendingJobs())
            if (pending.getService().getClassName().equals(NotificationService.class.getName()))
                job = pending;
        return job;
    }

    /**
     * Runs the status-bar job that the app has enqueued with the JobScheduler, and gives the
     * status-bar notification's view.
     */
    public static View statusBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobInfo job = statusBarJob();
        assertNotNull("no status-bar job enqueued", job);
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(job.getId());
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Method work = NotificationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(app, NotificationService.class));
        Notification notification = org.robolectric.Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("prefs_chk_status_bar", "prefs_chk_status_bar".hashCode());
        assertNotNull(notification);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * Idles the main looper until no sync of the loaded provider runs and the reports it posted
     * (onSyncCompleted, onErrorOccurred) have run, at most 20 s.
     */
    public static void waitForSync() throws Exception {
        DataProvider provider = DataProvider.getInstance();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Thread.sleep(20);
            idle();
            if (!provider.isThreadRunning() && !provider.getSyncInProgress()) {
                // the reports are posted before the thread ends; one of them may start another sync
                idle();
                if (!provider.isThreadRunning() && !provider.getSyncInProgress())
                    return;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the sync did not finish in 20 s");
        }
    }

    /**
     * Fills a fresh local database and returns its provider (not yet restarted): each array is a
     * list, its title first (the first array renames the first list), then its notes top down.
     */
    public static DataProvider seedLists(String[]... lists) {
        Application app = RuntimeEnvironment.getApplication();
        DataProvider dp = DataProvider.getInstance(app, app.getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE));
        for (int cat = 0; cat < lists.length; cat++) {
            if (cat == 0)
                dp.setCategory(0, lists[0][0], Color.TRANSPARENT);
            else
                dp.addNewCategory(lists[cat][0]);
            for (int i = lists[cat].length - 1; i > 0; i--)
                addNote(cat, lists[cat][i], "");
        }
        return dp;
    }

    /** Restarts the process and starts HomeActivity as the launcher does. */
    public static HomeActivity startHome() throws Exception {
        restartProcess();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home page (list) shown by the pager. */
    public static com.rensabex.whendo.ui.HomeFragment page(HomeActivity activity) {
        com.rensabex.whendo.ui.MyViewPager pager = activity.findViewById(R.id.pager);
        return ((com.rensabex.whendo.ui.HomeSectionsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    /** The editor page shown by the pager. */
    public static com.rensabex.whendo.ui.NoteFragment editor(HomeActivity activity) {
        com.rensabex.whendo.ui.MyViewPager pager = activity.findViewById(R.id.pager);
        return ((com.rensabex.whendo.ui.NoteSectionsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    public static ListView list(HomeActivity activity) {
        return page(activity).getView().findViewById(R.id.notesList);
    }

    /** The laid-out row (DragSortItemView) whose title text is {@code title}, or null. */
    public static View row(HomeActivity activity, String title) {
        idle();
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = list.getChildAt(i).findViewById(R.id.home_list_item_text);
            if (text != null && text.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        return null;
    }

    /** The titles of the note rows on screen, top down. */
    public static List<String> shownTitles(HomeActivity activity) {
        idle();
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = list.getChildAt(i).findViewById(R.id.home_list_item_text);
            if (text != null)
                titles.add(text.getText().toString());
        }
        return titles;
    }

    /** The titles of a list's notes in user order, read fresh from the local database. */
    public static List<String> dbTitles(int list) {
        List<String> titles = new ArrayList<>();
        Category category = DataProvider.getNotebooks(RuntimeEnvironment.getApplication(), "localDb").get(0).getCategory(list);
        for (Note note : category.getNotesOrdered())
            titles.add(note.getTitleMultiLine());
        return titles;
    }

    /** Taps the row titled {@code title} in the list shown. */
    public static void tapRow(HomeActivity activity, String title) {
        View row = row(activity, title);
        ListView list = list(activity);
        tapItem(list, list.getPositionForView(row));
    }

    /** Taps the laid-out row at {@code position} of a list. */
    public static void tapItem(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses the laid-out row at {@code position} of a list. */
    public static void longPressItem(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses the row titled {@code title}, which starts the selection mode. */
    public static void longPress(HomeActivity activity, String title) {
        row(activity, title).performLongClick();
        idle();
    }

    /** Taps an item of the bottom bar (the selection mode's bar); fails if the bar lacks it. */
    public static void bottomBar(HomeActivity activity, int id) {
        Toolbar bar = activity.findViewById(R.id.toolbar_bottom);
        if (!bar.getMenu().performIdentifierAction(id, 0))
            throw new AssertionError("no bottom item " + activity.getResources().getResourceEntryName(id));
        idle();
    }

    /** Drags the row titled {@code title} by its handle to {@code y} (list coordinates) and drops it. */
    public static void drag(HomeActivity activity, String title, int y) {
        ListView list = list(activity);
        View handle = row(activity, title).findViewById(R.id.id_list_item_drag);
        android.graphics.Rect at = new android.graphics.Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, at);
        int[][] moves = {{android.view.MotionEvent.ACTION_DOWN, at.centerY()}, {android.view.MotionEvent.ACTION_MOVE, y},
                {android.view.MotionEvent.ACTION_UP, y}};
        for (int[] move : moves) {
            long now = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, move[0], at.centerX(), move[1], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            idle();
        }
    }

    /** Taps the drawer entry at {@code index} (the extra lists first, then the lists). */
    public static void drawer(HomeActivity activity, int index) {
        drawerMenu(activity).performIdentifierAction(R.id.id_nav_list_item + index, 0);
        idle();
    }

    public static Menu drawerMenu(HomeActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps an item of the activity's toolbar menu. */
    public static void act(AppCompatActivity activity, int itemId) {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (!toolbar.getMenu().performIdentifierAction(itemId, 0))
            throw new AssertionError("no toolbar item " + activity.getResources().getResourceEntryName(itemId));
        idle();
    }

    /** Taps an item of the action mode's bar. */
    public static void actionItem(AppCompatActivity activity, int itemId) {
        idle();
        View item = activity.getWindow().getDecorView().findViewById(itemId);
        if (item == null || !item.performClick())
            throw new AssertionError("no action item " + activity.getResources().getResourceEntryName(itemId));
        idle();
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps a row of the dialog's list. */
    public static void pickInList(AlertDialog dialog, int position) {
        idle();
        tapItem(dialog.getListView(), position);
    }

    /** Sets the reminder dialog's due date in its date picker, then confirms both dialogs. */
    public static void setDueDate(AlertDialog reminder, int year, int month, int day) {
        reminder.findViewById(R.id.due_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(reminder, DialogInterface.BUTTON_POSITIVE);
    }

    public static String toolbarTitle(AppCompatActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The titles of the lists in Home's drawer, the due-date and completed lists included. */
    public static List<String> drawerLists(HomeActivity home) {
        Menu drawer = drawerMenu(home);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            if (item.getGroupId() == R.id.nav_categories_list)
                titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /** The quick-add call: a new note on top of list {@code list} of the loaded account. */
    public static void addNote(int list, String title, String notes) {
        DataProvider.getInstance().addNewNote(list, "");
        DataProvider.getInstance().setNote(list, 0, title, notes, false);
    }

    /** The titles of a notebook's lists. */
    public static List<String> listTitles(NoteBook notebook) {
        List<String> titles = new ArrayList<>();
        for (Category category : notebook.getCategories())
            titles.add(category.getTitle());
        return titles;
    }

    /**
     * Restarts, fills the database as {@link #seedNotebooks} does, turns Home's footer button (it
     * switches notebooks) on and starts Home.
     */
    public static ActivityController<HomeActivity> startHomeOnNotebooks() throws Exception {
        restartProcess();
        seedNotebooks();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_chk_nb_btn", true).commit();
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Home goes to the background and the process ends; then the app starts again. */
    public static ActivityController<HomeActivity> restartHome(ActivityController<HomeActivity> home) throws Exception {
        home.pause().stop().destroy();
        restartProcess();
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Restarts and starts Home on a fresh local database: "Buy milk" in its first list, and an empty second list "Work". */
    public static void startHomeWithWorkList() throws Exception {
        restartProcess();
        Robolectric.buildActivity(HomeActivity.class).setup();
        DataProvider provider = DataProvider.getInstance();
        provider.addNewCategory("");
        provider.setCategory(1, "Work", Color.TRANSPARENT);
        addNote(0, "Buy milk", "");
    }

    /** Starts a widget's configuration screen as the home screen does when the widget is placed. */
    public static <T extends Activity> T configureWidget(Class<T> type, int id) {
        return Robolectric.buildActivity(type, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** Clicks an option row and the item in the dialog it opens (no item: just the click). */
    public static void pickOption(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        if (item >= 0) {
            ListView list = latestAlert().getListView();
            list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        }
        idle();
    }

    /** Saves a widget's configuration: the screen hands the widget id back and finishes. */
    public static void saveWidget(Activity screen, int id) {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(screen);
        shadow.clickMenuItem(R.id.saveItem);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
    }

    /** Taps a widget view and starts HomeActivity with the intent that the tap sent. */
    public static HomeActivity startFromTap(View view) {
        view.performClick();
        idle();
        Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
