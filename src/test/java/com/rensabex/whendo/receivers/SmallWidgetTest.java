/*
 * Robolectric tests that create small widgets through the shadow AppWidgetManager, configure each
 * on MyAppWidgetConfigureActivitySmall by picking option positions, and then read back three
 * things: the widget's own SharedPreferences, the label on its view and the HomeActivity that a
 * tap on its icon starts. place runs the create, pick and save sequence and returns the widget id
 * that every other helper keys on. The tests check that two widgets keep separate list and tap
 * settings, that renaming a list through the provider relabels the widget, and that a delete
 * broadcast clears only the deleted widget's settings.
 */
package com.rensabex.whendo.receivers;

import static com.rensabex.whendo.TestSupport.configureWidget;
import static com.rensabex.whendo.TestSupport.pickOption;
import static com.rensabex.whendo.TestSupport.saveWidget;
import static com.rensabex.whendo.TestSupport.toolbarTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.ui.HomeActivity;
import com.rensabex.whendo.ui.HomeSectionsPagerAdapter;
import com.rensabex.whendo.ui.MyAppWidgetConfigureActivitySmall;
import com.rensabex.whendo.ui.NoteSectionsPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The small widget, configured on screen: its label and its tap. */
@RunWith(RobolectricTestRunner.class)
public class SmallWidgetTest {
    private Context ctx;
    private AppWidgetManager manager;

    /** "My list" holds "Buy milk"; a second list "Work" holds "Call Bob". */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(ctx);
        TestSupport.startHomeWithWorkList();
        // List index 1 is the Work list made by startHomeWithWorkList, so Work starts with exactly
        // one note.
        TestSupport.addNote(1, "Call Bob", "");
    }

    @Test
    public void eachWidgetShowsItsListAndItsTapOpensTheListOrStartsANoteInIt() {
        int open = place(3, 0);          // Work, open the list
        int add = place(2, 1);           // My list, add a new task
        // The stored values are the provider's ids for notebook 0 and category 1, not the
        // positions picked in place.
        SharedPreferences prefs = prefs(open);
        assertEquals("localDb", prefs.getString("Account", ""));
        assertEquals(DataProvider.getInstance().getNotebook(0).getId(), prefs.getLong("Notebook", 0));
        assertEquals(DataProvider.getInstance().getCategory(1).getId(), prefs.getLong("List", 0));
        assertEquals("OpenList", prefs.getString("ClickAction", ""));
        assertEquals("NewNote", prefs(add).getString("ClickAction", ""));

        assertEquals("Work", label(open));
        HomeActivity home = startFromTap(open);
        assertEquals("Work", toolbarTitle(home));
        assertTrue(pages(home) instanceof HomeSectionsPagerAdapter);
        // Opening the list adds nothing: Work still holds only the note from setUp.
        assertEquals(1, DataProvider.getInstance().getCategory(1).getCount());

        String myList = ctx.getString(R.string.db_category_myCategory);
        // A widget whose tap starts a new note shows its list name prefixed with "+ ".
        assertEquals("+ " + myList, label(add));
        home = startFromTap(add);
        assertEquals(myList, toolbarTitle(home));
        assertTrue(pages(home) instanceof NoteSectionsPagerAdapter);
        // My list held one note before the tap, so a count of 2 shows that the tap created a note
        // in it.
        assertEquals(2, DataProvider.getNotebooks(ctx, "localDb").get(0).getCategories().get(0).getCount());
    }

    @Test
    public void renamingTheListInTheAppRelabelsTheWidgetAndRemovingItClearsItsSettings() {
        int id = place(3, 0);
        // A second widget is placed so that the delete below can be shown to leave its settings
        // alone.
        int other = place(2, 0);
        // The rename goes only through the provider, so the new label proves that the app pushes
        // list changes to placed widgets.
        DataProvider.getInstance().setCategory(1, "Office", Color.TRANSPARENT);
        assertEquals("Office", label(id));

        // The system sends one APPWIDGET_DELETED per removed widget.
        new MyAppWidgetSmall().onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Every key in this widget's preference file is gone, not just the click action.
        assertTrue(prefs(id).getAll().isEmpty());
        assertEquals("OpenList", prefs(other).getString("ClickAction", ""));
    }

    // ------------------------------------------------------------------------------------------

    /** Places a small widget, picks the list and the tap action on screen and saves. */
    private int place(int list, int clickAction) {
        // Each call gets a new id, which lets several widgets exist in one test.
        int id = shadowOf(manager).createWidget(MyAppWidgetSmall.class, R.layout.my_app_widget_small);
        MyAppWidgetConfigureActivitySmall screen = configureWidget(MyAppWidgetConfigureActivitySmall.class, id);
        // option3 picks the list and option4 picks the tap action, each by its position in the
        // options.
        pickOption(screen, R.id.appwidget_small_option3, list);
        pickOption(screen, R.id.appwidget_small_option4, clickAction);
        saveWidget(screen, id);
        return id;
    }

    private SharedPreferences prefs(int id) {
        // Each widget has its own file, named by the WIDGET_PREFS prefix followed by the widget
        // id, and mode 0 is MODE_PRIVATE.
        return ctx.getSharedPreferences(MyAppWidgetConfigureActivitySmall.WIDGET_PREFS + id, 0);
    }

    private String label(int id) {
        // Reads the view that the shadow manager keeps for the widget, so the text reflects any
        // update sent after saving.
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_label)).getText().toString();
    }

    /** Taps the widget's icon and starts HomeActivity with the intent that the tap sent. */
    private HomeActivity startFromTap(int id) {
        return TestSupport.startFromTap(shadowOf(manager).getViewFor(id).findViewById(R.id.widget_icon));
    }

    private static PagerAdapter pages(HomeActivity home) {
        return ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
    }
}
