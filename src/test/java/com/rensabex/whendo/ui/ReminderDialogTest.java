/*
 * Robolectric tests that drive the due time, reminder and repeat dialogs through real taps and
 * then check the stored Note and the alarm queued for it. Each test restarts the process, seeds
 * notes with start, builds HomeActivity, and reaches a dialog from the editor, the quick-add bar
 * or the list's action mode. Every helper runs the main looper idle after its tap, so work the app
 * posts has finished before the next assert. TestSupport.alarm(0) is read as the note reminder's
 * alarm, and null there means none is scheduled.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Due date, time, reminder and repeat are set through ReminderDialog, RemindDialog and
 * RepeatDialog from the editor, the quick-add bar and the list's action mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderDialogTest {
    private Application app;
    /**
     * Set by start; homeFragment, rowIndex and openEditor read it, so they only work after start
     * has run.
     */
    private HomeActivity home;
    /**
     * One pager view that shows the home list pages through HomeSectionsPagerAdapter and, once a
     * row is tapped, the editor pages through NoteSectionsPagerAdapter; each helper casts the
     * adapter it expects.
     */
    private MyViewPager pager;

    @Before
    public void setUp() throws Exception {
        // start calls restartProcess again after seeding, so the activity it builds begins from
        // the notes just stored.
        TestSupport.restartProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theEditorSetsATimeWithAReminderThenAPresetAndACustomReminder() throws Exception {
        start("Buy milk");
        NoteFragment editor = openEditor("Buy milk");

        // A time three hours ahead on a note with no date: today, or tomorrow past midnight
        Calendar due = Calendar.getInstance();
        // The picker sets only hour and minute, so seconds and milliseconds are cleared to match
        // what is stored: for example 14:07:33.512 plus three hours becomes 17:07:00.000.
        due.add(Calendar.HOUR_OF_DAY, 3);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // Shows the editor's reminder bar, whose time row is the R.id.time view tapped next.
        editor.getView().findViewById(R.id.note_item_reminder).performClick();
        pickTime(editor.getView().findViewById(R.id.time), due);
        Note note = TestSupport.findNote("Buy milk");
        // Equal milliseconds also prove the right day was chosen, not just the hour and minute.
        assertEquals(due.getTimeInMillis(), note.getDueTime().getTimeInMillis());
        assertEquals(Note.ReminderType.ON_TIME, note.getReminderType());
        // ON_TIME schedules the alarm exactly at the due time.
        assertEquals(due.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);

        // RemindDialog: the preset row of ReminderType FIFTEEN_MINS
        TextView reminder = editor.getView().findViewById(R.id.reminder);
        reminder.performClick();
        // The preset rows sit in ReminderType ordinal order, so the ordinal doubles as the row
        // position.
        clickRow(latestAlertDialog(), R.id.remind_list, Note.ReminderType.FIFTEEN_MINS.ordinal());
        assertEquals(Note.ReminderType.FIFTEEN_MINS, TestSupport.findNote("Buy milk").getReminderType());
        // Fifteen minutes is 15 * 60000 = 900000 ms before the due time.
        assertEquals(due.getTimeInMillis() - 15 * 60000L, TestSupport.alarm(0).triggerAtTime);

        // RemindDialog: the custom row, 2 hours
        reminder.performClick();
        AlertDialog remind = latestAlertDialog();
        // Position 7 is the custom row, just past the presets.
        clickRow(remind, R.id.remind_list, 7);
        // Type position 1 is the hours unit, read back below as CUSTOM_HR.
        select(remind, R.id.spinner_pick_type, 1);
        // The number spinner starts at 1, so position 1 means a count of 2.
        select(remind, R.id.spinner_pick_number, 1);
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the positive button's posted work saves the note and reschedules before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        note = TestSupport.findNote("Buy milk");
        // getReminderTypeCustom returns the unit and writes the count into this one-element array.
        int[] count = new int[1];
        assertEquals(Note.ReminderType.CUSTOM, note.getReminderType());
        assertEquals(Note.ReminderTypeCustom.CUSTOM_HR, note.getReminderTypeCustom(count));
        assertEquals(2, count[0]);
        // Two hours is 2 * 3600000 = 7200000 ms before the due time.
        assertEquals(due.getTimeInMillis() - 2 * 3600000L, TestSupport.alarm(0).triggerAtTime);
        // The positive button also dismisses the dialog.
        assertTrue(!remind.isShowing());

        // Unsetting the reminder leaves nothing to remind of: the alarm goes
        editor.getView().findViewById(R.id.unset_reminder).performClick();
        assertEquals(Note.ReminderType.DONT_REMIND, TestSupport.findNote("Buy milk").getReminderType());
        // With DONT_REMIND no alarm is left at index 0.
        assertNull(TestSupport.alarm(0));
    }

    @Test
    public void repeatDialogSetsAPresetAndACustomWeeklyRepeat() throws Exception {
        // Starts the app on this note alone and returns the repeat row of its open editor.
        TextView repeat = openRepeatRow("Water plants");

        repeat.performClick();
        clickRow(latestAlertDialog(), R.id.repeat_list, Note.RepeatType.DAILY.ordinal());
        Note note = TestSupport.findNote("Water plants");
        assertEquals(Note.RepeatType.DAILY, note.getRepeatType());
        // A repeat is stored with a due date; the DAILY choice fills one in on a note that had
        // none.
        assertNotNull("a repeat needs a due date", note.getDueDate());

        // The presets name the note's own day, and the chosen one reads the same on the note
        Calendar day = Calendar.getInstance();
        // getDueDate holds day, month and year at indexes 0, 1 and 2; they go straight into
        // Calendar.set(year, month, date).
        day.set(note.getDueDate()[2], note.getDueDate()[1], note.getDueDate()[0]);
        // "EEE" gives the short weekday name that the preset rows print.
        String weekday = DateFormat.format("EEE", day).toString();
        repeat.performClick();
        ListAdapter rows = ((ListView) latestAlertDialog().findViewById(R.id.repeat_list)).getAdapter();
        // Rows 3 to 6 are the weekly, monthly-by-weekday, monthly-by-date and yearly presets, each
        // worded from the note's own day.
        assertEquals("Weekly (every " + weekday + ")", rows.getItem(3));
        // The week-of-month word varies with the day, so any lowercase word is accepted before the
        // weekday.
        assertTrue(rows.getItem(4).toString().matches("Monthly \\(every [a-z]+ " + weekday + "\\)"));
        assertEquals("Monthly (on day " + day.get(Calendar.DAY_OF_MONTH) + ")", rows.getItem(5));
        assertEquals("Yearly (on " + DateFormat.format("dd MMM", day) + ")", rows.getItem(6));
        // MONTHLY_DATE's ordinal is row 5, the "Monthly (on day N)" row checked above.
        clickRow(latestAlertDialog(), R.id.repeat_list, Note.RepeatType.MONTHLY_DATE.ordinal());
        assertEquals(rows.getItem(5), repeat.getText().toString());
        // The editor's second alert line shows the same words as the row that was chosen.
        assertEquals(rows.getItem(5), ((TextView) TestSupport.editor(home).getView().findViewById(R.id.note_item_reminder_alert2)).getText().toString());

        // Custom by calendar: every 2 weeks on Monday and Wednesday
        AlertDialog dialog = customRepeat(repeat);
        // Type position 1 is the weekly mode; its weekday buttons in repeat_week1 must then show.
        select(dialog, R.id.spinner_pick_type, 1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.repeat_week1).getVisibility());
        dialog.findViewById(R.id.repeat_week_mon).performClick();
        dialog.findViewById(R.id.repeat_week_wed).performClick();
        // Position 1 again means a count of 2, so the repeat is every 2 weeks.
        select(dialog, R.id.spinner_pick_number, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        note = TestSupport.findNote("Water plants");
        // getRepeatTypeCustom fills this list: index 0 holds the count and index 1 a boolean[7] of
        // weekdays.
        List<Object> data = new ArrayList<>();
        assertEquals(Note.RepeatType.CUSTOM, note.getRepeatType());
        assertEquals(Note.RepeatTypeCustom.CUSTOM_WEEKLY, note.getRepeatTypeCustom(data));
        assertEquals(2, data.get(0));
        // Monday is index 0 and Wednesday index 2, so the weekday array starts on Monday.
        assertTrue(Arrays.equals(new boolean[]{true, false, true, false, false, false, false}, (boolean[]) data.get(1)));
        // After a custom choice the repeat row shows a description rather than staying blank.
        assertFalse(repeat.getText().toString().isEmpty());
    }

    @Test
    public void theTimeIntervalRepeatIsPaid() throws Exception {
        TextView repeat = openRepeatRow("Stretch");

        // Unpaid: choosing the interval mode shows the upgrade dialog and closes the repeat dialog
        AlertDialog dialog = customRepeat(repeat);
        // Due-choice position 1 is the time-interval mode that is counted from completion.
        select(dialog, R.id.spinner_due_choice, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeProDialog);
        // Without the paid flag the upgrade dialog opens and the repeat dialog closes, so nothing
        // is saved.
        assertFalse(dialog.isShowing());
        List<Object> data = new ArrayList<>();
        // The check goes by the name suffix, so no interval type of any unit was stored.
        assertFalse(TestSupport.findNote("Stretch").getRepeatTypeCustom(data).name().endsWith("_INTERVAL"));

        // Paid: every 3 days from completion
        app.getSharedPreferences("com.rensabex.whendo.HomeActivity.PaidFeatures", Context.MODE_PRIVATE)
                .edit().putBoolean("PaidFeatures_1", true).apply();
        dialog = customRepeat(repeat);
        select(dialog, R.id.spinner_due_choice, 1);
        // Position 2 means a count of 3.
        select(dialog, R.id.spinner_pick_number, 2);
        // With the flag set, choosing the interval mode no longer closes the dialog.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Note.RepeatTypeCustom.CUSTOM_DAILY_INTERVAL, TestSupport.findNote("Stretch").getRepeatTypeCustom(data));
        assertEquals(3, data.get(0));
    }

    @Test
    public void theQuickAddBarAddsANoteWithItsReminder() throws Exception {
        // Must be set before start so that HomeActivity builds the bottom bar with the quick-add
        // view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_chk_quick_add", true).apply();
        start();
        Toolbar bar = home.findViewById(R.id.toolbar_bottom);
        // The quick-add box is the action view of a bottom toolbar menu item.
        QuickAddView quickAdd = (QuickAddView) bar.getMenu().findItem(R.id.quickAddView).getActionView();
        quickAdd.getEditTextView().setText("Call mum");
        // Typing a title shows the quick-add due bar.
        shadowOf(Looper.getMainLooper()).idle();
        View dueBar = home.findViewById(R.id.toolbar_quickAdd_duedate);
        assertEquals(View.VISIBLE, dueBar.getVisibility());

        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 1);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        dueBar.findViewById(R.id.note_item_reminder).performClick();
        AlertDialog dialog = latestAlertDialog();
        // Unlike the editor's inline rows, the quick-add path opens a full ReminderDialog, so the
        // positive button must be pressed to keep the time.
        assertTrue(dialog instanceof ReminderDialog);
        pickTime(dialog.findViewById(R.id.time), due);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The go button adds the note with the due time held by the due bar.
        quickAdd.findViewById(R.id.go_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The new note goes to the top row.
        assertEquals("Call mum", rowText(0));
        assertEquals("", quickAdd.getText());
        assertEquals(View.GONE, dueBar.getVisibility());
        // After the add, the bar's text is cleared, the bar hides and its pending note loses its
        // due date, so the next note starts blank.
        assertNull(((QuickAddViewDueDate) dueBar).getNote().getDueDate());
        Note note = TestSupport.findNote("Call mum");
        assertEquals(due.getTimeInMillis(), note.getDueTime().getTimeInMillis());
        assertEquals(Note.ReminderType.ON_TIME, note.getReminderType());
        assertEquals(due.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
    }

    @Test
    public void theActionModeSetsADateAndTimeOnTheSelectedNotesButNotOnADoneOne() throws Exception {
        // start puts each title on top, so "First" ends at row 0, "Second" at row 1 and "Done one"
        // at row 2.
        start("Done one", "Second", "First");
        // Marks the note at index 2 done; the later asserts show that this is "Done one".
        DataProvider.getInstance().setNoteMarked(0, 2, null, false);
        HomeFragment list = homeFragment();
        // refresh redraws the list so the done mark shows before the rows are used.
        list.refresh();
        shadowOf(Looper.getMainLooper()).idle();

        // Select "First" and "Second", then Set date: the date in three days, at 10:30
        list.mListview.getOnItemLongClickListener().onItemLongClick(list.mListview, list.mListview.getChildAt(0), 0, 0);
        // In action mode a click adds "Second" to the selection.
        list.mListview.performItemClick(list.mListview.getChildAt(1), 1, 1);
        Toolbar bottom = home.findViewById(R.id.toolbar_bottom);
        bottom.getMenu().performIdentifierAction(R.id.setDateItem, 0);
        AlertDialog dialog = latestAlertDialog();
        Calendar due = Calendar.getInstance();
        // Three days ahead at 10:30:00.000, cleared below the minute because the pickers set
        // nothing finer.
        due.add(Calendar.DATE, 3);
        due.set(Calendar.HOUR_OF_DAY, 10);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        dialog.findViewById(R.id.due_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moves the picker away from today, so the neutral button has something to undo.
        datePicker.updateDate(2001, 0, 1);
        // "Today" moves the picker back to today and keeps it open
        datePicker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Calendar today = Calendar.getInstance();
        assertTrue(datePicker.isShowing());
        assertEquals(today.get(Calendar.DATE), datePicker.getDatePicker().getDayOfMonth());
        assertEquals(today.get(Calendar.YEAR), datePicker.getDatePicker().getYear());
        // Calendar and DatePicker both count months from 0, so due's fields can be passed straight
        // in.
        datePicker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(dialog.findViewById(R.id.time), due);
        // One positive press applies the date and time to every selected note.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String title : new String[]{"First", "Second"}) {
            Note note = TestSupport.findNote(title);
            assertEquals(title, due.getTimeInMillis(), note.getDueTime().getTimeInMillis());
            assertEquals(title, Note.ReminderType.ON_TIME, note.getReminderType());
        }
        // Both notes share one due time, so the first alarm fires then.
        assertEquals(due.getTimeInMillis(), TestSupport.alarm(0).triggerAtTime);
        assertNull(TestSupport.findNote("Done one").getDueDate());

        // A done note is refused
        int done = rowIndex("Done one");
        list.mListview.getOnItemLongClickListener().onItemLongClick(list.mListview, list.mListview.getChildAt(done), done, done);
        // Kept so the check below can prove that no new dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        bottom.getMenu().performIdentifierAction(R.id.setDateItem, 0);
        assertEquals(app.getString(R.string.note_marked), ShadowToast.getTextOfLatestToast());
        // The same dialog object as before means Set date showed nothing for a done note.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    /** Fills the local database with notes (the last at the top) and starts the app on it. */
    private void start(String... titles) throws Exception {
        // Gets the provider over the local database before any activity exists, so the notes can
        // be stored first.
        DataProvider dp = DataProvider.getInstance(app, app.getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE));
        for (String title : titles) {
            // Each new note is added at index 0 of list 0 and then titled, so later titles end up
            // above earlier ones.
            dp.addNewNote(0, "");
            dp.setNote(0, 0, title, "", false);
        }
        // Restarts after seeding, so the activity built next starts from the stored notes.
        TestSupport.restartProcess();
        // setup takes the activity through create, start and resume before the idle below.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pager = home.findViewById(R.id.pager);
    }

    private HomeFragment homeFragment() {
        // Only works while the pager carries the home adapter; after openEditor the cast fails.
        return ((HomeSectionsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    private int rowIndex(String title) {
        ListView list = homeFragment().mListview;
        // Only rows laid out as child views are searched, so a note scrolled off screen ends in
        // the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.home_list_item_text);
            if (text != null && text.getText().toString().equals(title))
                return i;
        }
        throw new AssertionError("no row " + title);
    }

    private String rowText(int row) {
        // The row is a child index, which equals the list position only while the list is scrolled
        // to the top.
        return ((TextView) homeFragment().mListview.getChildAt(row).findViewById(R.id.home_list_item_text)).getText().toString();
    }

    /** Taps the list row of the note and gives the editor page that opens. */
    private NoteFragment openEditor(String title) {
        int row = rowIndex(title);
        ListView list = homeFragment().mListview;
        // The click carries the row's item id, as a real tap would.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle the same pager carries the editor adapter and sits on the tapped note.
        NoteFragment editor = ((NoteSectionsPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        assertEquals(title, editor.getNotesTextViewTitle().getText().toString());
        return editor;
    }

    /** Starts the app on one note, opens it in the editor, shows its reminder bar and gives the repeat row. */
    private TextView openRepeatRow(String title) throws Exception {
        start(title);
        NoteFragment editor = openEditor(title);
        // Tapping the reminder row shows the reminder bar, which holds the repeat row.
        editor.getView().findViewById(R.id.note_item_reminder).performClick();
        return editor.getView().findViewById(R.id.repeat);
    }

    /** Opens RepeatDialog from the repeat row and taps its custom row. */
    private static AlertDialog customRepeat(TextView repeat) {
        repeat.performClick();
        AlertDialog dialog = latestAlertDialog();
        // Position 7 is the custom row, as in the reminder list.
        clickRow(dialog, R.id.repeat_list, 7);
        return dialog;
    }

    /** Taps the time row and sets the picker to the hour and minute of time. */
    private static void pickTime(View timeRow, Calendar time) {
        timeRow.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only hour and minute are set; the date stays whatever the dialog already holds.
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the time set by the picker reaches the note before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlertDialog() {
        // Idle first so a dialog shown through a posted call is already the latest; if the latest
        // dialog is not an AlertDialog, the cast throws.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps row position of the dialog's list, scrolled into view. */
    private static void clickRow(AlertDialog dialog, int listId, int position) {
        ListView list = dialog.findViewById(listId);
        // setSelection scrolls the row into view so it exists as a child view.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A child index counts from the first visible row: position 7 with row 3 first visible is
        // child 4.
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Idle so the spinner's selection reaches the dialog before the next step reads or taps
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
