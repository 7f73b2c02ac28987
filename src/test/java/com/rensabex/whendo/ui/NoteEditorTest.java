/*
 * Drives the note editor through the home activity as a user would. The fab or a tapped row opens
 * the editor, and the toolbar actions saveItem, saveAndNew, batchAdd, deleteItem and moveItem act
 * on the open note. Each test then compares the titles shown in the list with those stored for
 * list 0 or 1. Every test starts from restartProcess and the same seed, so the expected orders
 * below are read against that seed.
 */
package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.dbTitles;
import static com.rensabex.whendo.TestSupport.editor;
import static com.rensabex.whendo.TestSupport.findNote;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.latestAlert;
import static com.rensabex.whendo.TestSupport.row;
import static com.rensabex.whendo.TestSupport.shownTitles;
import static com.rensabex.whendo.TestSupport.startHome;
import static com.rensabex.whendo.TestSupport.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notes added, edited, moved and deleted in the editor, started from the home list. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        // Each array is one list: its first string is the list's name and the rest are its notes
        // in order. List 0 is therefore Home holding First and Second, and list 1 is Work holding
        // Report.
        TestSupport.seedLists(new String[]{"Home", "First", "Second"}, new String[]{"Work", "Report"});
    }

    /**
     * Fills the open editor's title, and its notes field only when notes is non-null, so passing
     * null leaves that field as it was.
     */
    private static void type(HomeActivity activity, String title, String notes) {
        editor(activity).getNotesTextViewTitle().setText(title);
        if (notes != null)
            editor(activity).getNotesTextViewNotes().setText(notes);
    }

    /**
     * Clicks the floating add button and then idles, so that what the click opens is in place
     * before the next step reads the editor or a dialog.
     */
    private static void fab(HomeActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        idle();
    }

    /**
     * Reads the top toolbar title, which these tests use to see which list the editor will add to.
     */
    private static String title(HomeActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void fabAddsANoteAndAnEmptyNoteIsDropped() throws Exception {
        // A note added from the fab lands first, above the seeded First and Second, so new notes
        // go to the top under the default settings.
        HomeActivity activity = startHome();
        fab(activity);
        type(activity, "Third", "at the top");
        act(activity, R.id.saveItem);
        assertEquals(asList("Third", "First", "Second"), shownTitles(activity));

        // A second fab followed by save with an empty title stores nothing: both the shown and the
        // stored list stay three long.
        fab(activity);
        act(activity, R.id.saveItem);
        assertEquals(asList("Third", "First", "Second"), shownTitles(activity));
        assertEquals(asList("Third", "First", "Second"), dbTitles(0));
        assertEquals("at the top", findNote("Third").getNotesMultiLine());
    }

    @Test
    public void fabOnTheDueListAsksForAListAndThenUsesTheDefault() throws Exception {
        HomeActivity activity = startHome();
        // Drawer item 0 is the due-date list, which belongs to no single list, so the fab has to
        // ask where the new note goes.
        TestSupport.drawer(activity, 0);
        fab(activity);
        AlertDialog ask = latestAlert();
        assertTrue(ask instanceof AddToCategoryDialog);
        // Ticking set_default before choosing makes the choice stick: the next fab skips the
        // question, and the notebook stores Work's id as its default.
        ask.findViewById(R.id.set_default).performClick();
        ListView lists = ask.findViewById(R.id.addToCategory_list);
        // Row 1 of the dialog's list is Work, the second seeded list, and the editor then shows
        // Work as its title.
        lists.getAdapter().getView(1, null, lists).performClick();
        idle();
        assertEquals("Work", title(activity));
        type(activity, "Plan", null);
        act(activity, R.id.saveItem);

        fab(activity);
        // The same dialog object still being the latest shows that no new dialog opened, so the
        // stored default was used.
        assertSame(ask, latestAlert());
        assertEquals("Work", title(activity));
        type(activity, "Budget", null);
        act(activity, R.id.saveItem);
        // Both notes went to the top of Work, newest first, above the seeded Report.
        assertEquals(asList("Budget", "Plan", "Report"), dbTitles(1));
        long workId = DataProvider.getInstance().getCategory(1).getId();
        assertEquals(workId, DataProvider.getNotebooks(RuntimeEnvironment.getApplication(), "localDb").get(0).getDefaultCatId());
    }

    @Test
    public void fabOnTheDueListWithOneListAddsThere() throws Exception {
        // With list 1 removed only Home is left, so the fab on the due list has nothing to ask and
        // adds to Home directly.
        DataProvider.getInstance().removeCategory(1);
        HomeActivity activity = startHome();
        TestSupport.drawer(activity, 0);
        fab(activity);
        assertEquals("Home", title(activity));
        type(activity, "Third", null);
        act(activity, R.id.saveItem);
        assertTrue(shownTitles(activity).contains("Third"));
        assertEquals(asList("Third", "First", "Second"), dbTitles(0));
    }

    @Test
    public void tappedNoteIsEditedAndSavedByMenuAndByBack() throws Exception {
        HomeActivity activity = startHome();
        // Second is saved through the menu and First by Back; under the default back-button
        // setting both edits must reach the list and the database.
        tapRow(activity, "Second");
        assertEquals("Second", editor(activity).getNotesTextViewTitle().getText().toString());
        type(activity, "Second!", "more");
        act(activity, R.id.saveItem);
        tapRow(activity, "First");
        type(activity, "First!", null);
        activity.onBackPressed();
        idle();

        assertEquals(asList("First!", "Second!"), shownTitles(activity));
        assertEquals(asList("First!", "Second!"), dbTitles(0));
        assertEquals("more", findNote("Second!").getNotesMultiLine());
    }

    @Test
    public void backWithTheCancelSettingAndTheXButtonDropTheEdits() throws Exception {
        // Setting prefs_list_back_button to "2" makes Back discard edits. The toolbar's navigation
        // button must discard too, so neither title change reaches the list or the database.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_list_back_button", "2").commit();
        HomeActivity activity = startHome();
        tapRow(activity, "First");
        type(activity, "Lost", null);
        activity.onBackPressed();
        idle();
        tapRow(activity, "Second");
        type(activity, "Lost too", null);
        navigationButton(activity).performClick();
        idle();

        assertEquals(asList("First", "Second"), shownTitles(activity));
        assertEquals(asList("First", "Second"), dbTitles(0));
    }

    /**
     * Takes the first ImageButton child of the toolbar as the navigation button, and fails with an
     * AssertionError if there is none.
     */
    private static View navigationButton(HomeActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        throw new AssertionError("no navigation button");
    }

    @Test
    public void swipingInTheEditorSavesAndShowsTheNextNote() throws Exception {
        HomeActivity activity = startHome();
        tapRow(activity, "First");
        type(activity, "First!", null);
        MyViewPager pager = activity.findViewById(R.id.pager);
        // Paging to item 1 shows the next note, Second, and must already have stored First's edit
        // before any save action.
        pager.setCurrentItem(1);
        idle();
        assertEquals("Second", editor(activity).getNotesTextViewTitle().getText().toString());
        assertEquals(asList("First!", "Second"), dbTitles(0));
        act(activity, R.id.saveItem);
        assertEquals(asList("First!", "Second"), shownTitles(activity));
    }

    @Test
    public void saveAndNewOpensABlankNoteAfterTheSavedOne() throws Exception {
        HomeActivity activity = startHome();
        fab(activity);
        type(activity, "Third", null);
        // saveAndNew stores Third and opens an empty editor. Fourth then goes in right after Third
        // rather than at the very top, giving Third, Fourth, First, Second.
        act(activity, R.id.saveAndNew);
        assertEquals("", editor(activity).getNotesTextViewTitle().getText().toString());
        type(activity, "Fourth", null);
        act(activity, R.id.saveItem);
        assertEquals(asList("Third", "Fourth", "First", "Second"), shownTitles(activity));
        assertEquals(asList("Third", "Fourth", "First", "Second"), dbTitles(0));
    }

    @Test
    public void batchAddShowsTheUpgradeDialogUnpaidAndAddsEachLinePaid() throws Exception {
        HomeActivity activity = startHome();
        fab(activity);
        // Without the paid flag, batchAdd only shows UpgradeProDialog and leaves batch mode off.
        act(activity, R.id.batchAdd);
        assertTrue(latestAlert() instanceof UpgradeProDialog);
        assertFalse(editor(activity).isBatchMode());

        // Setting PAID_FEATURES_1 in the PAID_FEATURES preferences unlocks batch add for the
        // second try on the same editor.
        activity.getSharedPreferences(HomeActivity.PAID_FEATURES, Context.MODE_PRIVATE).edit()
                .putBoolean(HomeActivity.PAID_FEATURES_1, true).commit();
        act(activity, R.id.batchAdd);
        // The text is split by line and blank lines are skipped: four lines with one empty give
        // the count 3 in the title, and three notes in typed order at the top.
        type(activity, "Eggs\n\nHam\nJam", null);
        assertEquals("3 - " + activity.getString(R.string.batch_mode), title(activity));
        act(activity, R.id.saveItem);
        assertEquals(asList("Eggs", "Ham", "Jam", "First", "Second"), shownTitles(activity));
        assertEquals(asList("Eggs", "Ham", "Jam", "First", "Second"), dbTitles(0));
    }

    @Test
    public void deleteInTheEditorConfirmsUntilDontAskAgain() throws Exception {
        HomeActivity activity = startHome();
        tapRow(activity, "First");
        act(activity, R.id.deleteItem);
        AlertDialog confirm = latestAlert();
        assertTrue(confirm instanceof ConfirmDialog);
        // Ticking dont_ask and confirming deletes First. The second delete then removes Second at
        // once, and the same dialog stays the latest, so no new dialog was shown.
        confirm.findViewById(R.id.dont_ask).performClick();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(asList("Second"), shownTitles(activity));

        tapRow(activity, "Second");
        act(activity, R.id.deleteItem);
        assertSame(confirm, latestAlert());
        assertEquals(asList(), shownTitles(activity));
        assertEquals(asList(), dbTitles(0));
    }

    @Test
    public void moveInTheEditorPutsTheNoteOnTopOfTheOtherList() throws Exception {
        HomeActivity activity = startHome();
        tapRow(activity, "Second");
        type(activity, "Second!", null);
        act(activity, R.id.moveItem);
        ListView choices = latestAlert().getListView();
        // Item 1 of the move choices is Work. The note leaves list 0 and goes to the top of list 1
        // with its unsaved title edit applied.
        choices.performItemClick(null, 1, 1);
        idle();
        assertEquals(asList("First"), shownTitles(activity));
        assertEquals(asList("First"), dbTitles(0));
        assertEquals(asList("Second!", "Report"), dbTitles(1));
    }

    @Test
    public void doneAndUrgentInTheEditorAreStored() throws Exception {
        HomeActivity activity = startHome();
        tapRow(activity, "First");
        // Urgent and then done are each set with a click and a save. The row takes the urgent
        // color or strike-through text, and the stored note keeps the flag.
        editor(activity).getView().findViewById(R.id.note_item_urgent).performClick();
        act(activity, R.id.saveItem);
        TextView text = row(activity, "First").findViewById(R.id.home_list_item_text);
        assertEquals(activity.getColor(R.color.urgent), text.getCurrentTextColor());
        assertTrue(findNote("First").getUrgent());

        tapRow(activity, "First");
        editor(activity).getView().findViewById(R.id.note_item_marked).performClick();
        act(activity, R.id.saveItem);
        text = row(activity, "First").findViewById(R.id.home_list_item_text);
        assertTrue((text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(findNote("First").getMarked());
    }
}
