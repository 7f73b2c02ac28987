/*
 * Drives the notebook editor from Home under Robolectric and checks each change in three places:
 * the editor's rows, Home's drawer and footer, and the stored notebooks after Home is restarted.
 * setUp starts Home on the seeded notebooks, and openEditNotebooks launches the editor through the
 * drawer. TestSupport.returnTo hands the editor back to Home before Home is inspected. The row
 * helpers read the laid-out children of the notebooks ListView as title and list count, so "Home
 * 3" is notebook Home with its three lists. restart swaps in a fresh Home from the kept
 * controller, which is why home and homeController are reassigned.
 */
package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.actionItem;
import static com.rensabex.whendo.TestSupport.click;
import static com.rensabex.whendo.TestSupport.drawerLists;
import static com.rensabex.whendo.TestSupport.drawerMenu;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.latestAlert;
import static com.rensabex.whendo.TestSupport.listTitles;
import static com.rensabex.whendo.TestSupport.pickInList;
import static com.rensabex.whendo.TestSupport.toolbarTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.NoteBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The notebooks, edited from HomeActivity's drawer (EditNotebooksActivity) and switched
 * from there or from Home's footer. The data: notebooks "Home" (Errands, Garden, Chores), "Work"
 * (Tasks) and "Archive" (Old); the footer button is on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditNotebooksTest {

    /**
     * Kept so restart can hand the running controller to TestSupport.restartHome.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    /**
     * Titles of the two extra lists that come first in Home's drawer, read from resources so
     * assertions follow the app's strings.
     */
    private String dueList, completedList;

    @Before
    public void setUp() throws Exception {
        startHome(TestSupport.startHomeOnNotebooks());
        dueList = home.getString(R.string.tasks_duedate_list);
        completedList = home.getString(R.string.tasks_completed_list);
    }

    @Test
    public void addANotebookWithItsFirstList() throws Exception {
        EditNotebooksActivity edit = openEditNotebooks();
        act(edit, R.id.addNotebookItem);
        ((EditText) edit.findViewById(R.id.notebookTitle)).setText("Travel");
        act(edit, R.id.saveItem);

        // The new notebook is appended last and starts with one list, hence "Travel 1".
        assertEquals(Arrays.asList("Home 3", "Work 1", "Archive 1", "Travel 1"), rows(edit));
        TestSupport.returnTo(home, edit);
        // footerChoices opens and reads Home's footer dialog, so this proves Home picked up the
        // new notebook without a restart.
        assertEquals(Arrays.asList("Home", "Work", "Archive", "Travel"), footerChoices());

        restart();
        assertEquals(Arrays.asList("Home", "Work", "Archive", "Travel"), footerChoices());
        NoteBook travel = DataProvider.getNotebooks(home, "localDb").get(3);
        // The single list created with the notebook takes its title from the
        // db_category_myCategory string.
        assertEquals(Arrays.asList(home.getString(R.string.db_category_myCategory)), listTitles(travel));
    }

    @Test
    public void renameANotebook() throws Exception {
        EditNotebooksActivity edit = openEditNotebooks();
        // A plain tap, with no selection active, opens the row's editor prefilled with the
        // notebook title.
        tapRow(edit, 0);
        EditText title = edit.findViewById(R.id.notebookTitle);
        assertEquals("Home", title.getText().toString());
        title.setText("House");
        act(edit, R.id.saveItem);

        assertEquals(Arrays.asList("House 3", "Work 1", "Archive 1"), rows(edit));
        TestSupport.returnTo(home, edit);
        assertEquals(footer("House"), footerText());

        restart();
        // After the restart the footer still reads House, so the rename was stored and not only
        // shown.
        assertEquals(footer("House"), footerText());
        assertEquals("House", DataProvider.getNotebooks(home, "localDb").get(0).getTitle());
    }

    @Test
    public void deleteSeveralNotebooks() throws Exception {
        EditNotebooksActivity edit = openEditNotebooks();
        // The long press starts a selection on Work and the following tap adds Archive to it, so
        // one delete removes both.
        longPressRow(edit, 1);
        tapRow(edit, 2);
        actionItem(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Home 3"), rows(edit));
        TestSupport.returnTo(home, edit);
        assertEquals(Arrays.asList("Home"), footerChoices());

        restart();
        assertEquals(Arrays.asList("Home"), footerChoices());
        assertEquals(1, DataProvider.getNotebooks(home, "localDb").size());
    }

    @Test
    public void switchToAnotherNotebookByItsRadioButton() throws Exception {
        EditNotebooksActivity edit = openEditNotebooks();
        // The checked radio marks the notebook Home is showing, which is Home at row 0.
        assertTrue(radio(edit, 0).isChecked());
        radio(edit, 1).performClick();

        // Clicking another notebook's radio ends the editor at once with RESULT_OK instead of
        // waiting for back.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        TestSupport.returnTo(home, edit);
        assertWorkIsShown();

        restart();
        assertWorkIsShown();
    }

    @Test
    public void switchToAnotherNotebookFromTheHomeFooter() throws Exception {
        // The seeded data turns the footer button on; this check guards the click below.
        assertTrue(home.findViewById(R.id.home_footer).isShown());
        home.findViewById(R.id.home_footer).performClick();
        // Entry 1 of the footer dialog is Work.
        pickInList(latestAlert(), 1);
        assertWorkIsShown();

        restart();
        assertWorkIsShown();
    }

    @Test
    public void theLastNotebookIsNeverDeleted() throws Exception {
        String refused = home.getString(R.string.failed_delete_notebook);
        EditNotebooksActivity edit = openEditNotebooks();
        // Selecting all three notebooks and deleting is refused as a whole: the toast appears and
        // no row goes away.
        longPressRow(edit, 0);
        tapRow(edit, 1);
        tapRow(edit, 2);
        actionItem(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Home 3", "Work 1", "Archive 1"), rows(edit));

        // With one notebook left, its editor refuses too.
        tapRow(edit, 1);
        // The tap on Work, made while all three were still selected, drops Work from the
        // selection, so this delete removes Home and Archive and leaves one notebook.
        actionItem(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Work 1"), rows(edit));
        tapRow(edit, 0);
        // With no selection left, row 0 opens Work's editor, whose own delete must refuse the last
        // notebook just as the selection delete did.
        act(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Work"), titlesOf(DataProvider.getNotebooks(home, "localDb")));
    }

    @Test
    public void aNewNotebookNeedsATitleAndCancellingItDropsIt() throws Exception {
        EditNotebooksActivity edit = openEditNotebooks();
        act(edit, R.id.addNotebookItem);
        // Saving with an empty title shows title_not_empty and keeps the editor open.
        act(edit, R.id.saveItem);
        assertEquals(edit.getString(R.string.title_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.notebookTitle).isShown());

        // The up button abandons the unsaved notebook, so both the rows and the stored count stay
        // at three.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(Arrays.asList("Home 3", "Work 1", "Archive 1"), rows(edit));
        assertEquals(3, DataProvider.getNotebooks(home, "localDb").size());
    }

    /** Home was showing the third list of the notebook that gets deleted (a crash before). */
    @Test
    public void deletingTheShownNotebookShowsAnotherOne() throws Exception {
        // Drawer index 4 is Chores: indices 0 and 1 are the due and completed lists, then come
        // Errands, Garden and Chores of notebook Home.
        home.onNavigationItemSelected(drawerMenu(home).getItem(4));
        idle();
        assertEquals("Chores", toolbarTitle(home));
        EditNotebooksActivity edit = openEditNotebooks();
        tapRow(edit, 0);
        act(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Work 1", "Archive 1"), rows(edit));
        // Back leaves the editor without a radio pick, so Home has to choose a remaining notebook
        // by itself.
        edit.onBackPressed();
        TestSupport.returnTo(home, edit);

        // Home shows the notebook left, on the last of its lists.
        assertEquals(Arrays.asList(dueList, completedList, "Tasks"), drawerLists(home));
        assertEquals("Tasks", toolbarTitle(home));
        // Item 2 is Tasks, the first entry after the two extra lists.
        assertTrue(drawerMenu(home).getItem(2).isChecked());
        assertEquals(footer("Work"), footerText());
    }

    // ------------------------------------------------------------------------------------------

    private void startHome(ActivityController<HomeActivity> controller) {
        homeController = controller;
        home = controller.get();
    }

    private void restart() throws Exception {
        // Home is restarted from the same controller and both fields are pointed at the new
        // instance, so later asserts read stored state.
        startHome(TestSupport.restartHome(homeController));
    }

    private EditNotebooksActivity openEditNotebooks() {
        // The drawer item is fed straight to onNavigationItemSelected; TestSupport.startNext then
        // yields the activity Home started, as EditNotebooksActivity.
        home.onNavigationItemSelected(drawerMenu(home).findItem(R.id.nav_editNbs));
        return TestSupport.startNext(home, EditNotebooksActivity.class).get();
    }

    /** Home shows notebook "Work": its lists in the drawer, the first page, and the footer. */
    private void assertWorkIsShown() {
        assertEquals(Arrays.asList(dueList, completedList, "Tasks"), drawerLists(home));
        assertEquals(dueList, toolbarTitle(home));
        assertTrue(drawerMenu(home).getItem(0).isChecked());
        assertEquals(footer("Work"), footerText());
        // Category 0 of the provider is Work's only list, showing the data layer switched
        // notebooks as well as the views.
        assertEquals("Tasks", DataProvider.getInstance().getCategory(0).getTitle());
    }

    private String footer(String notebook) {
        // Rebuilds the footer label, for example footer("Work") gives the notebook string followed
        // by ":  Work" with two spaces.
        return home.getString(R.string.notebook) + ":  " + notebook;
    }

    private String footerText() {
        return ((TextView) home.findViewById(R.id.home_footer)).getText().toString();
    }

    /** The notebooks offered by Home's footer button (the dialog is closed again). */
    private List<String> footerChoices() {
        // Clicking the footer opens its chooser; items are read from the dialog's adapter and the
        // dialog is dismissed so it does not stay over Home for the next step.
        home.findViewById(R.id.home_footer).performClick();
        AlertDialog dialog = latestAlert();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getItem(i).toString());
        dialog.dismiss();
        return titles;
    }

    private static ListView listView(EditNotebooksActivity edit) {
        // idle() runs before every lookup so the helpers below see the list after the previous
        // action has settled.
        idle();
        return edit.findViewById(R.id.notebooksList);
    }

    private static View row(EditNotebooksActivity edit, int index) {
        ListView list = listView(edit);
        // getChildAt counts only on-screen rows, so the adapter index is shifted by the first
        // visible position; a row scrolled off gives null.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private static RadioButton radio(EditNotebooksActivity edit, int index) {
        return row(edit, index).findViewById(R.id.notebook_list_item_radio);
    }

    private static void tapRow(EditNotebooksActivity edit, int index) {
        TestSupport.tapItem(listView(edit), index);
    }

    private static void longPressRow(EditNotebooksActivity edit, int index) {
        TestSupport.longPressItem(listView(edit), index);
    }

    /** Each row as "title count". */
    private static List<String> rows(EditNotebooksActivity edit) {
        // Only children currently laid out are read, so this relies on every seeded notebook
        // fitting on screen.
        ListView list = listView(edit);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.notebook_list_item_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.notebook_list_item_count)).getText());
        }
        return rows;
    }

    private static List<String> titlesOf(List<NoteBook> notebooks) {
        List<String> titles = new ArrayList<>();
        for (NoteBook notebook : notebooks)
            titles.add(notebook.getTitle());
        return titles;
    }
}
