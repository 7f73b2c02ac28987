/*
 * Tests the single-list page of Home on one seeded list, Home with Pears, Apples and Figs. Each
 * test changes preferences or seeded notes through mSeed before startHome, acts on the page
 * through toolbar items, dialogs or row buttons, then checks both the titles on screen and the
 * stored notes found by title. Several tests restart Home or the whole process to prove changes
 * were saved. struck reads completion from the strike-through paint flag of a row's text.
 */
package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.click;
import static com.rensabex.whendo.TestSupport.dbTitles;
import static com.rensabex.whendo.TestSupport.findNote;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.latestAlert;
import static com.rensabex.whendo.TestSupport.pickInList;
import static com.rensabex.whendo.TestSupport.row;
import static com.rensabex.whendo.TestSupport.setDueDate;
import static com.rensabex.whendo.TestSupport.shownTitles;
import static com.rensabex.whendo.TestSupport.startHome;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/** The home list's own jobs: quick add, marks, expand, sort and the list menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    /**
     * The seeded provider, used to mark, date or nest notes by list and note index before Home is
     * built.
     */
    private DataProvider mSeed;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        mSeed = TestSupport.seedLists(new String[]{"Home", "Pears", "Apples", "Figs"});
    }

    private static SharedPreferences prefs() {
        // Default shared preferences of the application, where the settings under test are stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static QuickAddView quickAdd(HomeActivity activity) {
        Toolbar bottom = activity.findViewById(R.id.toolbar_bottom);
        // The quick-add box is the action view of a bottom toolbar item; tests turn
        // prefs_chk_quick_add on before using it.
        return (QuickAddView) bottom.getMenu().findItem(R.id.quickAddView).getActionView();
    }

    private static boolean struck(HomeActivity activity, String title) {
        TextView text = row(activity, title).findViewById(R.id.home_list_item_text);
        // Completed rows are drawn struck through; the bitwise test picks that flag out of the
        // others set on the paint.
        return (text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static void tapInRow(HomeActivity activity, String title, int viewId) {
        row(activity, title).findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void quickAddWithTheDueDateBarButtons() throws Exception {
        // commit is synchronous, so the setting is in place before Home starts.
        prefs().edit().putBoolean("prefs_chk_quick_add", true).commit();
        HomeActivity activity = startHome();
        QuickAddView quick = quickAdd(activity);
        View bar = activity.findViewById(R.id.toolbar_quickAdd_duedate);

        quick.getEditTextView().setText("Milk");
        idle();
        // Typing text shows the due-date bar under the box.
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.note_item_urgent).performClick();
        bar.findViewById(R.id.note_item_reminder).performClick();
        ReminderDialog reminder = (ReminderDialog) latestAlert();
        // The date picked in the reminder dialog goes to the note about to be added.
        setDueDate(reminder, 2031, Calendar.MARCH, 15);
        quick.findViewById(R.id.go_btn).performClick();
        idle();
        // After adding, the box is emptied and the bar hidden again.
        assertEquals("", quick.getText());
        assertEquals(View.GONE, bar.getVisibility());

        quick.getEditTextView().setText("Bread");
        idle();
        // Marking from the bar makes the next note start completed; IME Done then adds it as the
        // go button does.
        bar.findViewById(R.id.note_item_marked).performClick();
        quick.getEditTextView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        // New notes go on top, so the later Bread precedes Milk.
        assertEquals(asList("Bread", "Milk", "Pears", "Apples", "Figs"), shownTitles(activity));
        assertTrue(struck(activity, "Bread"));
        Note milk = findNote("Milk");
        assertTrue(milk.getUrgent());
        // Milk is not marked and Bread is not urgent, so bar choices do not carry over to the next
        // note.
        assertFalse(milk.getMarked());
        // Due dates are stored as day, month, year, with Calendar's zero-based month constant.
        assertArrayEquals(new int[]{15, Calendar.MARCH, 2031}, milk.getDueDate());
        assertTrue(findNote("Bread").getMarked());
        assertFalse(findNote("Bread").getUrgent());
    }

    @Test
    public void voiceInputLandsInTheQuickAddBox() throws Exception {
        prefs().edit().putBoolean("prefs_chk_quick_add", true).commit();
        // A recognizer activity is registered with the package manager so the voice button finds
        // one to start.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "org.example.speech";
        recognizer.activityInfo.name = "org.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        HomeActivity activity = startHome();
        QuickAddView quick = quickAdd(activity);

        quick.findViewById(R.id.voice_btn).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>(asList("Call mum", "Call Tom"));
        // Two candidates are returned; the box takes the first one.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        idle();
        assertEquals("Call mum", quick.getText());

        quick.findViewById(R.id.go_btn).performClick();
        idle();
        assertEquals(asList("Call mum", "Pears", "Apples", "Figs"), shownTitles(activity));
        // dbTitles(0) confirms Call mum was stored at the top of the list.
        assertEquals(asList("Call mum", "Pears", "Apples", "Figs"), dbTitles(0));
    }

    @Test
    public void markDoneFromTheList() throws Exception {
        HomeActivity activity = startHome();
        tapInRow(activity, "Apples", R.id.home_list_item_marked);
        assertTrue(struck(activity, "Apples"));
        assertFalse(struck(activity, "Pears"));
        assertTrue(findNote("Apples").getMarked());
        // A fresh Home still shows Apples struck, so the mark was saved.
        activity = startHome();
        assertTrue(struck(activity, "Apples"));

        tapInRow(activity, "Apples", R.id.home_list_item_marked);
        assertFalse(struck(activity, "Apples"));
        assertFalse(findNote("Apples").getMarked());
    }

    @Test
    public void markingARepeatingNoteAdvancesItsDateInsteadOfClosingIt() throws Exception {
        Calendar today = Calendar.getInstance();
        // Pears is due today and repeats daily.
        mSeed.setNoteReminder(0, 0, false, (Calendar) today.clone(), Note.RepeatType.DAILY, Note.RepeatTypeCustom.DONT_REPEAT,
                new ArrayList<Object>(), Note.ReminderType.DONT_REMIND, Note.ReminderTypeCustom.DONT_REMIND, 1, false);
        HomeActivity activity = startHome();
        tapInRow(activity, "Pears", R.id.home_list_item_marked);

        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        Note pears = findNote("Pears");
        assertFalse(pears.getMarked());
        // Marking a daily note moves its date on one day and leaves it open; Calendar handles
        // month and year rollover in the expected value.
        assertArrayEquals(new int[]{tomorrow.get(Calendar.DATE), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.YEAR)},
                pears.getDueDate());
        assertFalse(struck(activity, "Pears"));
    }

    @Test
    public void expandAndCollapseSubtasksPerRowAndAll() throws Exception {
        // Ripe becomes a subtask of Pears at note index 1.
        mSeed.insertSubNewNote(0, new int[]{0});
        mSeed.setNote(0, 1, "Ripe", "", false);
        HomeActivity activity = startHome();
        assertEquals(asList("Pears", "Ripe", "Apples", "Figs"), shownTitles(activity));

        tapInRow(activity, "Pears", R.id.home_list_item_expand);
        // Collapsing shows the hidden count as "(+1) " and stores the flag on the note.
        assertEquals(asList("(+1) Pears", "Apples", "Figs"), shownTitles(activity));
        assertFalse(findNote("Pears").getExpanded());

        View page = TestSupport.page(activity).getView();
        page.findViewById(R.id.home_expand_all).performClick();
        assertEquals(asList("Pears", "Ripe", "Apples", "Figs"), shownTitles(activity));
        assertTrue(findNote("Pears").getExpanded());
        page.findViewById(R.id.home_collapse_all).performClick();
        assertEquals(asList("(+1) Pears", "Apples", "Figs"), shownTitles(activity));
        assertFalse(findNote("Pears").getExpanded());
        // A fresh Home keeps the collapsed state.
        assertEquals(asList("(+1) Pears", "Apples", "Figs"), shownTitles(startHome()));
    }

    @Test
    public void sortTheList() throws Exception {
        HomeActivity activity = startHome();
        act(activity, R.id.sort);
        // The dialog row is picked by the enum ordinal, so the option order must match
        // Category.SortBy.
        pickInList(latestAlert(), Category.SortBy.ALPHABETIC.ordinal());
        assertEquals(asList("Apples", "Figs", "Pears"), shownTitles(activity));
        TextView header = TestSupport.page(activity).getView().findViewById(R.id.home_header_text);
        // The header text ends with the fourth entry of sort_by_options.
        assertTrue(header.getText().toString().endsWith(activity.getResources().getStringArray(R.array.sort_by_options)[3]));

        // Restarting the process before reading shows the sort is stored on the list itself.
        TestSupport.restartProcess();
        assertEquals(Category.SortBy.ALPHABETIC,
                DataProvider.getNotebooks(activity, "localDb").get(0).getCategory(0).getSortBy());
        assertEquals(asList("Apples", "Figs", "Pears"), shownTitles(TestSupport.startHome()));
    }

    @Test
    public void showAndHideCompleted() throws Exception {
        mSeed.setNoteMarked(0, 1, null, false);
        HomeActivity activity = startHome();
        act(activity, R.id.showMarked);
        assertEquals(asList("Pears", "Figs"), shownTitles(activity));
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(prefs().getBoolean("prefs_chk_show_complete", true));
        act(activity, R.id.showMarked);
        assertEquals(asList("Pears", "Apples", "Figs"), shownTitles(activity));
        assertTrue(prefs().getBoolean("prefs_chk_show_complete", false));
    }

    @Test
    public void removeAllCompleted() throws Exception {
        mSeed.setNoteMarked(0, 1, null, false);
        HomeActivity activity = startHome();
        act(activity, R.id.removeMarked);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Remove completed deletes Apples from the store as well as from the screen.
        assertEquals(asList("Pears", "Figs"), shownTitles(activity));
        assertEquals(asList("Pears", "Figs"), dbTitles(0));
    }

    @Test
    public void uncheckAllCompleted() throws Exception {
        mSeed.setNoteMarked(0, 1, null, false);
        mSeed.setNoteMarked(0, 2, null, false);
        HomeActivity activity = startHome();
        act(activity, R.id.unCheckMarked);
        // Unchecking clears both marked notes at once.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(struck(activity, "Apples"));
        assertFalse(struck(activity, "Figs"));
        assertFalse(findNote("Apples").getMarked());
        assertFalse(findNote("Figs").getMarked());
    }

    @Test
    public void sendTheWholeListAsText() throws Exception {
        HomeActivity activity = startHome();
        act(activity, R.id.send);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // Titles appear in list order in the sent text.
        assertTrue(text, text.indexOf("Pears") < text.indexOf("Apples") && text.indexOf("Apples") < text.indexOf("Figs"));
        // indexOf gives -1 for a missing title, which would still pass the comparisons above, so
        // Pears is checked to be present.
        assertTrue(text, text.indexOf("Pears") >= 0);
    }
}
