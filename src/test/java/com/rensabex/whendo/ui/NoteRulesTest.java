package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.click;
import static com.rensabex.whendo.TestSupport.dbTitles;
import static com.rensabex.whendo.TestSupport.editor;
import static com.rensabex.whendo.TestSupport.findNote;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.latestAlert;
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
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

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

/** Issue 3: the rules that the note jobs rest on. */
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

    private static void longPress(HomeActivity activity, String title) {
        row(activity, title).performLongClick();
        idle();
    }

    private static void bottom(HomeActivity activity, int id) {
        Toolbar bar = activity.findViewById(R.id.toolbar_bottom);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private void addSubtask(int parent, String title) {
        int[] at = {parent};
        mSeed.insertSubNewNote(0, at);
        mSeed.setNote(0, at[0], title, "", false);
    }

    @Test
    public void newNotesGoBelowTheLastTopNoteWhenNewAtTopIsOff() throws Exception {
        prefs().edit().putBoolean("prefs_chk_new_task", false).putBoolean("prefs_chk_quick_add", true).commit();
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
        ListView list = TestSupport.list(activity);
        View handle = row(activity, "Pears").findViewById(R.id.id_list_item_drag);
        Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, at);
        int below = row(activity, "Figs").getBottom() - 2;
        touch(list, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY());
        touch(list, MotionEvent.ACTION_MOVE, at.centerX(), below);
        touch(list, MotionEvent.ACTION_UP, at.centerX(), below);
        assertEquals(asList("Apples", "Figs", "Pears", "Ripe"), shownTitles(activity));
        assertEquals(asList("Apples", "Figs", "Pears", "Ripe"), dbTitles(0));

        tapRow(activity, "Pears");
        bottom(activity, R.id.moveItem);
        pickInList(latestAlert(), 1);
        assertEquals(asList("Apples", "Figs"), shownTitles(activity));
        assertEquals(asList("Pears", "Ripe", "Report"), dbTitles(1));
        assertEquals("Pears", findNote("Ripe").getParent().getTitleMultiLine());

        activity = startHome();
        TestSupport.drawer(activity, 3);
        longPress(activity, "Pears");
        bottom(activity, R.id.deleteItem);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Report"), shownTitles(activity));
        assertEquals(asList("Report"), dbTitles(1));
    }

    @Test
    public void doneNotesWithCompletedAtTheBottom() throws Exception {
        prefs().edit().putBoolean("prefs_chk_completed_bottom", true).commit();
        HomeActivity activity = startHome();
        row(activity, "Pears").findViewById(R.id.home_list_item_marked).performClick();
        assertEquals(asList("Apples", "Figs", "Pears"), shownTitles(activity));
        assertTrue(findNote("Pears").getMarked());

        longPress(activity, "Pears");
        bottom(activity, R.id.indentInItem);
        assertEquals(activity.getString(R.string.note_completed), ShadowToast.getTextOfLatestToast());
        bottom(activity, R.id.setDateItem);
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
        pager.setCurrentItem(1);
        idle();
        assertEquals("Pears", editor(activity).getNotesTextViewTitle().getText().toString());
        assertEquals(asList("Pears", "Apples", "Figs"), dbTitles(0));

        prefs().edit().putString("prefs_list_scroll_view", "2").commit();
        editor(activity).getNotesTextViewTitle().setText("Lost");
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(0);
        idle();
        assertEquals("Pears", editor(activity).getNotesTextViewTitle().getText().toString());
        assertEquals(asList("Pears", "Apples", "Figs"), dbTitles(0));
    }

    private static void touch(ListView list, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
