/*
 * Tests the two lists that gather notes across every list of a notebook: the due list, grouped by
 * due date or by list, and the completed list. setUp restarts the process and seeds Home (Pears,
 * Apples) and Work (Report, Memo), with Apples due today and Report tomorrow, so by date the
 * screen reads Apples under Today, Report under Tomorrow, then Pears and Memo under No date. Each
 * test opens Home, picks drawer entry 0 or 1, and checks rows, section dividers, stored notes and
 * preferences. The section helpers read only on-screen children, which the tall screen qualifier
 * keeps covering every row.
 */
package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.bottomBar;
import static com.rensabex.whendo.TestSupport.click;
import static com.rensabex.whendo.TestSupport.drag;
import static com.rensabex.whendo.TestSupport.drawer;
import static com.rensabex.whendo.TestSupport.editor;
import static com.rensabex.whendo.TestSupport.findNote;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.latestAlert;
import static com.rensabex.whendo.TestSupport.longPress;
import static com.rensabex.whendo.TestSupport.pickInList;
import static com.rensabex.whendo.TestSupport.row;
import static com.rensabex.whendo.TestSupport.setDueDate;
import static com.rensabex.whendo.TestSupport.shownTitles;
import static com.rensabex.whendo.TestSupport.startHome;
import static com.rensabex.whendo.TestSupport.tapRow;
import static com.rensabex.whendo.TestSupport.toolbarTitle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.widget.Toolbar;
import static org.robolectric.Shadows.shadowOf;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The two extra lists, all tasks (by due date or order) and the completed list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ExtraListsTest {

    /**
     * The seeded provider, kept so tests can alter notes by list and note index before Home
     * starts.
     */
    private DataProvider mSeed;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        mSeed = TestSupport.seedLists(new String[]{"Home", "Pears", "Apples"}, new String[]{"Work", "Report", "Memo"});
        // Apples (list 0, note 1) gets today; Report (list 1, note 0) gets tomorrow.
        due(0, 1, 0);
        due(1, 0, 1);
    }

    /** Gives the note a due date {@code days} from today. */
    private void due(int list, int note, int days) {
        Calendar date = Calendar.getInstance();
        // Calendar.add rolls month and year over, so a seed on the last day of a month still lands
        // on the next day.
        date.add(Calendar.DATE, days);
        // Only the date matters here; each repeat and reminder option is set to off.
        mSeed.setNoteReminder(list, note, false, date, Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT,
                new ArrayList<Object>(), Note.ReminderType.DONT_REMIND, Note.ReminderTypeCustom.DONT_REMIND, 1, false);
    }

    /** The section divider rows on screen, top down. */
    private static List<String> sections(HomeActivity activity) {
        // idle first so the dividers read reflect the last action.
        idle();
        ListView list = TestSupport.list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.section_div_text);
            // Rows without a section_div_text view are ordinary notes and are skipped, so only
            // divider titles are returned.
            if (text != null)
                titles.add(text.getText().toString());
        }
        return titles;
    }

    private static void tapInSection(HomeActivity activity, String section, int viewId) {
        ListView list = TestSupport.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.section_div_text);
            // Every divider with that title gets its view clicked, not just the first; idle
            // afterwards lets the list redraw before the next read.
            if (text != null && text.getText().toString().equals(section))
                list.getChildAt(i).findViewById(viewId).performClick();
        }
        idle();
    }

    @Test
    public void allTasksByDueDateThenByOrder() throws Exception {
        HomeActivity activity = startHome();
        drawer(activity, 0);
        assertEquals(activity.getString(R.string.tasks_duedate_list), toolbarTitle(activity));
        // By due date, dated notes come first in date order, then undated ones in list order,
        // Pears before Memo.
        assertEquals(asList("Apples", "Report", "Pears", "Memo"), shownTitles(activity));
        assertEquals(asList(activity.getString(R.string.today_caps), activity.getString(R.string.tomorrow_caps),
                activity.getString(R.string.nodate)), sections(activity));

        act(activity, R.id.sort);
        // Sort choice 0 groups by list, so the dividers become the list titles and notes follow
        // list order.
        pickInList(latestAlert(), 0);
        assertEquals(asList("Pears", "Apples", "Report", "Memo"), shownTitles(activity));
        assertEquals(asList("Home", "Work"), sections(activity));

        // A second startHome shows the grouping choice was kept.
        activity = startHome();
        drawer(activity, 0);
        assertEquals(asList("Pears", "Apples", "Report", "Memo"), shownTitles(activity));
    }

    @Test
    public void markAndOpenFromTheDueList() throws Exception {
        HomeActivity activity = startHome();
        drawer(activity, 0);
        // The mark button completes the note in its own list, as findNote confirms.
        row(activity, "Report").findViewById(R.id.home_list_item_marked).performClick();
        idle();
        assertTrue(findNote("Report").getMarked());

        // Tapping a row opens the note's editor within its own list, switching the toolbar title
        // to Work.
        tapRow(activity, "Memo");
        assertEquals("Work", toolbarTitle(activity));
        assertEquals("Memo", editor(activity).getNotesTextViewTitle().getText().toString());
    }

    @Test
    public void completedListShowsDoneNotesAndClearsThem() throws Exception {
        // Pears (0,0), Memo (1,1) and Report (1,0) are completed; Apples stays open.
        mSeed.setNoteMarked(0, 0, null, false);
        mSeed.setNoteMarked(1, 1, null, false);
        mSeed.setNoteMarked(1, 0, null, false);
        HomeActivity activity = startHome();
        drawer(activity, 1);
        assertEquals(activity.getString(R.string.tasks_completed_list), toolbarTitle(activity));
        // The completed list follows list order, Home's notes then Work's, not the order the marks
        // were set.
        assertEquals(asList("Pears", "Report", "Memo"), shownTitles(activity));
        assertEquals(asList("Home", "Work"), sections(activity));

        // Unmarking on the completed list drops the row at once.
        row(activity, "Report").findViewById(R.id.home_list_item_marked).performClick();
        idle();
        assertEquals(asList("Pears", "Memo"), shownTitles(activity));
        assertFalse(findNote("Report").getMarked());

        // Clearing deletes completed notes from both lists, leaving Apples in Home and Report in
        // Work.
        act(activity, R.id.removeMarked);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(), shownTitles(activity));
        assertEquals(asList("Apples"), TestSupport.dbTitles(0));
        assertEquals(asList("Report"), TestSupport.dbTitles(1));
    }

    @Test
    public void sectionsExpandAndCollapse() throws Exception {
        HomeActivity activity = startHome();
        drawer(activity, 0);
        // Collapsing Today hides Apples only, and that state is kept in the
        // prefs_chk_duedate_expand_div2 preference.
        tapInSection(activity, activity.getString(R.string.today_caps), R.id.section_div_expand);
        assertEquals(asList("Report", "Pears", "Memo"), shownTitles(activity));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefs_chk_duedate_expand_div2", true));

        act(activity, R.id.sort);
        pickInList(latestAlert(), 0);
        // In by-list grouping the collapse of Work is stored as the expanded flag of list 1 in
        // notebook 0, not in preferences.
        tapInSection(activity, "Work", R.id.section_div_expand);
        assertEquals(asList("Pears", "Apples"), shownTitles(activity));
        assertFalse(DataProvider.getNotebooks(RuntimeEnvironment.getApplication(), "localDb").get(0).getCategory(1).getExpanded());
    }

    @Test
    public void subtasksCollapsePerSectionInOrderSort() throws Exception {
        // A subtask is added under Report and titled Draft; at note index 1 it sits right below
        // Report.
        mSeed.insertSubNewNote(1, new int[]{0});
        mSeed.setNote(1, 1, "Draft", "", false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_list_alltasks_sort", "2").commit();
        HomeActivity activity = startHome();
        drawer(activity, 0);
        assertEquals(asList("Pears", "Apples", "Report", "Draft", "Memo"), shownTitles(activity));

        // Collapse all in the Work section folds Report, whose row then shows the hidden count as
        // "(+1) ".
        tapInSection(activity, "Work", R.id.home_collapse_all);
        assertEquals(asList("Pears", "Apples", "(+1) Report", "Memo"), shownTitles(activity));
        assertFalse(findNote("Report").getExpanded());
        // Expanding the row brings Draft back and sets the stored flag again.
        row(activity, "(+1) Report").findViewById(R.id.home_list_item_expand).performClick();
        assertEquals(asList("Pears", "Apples", "Report", "Draft", "Memo"), shownTitles(activity));
        assertTrue(findNote("Report").getExpanded());
    }

    @Test
    public void quickAddOnTheDueListAsksForAList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_chk_quick_add", true).commit();
        HomeActivity activity = startHome();
        drawer(activity, 0);
        Toolbar bar = activity.findViewById(R.id.toolbar_bottom);
        QuickAddView quick = (QuickAddView) bar.getMenu().findItem(R.id.quickAddView).getActionView();
        quick.getEditTextView().setText("Invoice");
        // On the due list no single list is current, so adding asks for one through a dialog.
        quick.findViewById(R.id.go_btn).performClick();
        idle();
        ListView lists = latestAlert().findViewById(R.id.addToCategory_list);
        // Adapter row 1 of the dialog, Work, is built and clicked directly.
        lists.getAdapter().getView(1, null, lists).performClick();
        idle();
        // Invoice has no date, so it joins the No date section, ahead of Memo because new notes go
        // first in Work.
        assertEquals(asList("Apples", "Report", "Pears", "Invoice", "Memo"), shownTitles(activity));
        assertEquals(asList("Invoice", "Report", "Memo"), TestSupport.dbTitles(1));
    }

    @Test
    public void selectionOnTheDueListIsSentDatedAndDeletedAcrossLists() throws Exception {
        HomeActivity activity = startHome();
        drawer(activity, 0);
        // The long press opens selection mode on Apples and the tap adds Report.
        longPress(activity, "Apples");
        tapRow(activity, "Report");
        assertTrue(TestSupport.page(activity).mActionMode.getMenu().performIdentifierAction(R.id.send, 0));
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The sent text keeps the section headers: Today, Apples, Tomorrow, Report in that order.
        assertTrue(text, text.indexOf(activity.getString(R.string.today_caps)) < text.indexOf("Apples")
                && text.indexOf("Apples") < text.indexOf(activity.getString(R.string.tomorrow_caps))
                && text.indexOf(activity.getString(R.string.tomorrow_caps)) < text.indexOf("Report"));

        longPress(activity, "Pears");
        tapRow(activity, "Memo");
        bottomBar(activity, R.id.setDateItem);
        ReminderDialog reminder = (ReminderDialog) latestAlert();
        Calendar today = Calendar.getInstance();
        // Both picked notes move to Today, which then holds Pears, Apples and Memo in list order,
        // with Report left under Tomorrow.
        setDueDate(reminder, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        assertEquals(asList("Pears", "Apples", "Memo", "Report"), shownTitles(activity));
        // getDueDate holds the day of month at index 0.
        assertEquals(today.get(Calendar.DATE), findNote("Memo").getDueDate()[0]);

        longPress(activity, "Apples");
        tapRow(activity, "Memo");
        bottomBar(activity, R.id.deleteItem);
        // Deleting Apples and Memo removes notes from both lists in one step.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Pears", "Report"), shownTitles(activity));
        assertEquals(asList("Pears"), TestSupport.dbTitles(0));
        assertEquals(asList("Report"), TestSupport.dbTitles(1));
    }

    @Test
    public void selectionOnTheDueListByOrderIsInsertedIndentedMovedAndDragged() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_list_alltasks_sort", "2").commit();
        HomeActivity activity = startHome();
        drawer(activity, 0);
        longPress(activity, "Report");
        // Insert adds a note right after Report and opens its editor, where it is titled Notes.
        assertTrue(TestSupport.page(activity).mActionMode.getMenu().performIdentifierAction(R.id.insert, 0));
        idle();
        editor(activity).getNotesTextViewTitle().setText("Notes");
        act(activity, R.id.saveItem);
        assertEquals(asList("Pears", "Apples", "Report", "Notes", "Memo"), shownTitles(activity));

        longPress(activity, "Memo");
        // Indenting makes Memo a subtask of the row above it, Notes.
        bottomBar(activity, R.id.indentInItem);
        assertEquals("Notes", findNote("Memo").getParent().getTitleMultiLine());
        bottomBar(activity, R.id.moveItem);
        // Moving to list 0 puts Memo at the top of Home and takes it out of Work, while Notes
        // stays.
        pickInList(latestAlert(), 0);
        assertEquals(asList("Memo", "Pears", "Apples", "Report", "Notes"), shownTitles(activity));
        assertEquals(asList("Memo", "Pears", "Apples"), TestSupport.dbTitles(0));

        longPress(activity, "Apples");
        // Dropping two pixels below Memo's top places Apples above Memo, and the new order is
        // stored.
        drag(activity, "Apples", row(activity, "Memo").getTop() + 2);
        assertEquals(asList("Apples", "Memo", "Pears", "Report", "Notes"), shownTitles(activity));
        assertEquals(asList("Apples", "Memo", "Pears"), TestSupport.dbTitles(0));
    }
}
