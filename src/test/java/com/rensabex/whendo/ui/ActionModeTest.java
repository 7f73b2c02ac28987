/*
 * Robolectric tests of the multi-select mode that a long press on a Home row starts, covering its
 * top bar (cab) items, its bottom bar items and dragging by the handle. Each test restarts the
 * process and seeds two lists: list 0 shows Pears, Apples and Figs, and list 1 holds Report, as
 * the asserted titles show. select starts Home and builds the selection, and every action then
 * goes through the page's action mode. Most tests check both the rows shown and what was stored
 * (dbTitles, findNote), and some check the indent width of rows too.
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
import static com.rensabex.whendo.TestSupport.setDueDate;
import static com.rensabex.whendo.TestSupport.shownTitles;
import static com.rensabex.whendo.TestSupport.startHome;
import static com.rensabex.whendo.TestSupport.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The jobs of the multi-select mode that a long press on a row starts. */
@RunWith(RobolectricTestRunner.class)
public class ActionModeTest {

    @Before
    public void setUp() throws Exception {
        // The restart comes before the seed, so each test begins from the same stored lists.
        TestSupport.restartProcess();
        TestSupport.seedLists(new String[]{"Home", "Pears", "Apples", "Figs"}, new String[]{"Work", "Report"});
    }

    /** Taps an item of the top bar (CAB), overflow items included. */
    private static void cab(HomeActivity activity, int id) {
        // performIdentifierAction returns false when the action mode's menu has no such item, so
        // the assert fails at once on a wrong id. mActionMode is set only after select has started
        // the mode.
        assertTrue(TestSupport.page(activity).mActionMode.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Starts Home and selects the rows titled {@code titles}: a long press on the first, a tap on each other one. */
    private static HomeActivity select(String... titles) throws Exception {
        HomeActivity activity = startHome();
        // The long press starts the mode with the first row selected; each tap that follows adds
        // one more row.
        longPress(activity, titles[0]);
        for (int i = 1; i < titles.length; i++)
            tapRow(activity, titles[i]);
        return activity;
    }

    private static int indent(HomeActivity activity, String title) {
        // Depth shows as the width of the row's indent view, so a subtask's width is greater than
        // its parent's.
        return row(activity, title).findViewById(R.id.home_list_item_indent).getLayoutParams().width;
    }

    @Test
    public void insertASibling() throws Exception {
        HomeActivity activity = select("Pears");
        // insert opens the editor for a new task placed straight after the selected row at the
        // same level.
        cab(activity, R.id.insert);
        editor(activity).getNotesTextViewTitle().setText("Plums");
        act(activity, R.id.saveItem);
        assertEquals(asList("Pears", "Plums", "Apples", "Figs"), shownTitles(activity));
        assertEquals(asList("Pears", "Plums", "Apples", "Figs"), dbTitles(0));
    }

    @Test
    public void insertASubtask() throws Exception {
        HomeActivity activity = select("Apples");
        // insertSubtask opens the editor for a child of the selected row; once saved, the child
        // shows right after its parent.
        cab(activity, R.id.insertSubtask);
        editor(activity).getNotesTextViewTitle().setText("Green");
        act(activity, R.id.saveItem);
        assertEquals(asList("Pears", "Apples", "Green", "Figs"), shownTitles(activity));
        assertTrue(indent(activity, "Green") > indent(activity, "Apples"));
        assertEquals("Apples", findNote("Green").getParent().getTitleMultiLine());
    }

    @Test
    public void sendTheSelection() throws Exception {
        HomeActivity activity = select("Pears", "Figs");
        cab(activity, R.id.send);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The send intent's text holds only the selected titles, and Apples, which was not
        // selected, is left out.
        assertTrue(text, text.contains("Pears") && text.contains("Figs") && !text.contains("Apples"));
    }

    @Test
    public void indentInAndOut() throws Exception {
        HomeActivity activity = select("Apples");
        // Indenting in makes Apples a child of the row above it, Pears.
        bottomBar(activity, R.id.indentInItem);
        assertTrue(indent(activity, "Apples") > indent(activity, "Pears"));
        assertEquals("Pears", findNote("Apples").getParent().getTitleMultiLine());
        // Home is started again so the indent is checked as stored and not only as drawn.
        activity = startHome();
        assertTrue(indent(activity, "Apples") > indent(activity, "Pears"));

        longPress(activity, "Apples");
        // Indenting out returns Apples to the top level at the same place, so the stored order is
        // unchanged.
        bottomBar(activity, R.id.indentOutItem);
        assertEquals(indent(activity, "Pears"), indent(activity, "Apples"));
        assertNull(findNote("Apples").getParent());
        assertEquals(asList("Pears", "Apples", "Figs"), dbTitles(0));
    }

    @Test
    public void moveTheSelectionToAnotherList() throws Exception {
        HomeActivity activity = select("Apples", "Figs");
        bottomBar(activity, R.id.moveItem);
        // Item 1 of the list picker is the second list. The moved tasks go ahead of its existing
        // task Report, keeping their order.
        pickInList(latestAlert(), 1);
        assertEquals(asList("Pears"), shownTitles(activity));
        assertEquals(asList("Pears"), dbTitles(0));
        assertEquals(asList("Apples", "Figs", "Report"), dbTitles(1));
    }

    @Test
    public void setADateOnTheSelection() throws Exception {
        HomeActivity activity = select("Pears", "Figs");
        bottomBar(activity, R.id.setDateItem);
        ReminderDialog reminder = (ReminderDialog) latestAlert();
        setDueDate(reminder, 2031, Calendar.MARCH, 15);

        assertEquals(View.VISIBLE, row(activity, "Pears").findViewById(R.id.home_list_item_remind_text).getVisibility());
        assertEquals(View.GONE, row(activity, "Apples").findViewById(R.id.home_list_item_remind_text).getVisibility());
        // getDueDate gives day, month, year; Calendar months start at zero, so March is 2.
        assertArrayEquals(new int[]{15, Calendar.MARCH, 2031}, findNote("Pears").getDueDate());
        assertArrayEquals(new int[]{15, Calendar.MARCH, 2031}, findNote("Figs").getDueDate());
        // Apples was not selected, so it keeps no date.
        assertNull(findNote("Apples").getDueDate());
    }

    @Test
    public void deleteTheSelection() throws Exception {
        HomeActivity activity = select("Pears", "Apples");
        bottomBar(activity, R.id.deleteItem);
        // Deleting waits for the confirm dialog, and nothing is removed before its positive
        // button.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Figs"), shownTitles(activity));
        assertEquals(asList("Figs"), dbTitles(0));
    }

    @Test
    public void dragByTheHandleReorders() throws Exception {
        HomeActivity activity = select("Pears");
        // The drag handle shows while the row is selected.
        assertEquals(View.VISIBLE, row(activity, "Pears").findViewById(R.id.id_list_item_drag).getVisibility());
        // Dropping two pixels above the bottom of Figs, the last row, moves Pears to the end.
        drag(activity, "Pears", row(activity, "Figs").getBottom() - 2);
        assertEquals(asList("Apples", "Figs", "Pears"), shownTitles(activity));
        assertEquals(asList("Apples", "Figs", "Pears"), dbTitles(0));

        // Dropping at y 0 moves Figs to the top.
        drag(activity, "Figs", 0);
        assertEquals(asList("Figs", "Apples", "Pears"), shownTitles(activity));
        assertEquals(asList("Figs", "Apples", "Pears"), dbTitles(0));
    }
}
