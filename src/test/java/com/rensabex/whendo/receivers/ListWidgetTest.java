/*
 * Robolectric tests for the list home-screen widget. Each test creates a widget id with the
 * shadowed AppWidgetManager, runs MyAppWidgetConfigureActivity through the TestSupport helpers,
 * then inspects the drawn RemoteViews and its rows. factory() obtains ListViewWidgetService's
 * RemoteViewsFactory for an id. rows() binds that factory to the drawn ListView through an adapter
 * and lays the list out so that the row views exist. Taps go through TestSupport.startFromTap,
 * which returns the HomeActivity the tap opens, while note state is read back with the DB lookups
 * at the end of the file.
 */
package com.rensabex.whendo.receivers;

import static com.rensabex.whendo.TestSupport.configureWidget;
import static com.rensabex.whendo.TestSupport.pickOption;
import static com.rensabex.whendo.TestSupport.saveWidget;
import static com.rensabex.whendo.TestSupport.startFromTap;
import static com.rensabex.whendo.TestSupport.toolbarTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.services.ListViewWidgetService;
import com.rensabex.whendo.ui.HomeActivity;
import com.rensabex.whendo.ui.MyAppWidgetConfigureActivity;
import com.rensabex.whendo.ui.MyViewPager;
import com.rensabex.whendo.ui.NoteSectionsPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list widget, placed and configured on screen, drawn with the rows of
 * ListViewWidgetService, and its taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetTest {
    /**
     * The application context, used for preferences, system services and the DB lookups.
     */
    private Context ctx;
    /**
     * Shadowed to create widgets and to read back the views drawn for them.
     */
    private AppWidgetManager manager;

    /** "My list" holds "Buy milk"; a second list "Work" holds "Call Bob" and "Write report". */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(ctx);
        TestSupport.startHomeWithWorkList();
        // Both notes go into the list at index 1. Each add goes on top, so "Call Bob" ends up
        // first in that list.
        TestSupport.addNote(1, "Write report", "draft");
        TestSupport.addNote(1, "Call Bob", "");
    }

    @Test
    public void configuredOnScreenTheWidgetDrawsTheChosenListAndItsRows() {
        // Creates a widget id with its layout but no settings yet, as if the home screen had just
        // placed it.
        int id = shadowOf(manager).createWidget(MyAppWidget.class, R.layout.my_app_widget);
        MyAppWidgetConfigureActivity screen = configure(id);
        pickOption(screen, R.id.appwidget_configure_option3, 3);        // Work
        pickOption(screen, R.id.appwidget_configure_option4, 3);        // Alphabetic
        pickOption(screen, R.id.appwidget_configure_option5, 0);        // Light
        pickOption(screen, R.id.appwidget_configure_option10, 1);       // Large
        screen.findViewById(R.id.appwidget_configure_option12).performClick();   // show notes
        // Saving writes the per-widget preferences checked below and draws the widget.
        saveWidget(screen, id);

        // Each widget has its own preferences file, named WIDGET_PREFS plus its id, so removing
        // one widget can clear its file without touching the others.
        SharedPreferences prefs = ctx.getSharedPreferences(MyAppWidgetConfigureActivity.WIDGET_PREFS + id, 0);
        // The same account name that the DB lookups at the end of the file read.
        assertEquals("localDb", prefs.getString("Account", ""));
        assertEquals(DataProvider.getInstance().getNotebook(0).getId(), prefs.getLong("Notebook", 0));
        // The list is stored by category id, not by its position in the drawer.
        assertEquals(workList().getId(), prefs.getLong("List", 0));
        assertEquals("ALPHABETIC", prefs.getString("Sort", ""));
        assertEquals("Light", prefs.getString("Theme", ""));
        assertEquals("Large", prefs.getString("Font", ""));
        assertTrue(prefs.getBoolean("ShowNotes", false));

        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Work", text(widget, R.id.widgetHeaderText));
        assertEquals("Sort by: Alphabetic", text(widget, R.id.sortText));
        // Only Work's two notes appear, and the alphabetic sort puts "Call Bob" before "Write
        // report".
        ListView rows = rows(id, factory(id));
        assertEquals(2, rows.getChildCount());
        assertEquals("Call Bob", text(rows.getChildAt(0), R.id.widget_item_title));
        assertEquals("Write report", text(rows.getChildAt(1), R.id.widget_item_title));
        assertEquals("draft", text(rows.getChildAt(1), R.id.widget_item_notes));
        // With notes shown, the row that has a note text also shows that text and its check box.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.widget_item_check).getVisibility());
    }

    @Test
    public void headerPlusAndRowTapsOpenTheListANewNoteAndTheNote() {
        // The other options keep their defaults.
        int id = placeOn(R.id.appwidget_configure_option3, 3);   // Work
        View widget = shadowOf(manager).getViewFor(id);

        HomeActivity home = startFromTap(widget.findViewById(R.id.widgetHeader));
        assertEquals("Work", toolbarTitle(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fab).getVisibility());

        // The plus button opens the editor on a new, empty note that is stored in Work at once,
        // which is why the list now holds three notes.
        home = startFromTap(widget.findViewById(R.id.widgetHeaderButton));
        assertEquals("Work", toolbarTitle(home));
        assertEquals("", editorTitle(home));
        assertEquals(3, dbList("Work").getNotesOrdered().size());

        ListView rows = rows(id, factory(id));
        // With the third note added, "Write report" is now the third row.
        assertEquals("Write report", text(rows.getChildAt(2), R.id.widget_item_title));
        home = startFromTap(rows.getChildAt(2).findViewById(R.id.widget_item_text));
        assertEquals("Write report", editorTitle(home));
    }

    /** With the app loaded the live model marks the note; with the app closed the DB is marked. */
    @Test
    public void checkboxTapMarksTheNoteAndCancelsItsReminderNotification() throws Exception {
        int id = placeOn(R.id.appwidget_configure_option3, 3);   // Work
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        // Each call posts a notification tagged with the note id and stores its id as the note's
        // timestamp, so a check tap can cancel that exact notification.
        notify(dbNote("Call Bob"), 21);
        notify(dbNote("Write report"), 24);

        ListView rows = rows(id, factory(id));
        assertEquals("Call Bob", text(rows.getChildAt(0), R.id.widget_item_title));
        rows.getChildAt(0).findViewById(R.id.widget_item_check).performClick();
        // Runs the work that the click posted to the main thread before the DB is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dbNote("Call Bob").getMarked());
        assertEquals(0, dbNote("Call Bob").getTimestamp());
        assertFalse(dbNote("Write report").getMarked());
        // Only the unmarked note's notification is left.
        assertEquals(1, shadowOf(notifications).size());

        TestSupport.restartProcess();    // the app is closed: the static path marks the DB
        // Rebuilt with a new factory after the restart, so the rows come from the stored data.
        rows = rows(id, factory(id));
        assertEquals("Write report", text(rows.getChildAt(1), R.id.widget_item_title));
        rows.getChildAt(1).findViewById(R.id.widget_item_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dbNote("Write report").getMarked());
        assertEquals(0, dbNote("Write report").getTimestamp());
        assertEquals(0, shadowOf(notifications).size());
        // The mark from before the restart is still stored.
        assertTrue(dbNote("Call Bob").getMarked());
    }

    @Test
    public void dueDateAndCompletedListsShowTheirNotesAndHeaders() {
        DataProvider provider = DataProvider.getInstance();
        // The position is looked up from the note id, because the live list order is not assumed
        // here.
        provider.setNoteMarked(1, provider.getCategory(1).getNoteIndex(dbNote("Call Bob").getId()), null, false);
        int due = placeOn(R.id.appwidget_configure_option9, -1);     // due-date list, completed hidden
        int done = placeOn(R.id.appwidget_configure_option3, 1);     // completed list

        View dueWidget = shadowOf(manager).getViewFor(due);
        assertEquals(ctx.getString(R.string.tasks_duedate_list), text(dueWidget, R.id.widgetHeaderText));
        assertEquals("Sort by: Due date", text(dueWidget, R.id.sortText));
        ListView rows = rows(due, factory(due));
        // Only the two unmarked notes appear, one from each list, because the marked note is
        // hidden.
        assertEquals(2, rows.getChildCount());
        assertEquals("Buy milk", text(rows.getChildAt(0), R.id.widget_item_title));
        assertEquals("Write report", text(rows.getChildAt(1), R.id.widget_item_title));

        View doneWidget = shadowOf(manager).getViewFor(done);
        assertEquals(ctx.getString(R.string.tasks_completed_list), text(doneWidget, R.id.widgetHeaderText));
        // The completed list has no sort line.
        assertEquals(View.GONE, doneWidget.findViewById(R.id.sortText).getVisibility());
        rows = rows(done, factory(done));
        assertEquals(1, rows.getChildCount());
        assertEquals("Call Bob", text(rows.getChildAt(0), R.id.widget_item_title));
        assertEquals(ctx.getString(R.string.tasks_completed_list),
                toolbarTitle(startFromTap(doneWidget.findViewById(R.id.widgetHeader))));
    }

    @Test
    public void editsInTheAppRefreshTheHeaderAndTheRows() {
        int id = placeOn(R.id.appwidget_configure_option3, 3);   // Work
        RemoteViewsService.RemoteViewsFactory factory = factory(id);

        DataProvider provider = DataProvider.getInstance();
        provider.setCategory(1, "Office", Color.TRANSPARENT);
        provider.setNote(1, provider.getCategory(1).getNoteIndex(dbNote("Call Bob").getId()), "Call Ann", "", false);

        // The header picks up the new list name without any redraw by the test.
        assertEquals("Office", text(shadowOf(manager).getViewFor(id), R.id.widgetHeaderText));
        factory.onDataSetChanged();    // what the home screen does when the app reports a change
        assertEquals("Call Ann", text(rows(id, factory).getChildAt(0), R.id.widget_item_title));
    }

    @Test
    public void cancelledConfigurationReturnsCanceledAndRemovingAWidgetClearsOnlyItsSettings() {
        int first = placeOn(R.id.appwidget_configure_option3, 3);
        // In this option, item 1 picks the completed list, 2 the first category and 3 Work, as the
        // asserts here and above show.
        int second = placeOn(R.id.appwidget_configure_option3, 2);
        int cancelled = shadowOf(manager).createWidget(MyAppWidget.class, R.layout.my_app_widget);
        MyAppWidgetConfigureActivity screen = configure(cancelled);
        // Leaving through the up button cancels the configuration and saves nothing.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(prefs(cancelled).getAll().isEmpty());
        // Started without a widget id, the screen finishes at once with a cancelled result.
        screen = Robolectric.buildActivity(MyAppWidgetConfigureActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // The system sends one APPWIDGET_DELETED per removed widget.
        new MyAppWidget().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        assertTrue(prefs(first).getAll().isEmpty());
        // The second widget's settings remain after the first widget is deleted.
        assertEquals(DataProvider.getInstance().getCategory(0).getId(), prefs(second).getLong("List", 0));
    }

    // ------------------------------------------------------------------------------------------

    private void notify(Note note, int timestamp) {
        // The tag is the note id as text, and the id is the timestamp, matching what the check tap
        // cancels.
        ctx.getSystemService(NotificationManager.class).notify(String.valueOf(note.getId()), timestamp,
                new Notification.Builder(ctx, "test").setSmallIcon(R.mipmap.notification).build());
        // Stores the same timestamp on the note in the DB, so the tests can see it reset to 0
        // after marking.
        DataProvider.timestampNote(ctx, note.getId(), "localDb", timestamp);
    }

    private static MyAppWidgetConfigureActivity configure(int id) {
        return configureWidget(MyAppWidgetConfigureActivity.class, id);
    }

    /** Places a list widget configured on screen with one option changed. */
    private int placeOn(int row, int item) {
        int id = shadowOf(manager).createWidget(MyAppWidget.class, R.layout.my_app_widget);
        MyAppWidgetConfigureActivity screen = configure(id);
        pickOption(screen, row, item);
        saveWidget(screen, id);
        return id;
    }

    private SharedPreferences prefs(int id) {
        return ctx.getSharedPreferences(MyAppWidgetConfigureActivity.WIDGET_PREFS + id, 0);
    }

    /** The factory the home screen gets for the widget's list (MyAppWidget's service intent). */
    private RemoteViewsService.RemoteViewsFactory factory(int id) {
        // Builds and creates the service, then asks it for the factory of this widget id, the way
        // the home screen does through the widget's service intent.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ListViewWidgetService.class)
                .create().get().onGetViewFactory(new Intent(ctx, ListViewWidgetService.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onCreate and then onDataSetChanged is the home-screen order, and the rows are only
        // filled once the data has been loaded.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The drawn widget's list filled from the factory as the home screen fills it. */
    private ListView rows(int id, final RemoteViewsService.RemoteViewsFactory factory) {
        // Replaces the collection adapter of the drawn list with one that reads each row from the
        // factory.
        ListView list = shadowOf(manager).getViewFor(id).findViewById(R.id.notesList);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return factory.getCount(); }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return factory.getItemId(position); }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks the row as an item of the widget's collection before it is applied, as the
                // home screen does.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // A ListView only creates child views during layout. The 1000 by 3000 size leaves room for
        // every row, so getChildAt reaches each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static String editorTitle(HomeActivity home) {
        // The editor shown is the fragment of the pager's current page, and the note title is read
        // from that fragment's view.
        MyViewPager pager = home.findViewById(R.id.pager);
        NoteSectionsPagerAdapter pages = (NoteSectionsPagerAdapter) pager.getAdapter();
        return text(pages.getFragment(pager.getCurrentItem()).getView(), R.id.noteTextTitle);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Category workList() {
        // Read from the live model, where index 1 is the second list.
        return DataProvider.getInstance().getCategory(1);
    }

    /**
     * Reads the stored lists on each call and returns null when no list has that title.
     */
    private Category dbList(String title) {
        for (Category category : DataProvider.getNotebooks(ctx, "localDb").get(0).getCategories()) {
            if (category.getTitle().equals(title)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Rereads the DB on each call, so it sees marks and timestamps written since. It returns the
     * first note with that title, or null if none matches.
     */
    private Note dbNote(String title) {
        for (Category category : DataProvider.getNotebooks(ctx, "localDb").get(0).getCategories()) {
            for (Note note : category.getNotesOrdered()) {
                if (note.getTitleMultiLine().equals(title)) {
                    return note;
                }
            }
        }
        return null;
    }
}
