/*
 * Checks the rules of order and grouping that the editor, the list and the bottom bar share. These
 * cover where new notes go, sorting, subtasks that follow their parent, done notes sinking, swipes
 * in the editor pager, batch moves and how the done state spreads between a parent and its
 * subtasks. The seed gives list 0, Home, with Pears, Apples and Figs, and list 1, Work, with
 * Report. mSeed lets tests change that seed before the activity starts.
 */
package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.bottomBar;
import static com.rensabex.whendo.TestSupport.click;
import static com.rensabex.whendo.TestSupport.dbTitles;
import static com.rensabex.whendo.TestSupport.drag;
import static com.rensabex.whendo.TestSupport.editor;
import static com.rensabex.whendo.TestSupport.findNote;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.latestAlert;
import static com.rensabex.whendo.TestSupport.longPress;
import static com.rensabex.whendo.TestSupport.pickInList;
import static com.rensabex.whendo.TestSupport.row;
import static com.rensabex.whendo.TestSupport.shownTitles;
import static com.rensabex.whendo.TestSupport.startHome;
import static com.rensabex.whendo.TestSupport.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules that the note jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    private DataProvider mSeed;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        mSeed = TestSupport.seedLists(new String[]{"Home", "Pears", "Apples", "Figs"}, new String[]{"Work", "Report"});
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Makes a subtask of the note at index parent in list 0. The index goes in as an array, and
     * setNote then titles the note at whatever index is left in at[0] after insertSubNewNote
     * returns.
     */
    private void addSubtask(int parent, String title) {
        int[] at = {parent};
        mSeed.insertSubNewNote(0, at);
        mSeed.setNote(0, at[0], title, "", false);
    }

    @Test
    public void newNotesGoBelowTheLastTopNoteWhenNewAtTopIsOff() throws Exception {
        // New notes go below the others when prefs_chk_new_task is off. Quick add is turned on so
        // that the bottom toolbar holds the QuickAddView used below.
        prefs().edit().putBoolean("prefs_chk_new_task", false).putBoolean("prefs_chk_quick_add", true).commit();
        // Dried is a subtask of Figs at index 2, so the last top note's group ends with Dried.
        // Plums and Kiwis must land after it, and Kiwis must have no parent.
        addSubtask(2, "Dried");
        HomeActivity activity = startHome();
        activity.findViewById(R.id.fab).performClick();
        idle();
        editor(activity).getNotesTextViewTitle().setText("Plums");
        act(activity, R.id.saveItem);
        Toolbar quickBar = activity.findViewById(R.id.toolbar_bottom);
        QuickAddView quick = (QuickAddView) quickBar.getMenu().findItem(R.id.quickAddView).getActionView();
        quick.getEditTextView().setText("Kiwis");
        quick.findViewById(R.id.go_btn).performClick();

        assertEquals(asList("Pears", "Apples", "Figs", "Dried", "Plums", "Kiwis"), shownTitles(activity));
        assertEquals(asList("Pears", "Apples", "Figs", "Dried", "Plums", "Kiwis"), dbTitles(0));
        assertNull(findNote("Kiwis").getParent());
    }

    @Test
    public void aNoteAddedOrRenamedInASortedListTakesItsSortedPlace() throws Exception {
        // ALPHABETIC sort on list 0 orders the shown rows by title whatever the stored order. A
        // renamed note must move to its new place, and a fresh startHome must show the same order.
        mSeed.setCategory(0, Category.SortBy.ALPHABETIC);
        HomeActivity activity = startHome();
        assertEquals(asList("Apples", "Figs", "Pears"), shownTitles(activity));
        activity.findViewById(R.id.fab).performClick();
        idle();
        editor(activity).getNotesTextViewTitle().setText("Bananas");
        act(activity, R.id.saveItem);
        tapRow(activity, "Pears");
        editor(activity).getNotesTextViewTitle().setText("Cherries");
        act(activity, R.id.saveItem);

        assertEquals(asList("Apples", "Bananas", "Cherries", "Figs"), shownTitles(activity));
        assertEquals(asList("Apples", "Bananas", "Cherries", "Figs"), shownTitles(startHome()));
    }

    @Test
    public void subtasksGoWithTheirParentWhenItIsDraggedMovedOrDeleted() throws Exception {
        addSubtask(0, "Ripe");
        HomeActivity activity = startHome();
        longPress(activity, "Pears");
        // Dropping Pears just above the bottom edge of Figs puts it after Figs. Its subtask Ripe
        // follows it, both in the list and in storage.
        drag(activity, "Pears", row(activity, "Figs").getBottom() - 2);
        assertEquals(asList("Apples", "Figs", "Pears", "Ripe"), shownTitles(activity));
        assertEquals(asList("Apples", "Figs", "Pears", "Ripe"), dbTitles(0));

        tapRow(activity, "Pears");
        bottomBar(activity, R.id.moveItem);
        // Moving the parent to list 1 carries Ripe along and keeps Ripe's parent link to Pears.
        pickInList(latestAlert(), 1);
        assertEquals(asList("Apples", "Figs"), shownTitles(activity));
        assertEquals(asList("Pears", "Ripe", "Report"), dbTitles(1));
        assertEquals("Pears", findNote("Ripe").getParent().getTitleMultiLine());

        activity = startHome();
        // Drawer item 3 is the second user list, Work, because items 0 and 1 are the due and
        // completed lists. Deleting Pears there deletes Ripe too.
        TestSupport.drawer(activity, 3);
        longPress(activity, "Pears");
        bottomBar(activity, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Report"), shownTitles(activity));
        assertEquals(asList("Report"), dbTitles(1));
    }

    @Test
    public void doneNotesWithCompletedAtTheBottom() throws Exception {
        prefs().edit().putBoolean("prefs_chk_completed_bottom", true).commit();
        HomeActivity activity = startHome();
        // With prefs_chk_completed_bottom on, ticking Pears done moves it below the open notes.
        row(activity, "Pears").findViewById(R.id.home_list_item_marked).performClick();
        assertEquals(asList("Apples", "Figs", "Pears"), shownTitles(activity));
        assertTrue(findNote("Pears").getMarked());

        // A done note refuses both indent and a due date. Each attempt only shows a toast, and the
        // stored note gets no parent and no due date.
        longPress(activity, "Pears");
        bottomBar(activity, R.id.indentInItem);
        assertEquals(activity.getString(R.string.note_completed), ShadowToast.getTextOfLatestToast());
        bottomBar(activity, R.id.setDateItem);
        assertEquals(activity.getString(R.string.note_marked), ShadowToast.getTextOfLatestToast());
        assertNull(findNote("Pears").getParent());
        assertNull(findNote("Pears").getDueDate());
    }

    @Test
    public void swipingAwayDropsAnEmptyNoteAndKeepsEditsOnlyWhenSwipeSaves() throws Exception {
        HomeActivity activity = startHome();
        MyViewPager pager = activity.findViewById(R.id.pager);
        activity.findViewById(R.id.fab).performClick();
        idle();
        // Paging away from the new empty note shows Pears and stores nothing for the empty note.
        pager.setCurrentItem(1);
        idle();
        assertEquals("Pears", editor(activity).getNotesTextViewTitle().getText().toString());
        assertEquals(asList("Pears", "Apples", "Figs"), dbTitles(0));

        // With prefs_list_scroll_view set to "2" a swipe does not save, so the Lost edit is gone
        // on paging back and storage still holds Pears.
        prefs().edit().putString("prefs_list_scroll_view", "2").commit();
        editor(activity).getNotesTextViewTitle().setText("Lost");
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(0);
        idle();
        assertEquals("Pears", editor(activity).getNotesTextViewTitle().getText().toString());
        assertEquals(asList("Pears", "Apples", "Figs"), dbTitles(0));
    }

    @Test
    public void batchModeMovesEveryLineToTheOtherList() throws Exception {
        activityPaid();
        HomeActivity activity = startHome();
        activity.findViewById(R.id.fab).performClick();
        idle();
        act(activity, R.id.batchAdd);
        editor(activity).getNotesTextViewTitle().setText("Eggs\nHam\nJam");
        // A move in batch mode sends every line to list 1 as its own note at the top and leaves
        // list 0 unchanged.
        act(activity, R.id.moveItem);
        pickInList(latestAlert(), 1);
        assertEquals(asList("Pears", "Apples", "Figs"), shownTitles(activity));
        assertEquals(asList("Pears", "Apples", "Figs"), dbTitles(0));
        assertEquals(asList("Eggs", "Ham", "Jam", "Report"), dbTitles(1));
    }

    /**
     * Sets the paid flag in the application's preferences before the activity starts.
     */
    private static void activityPaid() {
        RuntimeEnvironment.getApplication().getSharedPreferences(HomeActivity.PAID_FEATURES, android.content.Context.MODE_PRIVATE)
                .edit().putBoolean(HomeActivity.PAID_FEATURES_1, true).commit();
    }

    @Test
    public void aDoneParentClosesItsSubtasksAndAnOpenSubtaskReopensIt() throws Exception {
        addSubtask(0, "Ripe");
        HomeActivity activity = startHome();
        // Marking the parent done marks its subtask Ripe done too.
        row(activity, "Pears").findViewById(R.id.home_list_item_marked).performClick();
        idle();
        assertTrue(findNote("Pears").getMarked());
        assertTrue(findNote("Ripe").getMarked());

        longPress(activity, "Ripe");
        // The insert action of the action mode adds a note right after the long-pressed Ripe.
        // Saving that open note makes Pears open again, while Ripe stays done.
        TestSupport.page(activity).mActionMode.getMenu().performIdentifierAction(R.id.insert, 0);
        idle();
        editor(activity).getNotesTextViewTitle().setText("Green");
        act(activity, R.id.saveItem);
        assertEquals(asList("Pears", "Ripe", "Green", "Apples", "Figs"), shownTitles(activity));
        assertEquals(false, findNote("Pears").getMarked());
        assertEquals(false, findNote("Green").getMarked());
        assertTrue(findNote("Ripe").getMarked());
    }
}
