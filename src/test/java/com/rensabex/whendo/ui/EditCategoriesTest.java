/*
 * Robolectric tests of editing the current notebook's lists in EditCategoriesActivity, opened from
 * the HomeActivity drawer, and of the list picker that the FAB opens for a new task. Home is kept
 * as a controller so that restart can rebuild it. Checks made after restart, and those that read
 * DataProvider.getNotebooks with "localDb", see what was stored rather than what is on screen.
 * Most tests check a change three times: in the editor's rows, in the drawer after returnTo, and
 * after a restart. Both the editor's ListView and the drawer menu begin with the due-date and
 * completed rows, so the row helpers add HEADERS to a list index.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ObjIntConsumer;

/**
 * The lists of the current notebook, edited from HomeActivity's drawer
 * (EditCategoriesActivity), and the list picker for a new task (AddToCategoryDialog). The data:
 * notebooks "Home" (Errands, Garden, Chores), "Work" (Tasks) and "Archive" (Old); the footer
 * button is on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCategoriesTest {

    /** List rows start after the due-date and completed header rows. */
    private static final int HEADERS = 2;

    /**
     * Kept only so restart can rebuild Home from it; home is always this controller's activity.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    /**
     * Titles of the two extra drawer rows, read from resources; lists prepends them when building
     * an expected drawer.
     */
    private String dueList, completedList;

    @Before
    public void setUp() throws Exception {
        // Starts Home on the data the class comment describes, with notebook "Home" current.
        startHome(TestSupport.startHomeOnNotebooks());
        dueList = home.getString(R.string.tasks_duedate_list);
        completedList = home.getString(R.string.tasks_completed_list);
    }

    @Test
    public void addAListWithAPresetColour() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        // addCategoryItem opens an empty form for a new list.
        act(edit, R.id.addCategoryItem);
        ((EditText) edit.findViewById(R.id.categoryTitle)).setText("Books");
        ColorRadioButton preset = edit.findViewById(R.id.color_select3);
        // Each preset button shows its own colour.
        assertEquals(preset.getColor(), shownColour(preset));
        preset.performClick();
        act(edit, R.id.saveItem);

        // A new list is added after the existing ones.
        assertEquals(Arrays.asList("Errands", "Garden", "Chores", "Books"), rowTitles(edit));
        TestSupport.returnTo(home, edit);
        // returnTo brings Home back to the front, so the drawer is read as rebuilt after the edit.
        assertEquals(lists("Errands", "Garden", "Chores", "Books"), drawerLists(home));

        restart();
        assertEquals(lists("Errands", "Garden", "Chores", "Books"), drawerLists(home));
        // Index 3 is the fourth list, Books, and the preset's colour was stored with it.
        assertEquals(preset.getColor(), DataProvider.getInstance().getCategory(3).getColor());
    }

    @Test
    public void renameAListWithACustomColour() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        // A tap on a row opens that list's form, filled with its title.
        tapRow(edit, 1);
        EditText title = edit.findViewById(R.id.categoryTitle);
        assertEquals("Garden", title.getText().toString());
        title.setText("Lawn");
        // The custom colour button opens the HSV picker dialog.
        edit.findViewById(R.id.customColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof HSVColorPickerDialog);
        ((SeekBar) picker.findViewById(R.id.hsv_hue)).setProgress(120);
        // The expected colour is built from hue 120 and the picker's own saturation and value
        // bars, each scaled from 0..100 to 0..1 (progress 80 becomes 0.8f), so it matches the
        // picker whatever those bars start at.
        int picked = Color.HSVToColor(new float[]{120f,
                ((SeekBar) picker.findViewById(R.id.hsv_saturation)).getProgress() / 100f,
                ((SeekBar) picker.findViewById(R.id.hsv_value)).getProgress() / 100f});
        // Accepting the picker puts its colour on the custom radio button.
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(picked, ((ColorRadioButton) edit.findViewById(R.id.color_select_custom)).getColor());
        act(edit, R.id.saveItem);

        assertEquals(Arrays.asList("Errands", "Lawn", "Chores"), rowTitles(edit));
        // The row's colour strip is a ColorDrawable holding the saved colour.
        assertEquals(picked, ((ColorDrawable) row(edit, 1).findViewById(R.id.categories_list_item_color).getBackground()).getColor());
        TestSupport.returnTo(home, edit);
        assertEquals(lists("Errands", "Lawn", "Chores"), drawerLists(home));

        restart();
        assertEquals(lists("Errands", "Lawn", "Chores"), drawerLists(home));
        assertEquals(picked, DataProvider.getInstance().getCategory(1).getColor());
    }

    @Test
    public void makeAListTheNotebooksDefault() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        tapRow(edit, 1);
        ((CheckBox) edit.findViewById(R.id.category_set_default)).setChecked(true);
        act(edit, R.id.saveItem);
        TestSupport.returnTo(home, edit);

        // A new task from the due-date list goes straight to the default list.
        assertEquals("Garden", newTaskFromTheDueDateList());
        restart();
        assertEquals("Garden", newTaskFromTheDueDateList());
        NoteBook stored = DataProvider.getNotebooks(home, "localDb").get(0);
        // The default is stored as the list's id.
        assertEquals(stored.getCategory(1).getId(), stored.getDefaultCatId());
    }

    @Test
    public void chooseTheListForANewTaskAndMakeItTheDefault() throws Exception {
        // Drawer item 0 is the due-date list, which has no list of its own for a new task.
        selectDrawerItem(0);
        // With no default set, the FAB opens the list picker.
        home.findViewById(R.id.fab).performClick();
        AddToCategoryDialog chooser = (AddToCategoryDialog) ShadowDialog.getLatestDialog();
        ListView choices = chooser.findViewById(R.id.addToCategory_list);
        // The picker's rows are read only after idle, because they are not laid out before it.
        idle();
        // There is one row per list of the current notebook, in their order.
        assertEquals(3, choices.getChildCount());
        assertEquals("Chores", ((TextView) choices.getChildAt(2)).getText().toString());
        ((CheckBox) chooser.findViewById(R.id.set_default)).setChecked(true);
        choices.getChildAt(2).performClick();
        idle();

        // Picking closes the dialog and opens the task editor on the chosen list, whose title
        // shows in the toolbar.
        assertFalse(chooser.isShowing());
        assertEquals("Chores", toolbarTitle(home));
        ((EditText) home.findViewById(R.id.noteTextTitle)).setText("Sweep the floor");
        act(home, R.id.saveItem);

        restart();
        NoteBook stored = DataProvider.getNotebooks(home, "localDb").get(0);
        // The saved task was stored in Chores, and Chores is now the default.
        assertEquals(Arrays.asList("Sweep the floor"), noteTitles(stored.getCategory(2)));
        assertEquals(stored.getCategory(2).getId(), stored.getDefaultCatId());
        assertEquals("Chores", newTaskFromTheDueDateList());
    }

    @Test
    public void deleteSeveralLists() throws Exception {
        // HEADERS + 2 is drawer item 4, the third list (Chores), so Chores's page is open when it
        // is deleted.
        selectDrawerItem(HEADERS + 2);
        assertEquals("Chores", toolbarTitle(home));
        EditCategoriesActivity edit = openEditLists();
        // The long press starts the action mode on Garden, and the tap adds Chores.
        longPressRow(edit, 1);
        tapRow(edit, 2);
        actionItem(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Errands"), rowTitles(edit));
        TestSupport.returnTo(home, edit);
        assertEquals(lists("Errands"), drawerLists(home));
        // The page of a deleted list gives way to the last one left.
        assertEquals("Errands", toolbarTitle(home));
        assertTrue(drawerMenu(home).getItem(HEADERS).isChecked());

        restart();
        assertEquals(lists("Errands"), drawerLists(home));
        // The stored notebook keeps one list.
        assertEquals(1, DataProvider.getNotebooks(home, "localDb").get(0).getCount());
    }

    @Test
    public void moveSeveralListsToAnotherNotebook() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        longPressRow(edit, 0);
        tapRow(edit, 2);
        actionItem(edit, R.id.moveItem);
        // Item 1 is notebook "Work".
        pickInList(latestAlert(), 1);

        assertEquals(Arrays.asList("Garden"), rowTitles(edit));
        TestSupport.returnTo(home, edit);
        assertEquals(lists("Garden"), drawerLists(home));

        restart();
        assertEquals(lists("Garden"), drawerLists(home));
        NoteBook work = DataProvider.getNotebooks(home, "localDb").get(1);
        // Moved lists go after Work's own list Tasks, keeping their order.
        assertEquals(Arrays.asList("Tasks", "Errands", "Chores"), listTitles(work));
        // Work's list 1 is Errands, and its task came with it.
        assertEquals(Arrays.asList("Buy milk"), noteTitles(work.getCategory(1)));
    }

    /** One list, from its editor: its new title and colour go with it. */
    @Test
    public void moveOneListFromItsEditor() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        tapRow(edit, 1);
        ((EditText) edit.findViewById(R.id.categoryTitle)).setText("Lawn");
        act(edit, R.id.moveItem);
        pickInList(latestAlert(), 1);

        assertEquals(Arrays.asList("Errands", "Chores"), rowTitles(edit));
        TestSupport.returnTo(home, edit);
        assertEquals(lists("Errands", "Chores"), drawerLists(home));
        NoteBook work = DataProvider.getNotebooks(home, "localDb").get(1);
        assertEquals(Arrays.asList("Tasks", "Lawn"), listTitles(work));
        // The list keeps its colour; GARDEN_GREEN is the colour seeded for Garden.
        assertEquals(TestSupport.GARDEN_GREEN, work.getCategory(1).getColor());
        assertEquals(Arrays.asList("Cut grass"), noteTitles(work.getCategory(1)));
    }

    /** The drag is driven by touch events on the row's drag handle. */
    @Test
    public void reorderListsByDraggingTheHandle() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        // The long press starts the action mode, which shows the drag handles that dragHandle
        // needs.
        longPressRow(edit, 0);
        // Dropped past the middle of the third row, Errands lands after Chores.
        dragHandle(edit, 0, 2);

        assertEquals(Arrays.asList("Garden", "Chores", "Errands"), rowTitles(edit));
        TestSupport.returnTo(home, edit);
        assertEquals(lists("Garden", "Chores", "Errands"), drawerLists(home));

        restart();
        assertEquals(lists("Garden", "Chores", "Errands"), drawerLists(home));
    }

    @Test
    public void hideAndShowTheDueDateAndCompletedLists() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        // Each header row has its own button; a click hides that extra list from the drawer.
        headerButton(edit, 0).performClick();
        headerButton(edit, 1).performClick();
        TestSupport.returnTo(home, edit);
        // Neither extra list shows in the drawer any more.
        assertEquals(Arrays.asList("Errands", "Garden", "Chores"), drawerLists(home));

        restart();
        assertEquals(Arrays.asList("Errands", "Garden", "Chores"), drawerLists(home));
        edit = openEditLists();
        // A second click on the completed header shows it again, and it keeps its place before the
        // lists.
        headerButton(edit, 1).performClick();
        TestSupport.returnTo(home, edit);
        assertEquals(Arrays.asList(completedList, "Errands", "Garden", "Chores"), drawerLists(home));
    }

    @Test
    public void theLastListIsNeverDeletedOrMovedAway() throws Exception {
        // All the lists of the notebook, from the action mode.
        EditCategoriesActivity edit = openEditLists();
        // All three lists are selected.
        longPressRow(edit, 0);
        tapRow(edit, 1);
        tapRow(edit, 2);
        // The two method references fit ObjIntConsumer: actionItem taps the action mode's items,
        // and act taps the editor's menu items.
        assertDeleteAndMoveRefused(edit, TestSupport::actionItem, 1);
        // Both refusals left every list in place.
        assertEquals(Arrays.asList("Errands", "Garden", "Chores"), rowTitles(edit));
        TestSupport.returnTo(home, edit);

        // The only list of notebook "Work", from its editor.
        switchNotebookFromTheFooter(1);
        edit = openEditLists();
        tapRow(edit, 0);
        // The target is notebook 0, "Home", because the list is already in "Work".
        assertDeleteAndMoveRefused(edit, TestSupport::act, 0);
        // Saving closes the form, so the editor's rows can be read again.
        act(edit, R.id.saveItem);
        assertEquals(Arrays.asList("Tasks"), rowTitles(edit));

        List<NoteBook> stored = DataProvider.getNotebooks(home, "localDb");
        assertEquals(Arrays.asList("Errands", "Garden", "Chores"), listTitles(stored.get(0)));
        assertEquals(Arrays.asList("Tasks"), listTitles(stored.get(1)));
    }

    @Test
    public void aNewListNeedsATitleAndCancellingItDropsIt() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        act(edit, R.id.addCategoryItem);
        // Saving without a title only shows a toast, and the form stays open.
        act(edit, R.id.saveItem);
        assertEquals(edit.getString(R.string.title_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.categoryTitle).isShown());

        // The toolbar's up button cancels the new list, so nothing is added, neither on screen nor
        // in storage.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(Arrays.asList("Errands", "Garden", "Chores"), rowTitles(edit));
        assertEquals(3, DataProvider.getNotebooks(home, "localDb").get(0).getCount());
    }

    @Test
    public void theNoColourButtonLeavesTheListWithoutColour() throws Exception {
        EditCategoriesActivity edit = openEditLists();
        tapRow(edit, 1);
        ColorRadioButton custom = edit.findViewById(R.id.color_select_custom);
        // The custom button starts with the list's own stored colour.
        assertEquals(TestSupport.GARDEN_GREEN, custom.getColor());
        edit.findViewById(R.id.customColor).performClick();
        // The picker's neutral button removes the colour, and the row is saved as transparent.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        act(edit, R.id.saveItem);

        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(edit, 1).findViewById(R.id.categories_list_item_color).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, DataProvider.getNotebooks(home, "localDb").get(0).getCategory(1).getColor());
    }

    @Test
    public void theDefaultIsClearedWhenItsListIsDeletedOrMovedAway() throws Exception {
        DataProvider dp = DataProvider.getInstance();
        // Garden is the default: deleted from its editor.
        dp.setNotebook(0, "", dp.getCategory(1).getId(), 2);
        EditCategoriesActivity edit = openEditLists();
        tapRow(edit, 1);
        assertTrue(((CheckBox) edit.findViewById(R.id.category_set_default)).isChecked());
        act(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Errands", "Chores"), rowTitles(edit));
        // A default id of 0 means no default.
        assertEquals(0L, DataProvider.getNotebooks(home, "localDb").get(0).getDefaultCatId());
        TestSupport.returnTo(home, edit);
        // Without a default, a new task asks for its list again.
        selectDrawerItem(0);
        home.findViewById(R.id.fab).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AddToCategoryDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // Chores is the default: moved to notebook "Work" from the action mode.
        dp.setNotebook(0, "", dp.getCategory(1).getId(), 2);
        edit = openEditLists();
        // A long press alone selects just Chores.
        longPressRow(edit, 1);
        actionItem(edit, R.id.moveItem);
        pickInList(latestAlert(), 1);
        assertEquals(Arrays.asList("Errands"), rowTitles(edit));
        // Moving the default list to another notebook clears the default, as deleting did.
        assertEquals(0L, DataProvider.getNotebooks(home, "localDb").get(0).getDefaultCatId());
    }

    // ------------------------------------------------------------------------------------------

    private void startHome(ActivityController<HomeActivity> controller) {
        // home is always taken from the latest controller, so after restart every helper acts on
        // the new activity.
        homeController = controller;
        home = controller.get();
    }

    private void restart() throws Exception {
        // restartHome returns a new controller, so home is reloaded from storage.
        startHome(TestSupport.restartHome(homeController));
    }

    /**
     * Deletes, then moves to notebook {@code notebook}, the open or selected lists with {@code tap}
     * (the editor's or the action mode's items): both are refused.
     */
    private void assertDeleteAndMoveRefused(EditCategoriesActivity edit, ObjIntConsumer<AppCompatActivity> tap, int notebook) {
        // Deleting is confirmed first, so the refusal comes from the delete itself and not from
        // the dialog.
        tap.accept(edit, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.failed_delete_category), ShadowToast.getTextOfLatestToast());
        tap.accept(edit, R.id.moveItem);
        // The notebook picker appears before the move is refused, and the index picks the target
        // notebook.
        pickInList(latestAlert(), notebook);
        assertEquals(home.getString(R.string.failed_move_category), ShadowToast.getTextOfLatestToast());
    }

    private void switchNotebookFromTheFooter(int index) {
        // The footer button opens the notebook picker.
        home.findViewById(R.id.home_footer).performClick();
        pickInList(latestAlert(), index);
    }

    private EditCategoriesActivity openEditLists() {
        // The drawer's handler is called directly with the edit-lists item, and startNext then
        // builds the activity that Home started.
        home.onNavigationItemSelected(drawerMenu(home).findItem(R.id.nav_editCats));
        return TestSupport.startNext(home, EditCategoriesActivity.class).get();
    }

    private void selectDrawerItem(int index) {
        // Drawer indexes count the two extra rows, so lists start at HEADERS.
        home.onNavigationItemSelected(drawerMenu(home).getItem(index));
        idle();
    }

    /** Adds a task from the due-date list with the FAB; returns the list the editor opens on. */
    private String newTaskFromTheDueDateList() {
        selectDrawerItem(0);
        home.findViewById(R.id.fab).performClick();
        idle();
        // getLatestDialog may return an earlier dialog that is already closed, so only a dialog
        // still showing fails this.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing());
        return toolbarTitle(home);
    }

    /** The drawer's lists with both extra lists shown. */
    private List<String> lists(String... titles) {
        // Expects both extra lists shown, ahead of the given titles.
        List<String> all = new ArrayList<>(Arrays.asList(dueList, completedList));
        all.addAll(Arrays.asList(titles));
        return all;
    }

    private static ListView listView(EditCategoriesActivity edit) {
        // idle first, so rows changed by the last action are laid out before they are read.
        idle();
        return edit.findViewById(R.id.categoriesList);
    }

    /** The row of the list at that index (below the two header rows). */
    private static View row(EditCategoriesActivity edit, int index) {
        ListView list = listView(edit);
        // ListView children are only the rows on screen, so the first visible position is
        // subtracted; for index 1 with position 0 visible first, child 3 is used.
        return list.getChildAt(HEADERS + index - list.getFirstVisiblePosition());
    }

    private static void tapRow(EditCategoriesActivity edit, int index) {
        // tapItem takes the adapter position, so the two header rows are skipped here too.
        TestSupport.tapItem(listView(edit), HEADERS + index);
    }

    private static void longPressRow(EditCategoriesActivity edit, int index) {
        TestSupport.longPressItem(listView(edit), HEADERS + index);
    }

    private static View headerButton(EditCategoriesActivity edit, int header) {
        // Children 0 and 1 are the due-date and completed header rows.
        return listView(edit).getChildAt(header).findViewById(R.id.category_list_header_select);
    }

    /** Presses the drag handle of one row, moves it past the middle of another and lets go. */
    private static void dragHandle(EditCategoriesActivity edit, int from, int to) {
        ListView list = listView(edit);
        View handle = row(edit, from).findViewById(R.id.id_list_item_drag);
        assertTrue(handle.isShown());
        // The handle's bounds are moved into the ListView's coordinates, because touch events go
        // to the list.
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, rect);
        View target = row(edit, to);
        float x = rect.centerX();
        float y = rect.centerY();
        // The drop point is the gap between the two rows' tops plus a third of the target's
        // height. With the handle centred at 40, the from row's top at 100, the target's top at
        // 300 and its height at 90, endY is 40 + 200 + 30 = 270.
        float endY = y + (target.getTop() - row(edit, from).getTop()) + target.getHeight() / 3f;
        // All events share this down time; each move's time adds 16 ms per step.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten equal steps carry the touch from y to endY.
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x, y + (endY - y) * step / 10, 0));
        // Lifting at endY 200 ms after the down ends the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, endY, 0));
        idle();
    }

    private static List<String> rowTitles(EditCategoriesActivity edit) {
        ListView list = listView(edit);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header rows have no title view, so they are skipped and only list titles remain.
            TextView text = list.getChildAt(i).findViewById(R.id.category_list_item_text);
            if (text != null)
                titles.add(text.getText().toString());
        }
        return titles;
    }

    private static int shownColour(ColorRadioButton button) {
        // The button's background is a GradientDrawable, and the colour drawn is the default
        // colour of its fill.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    private static List<String> noteTitles(Category category) {
        List<String> titles = new ArrayList<>();
        // Titles come in the order of getNotes.
        for (Note note : category.getNotes())
            titles.add(note.getTitleMultiLine());
        return titles;
    }
}
