/*
 * Robolectric tests of the settings screen opened from Home's drawer, and of the help screen. Each
 * setting is changed through real taps on the preference, then checked three ways: the stored
 * SharedPreferences value, the summary shown on the screen, and the effect elsewhere, such as the
 * restarted Home's list, the status-bar notification, a sync alarm or files in Downloads.
 * openSettings runs the storage-permission request first while the permission is not held. Leaving
 * the screen by Back or Up finishes it and makes Home start a new instance of itself, which
 * backToHome and restartedHome check before returning it.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The settings screen, opened from HomeActivity's drawer, and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Key of the status-bar switch; it is also the notification's tag, and its hashCode the
     * notification id.
     */
    private static final String STATUS_BAR = "prefs_chk_status_bar";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private SharedPreferences prefs;
    /**
     * Built before each test, because settings and help are only reached through its drawer.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void themeQuickAddAndNotebookBarChangedOnTheScreenApplyWhenHomeRestarts() {
        SettingsActivity settings = openSettings(true);
        SettingsFragment screen = screen(settings);
        // The theme's starting summary is Light.
        assertEquals(app.getString(R.string.str_light), screen.findPreference("prefs_list_theme").getSummary().toString());
        // Value "2" is the dark theme, as the summary below then shows.
        choose(screen, "prefs_list_theme", "2");
        toggle(screen, "prefs_chk_quick_add");
        toggle(screen, "prefs_chk_nb_btn");

        assertEquals(app.getString(R.string.str_dark), screen.findPreference("prefs_list_theme").getSummary().toString());
        assertEquals("2", prefs.getString("prefs_list_theme", "1"));
        assertTrue(prefs.getBoolean("prefs_chk_quick_add", false));
        assertTrue(prefs.getBoolean("prefs_chk_nb_btn", false));

        // These settings apply only in the new Home that leaving the screen starts.
        HomeActivity restarted = backToHome(settings);
        TextView footer = restarted.findViewById(R.id.home_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // With the dark theme the footer is drawn in background_dark.
        assertEquals(ResourcesCompat.getColor(app.getResources(), R.color.background_dark, null),
                ((ColorDrawable) footer.getBackground()).getColor());
        Toolbar bottom = restarted.findViewById(R.id.toolbar_bottom);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // With quick-add on, the bottom toolbar carries the quick-add item.
        assertNotNull(bottom.getMenu().findItem(R.id.quickAddView));
    }

    @Test
    public void dateFormat24hFontSizeAndCompletedAtBottomChangedOnTheScreenShowInTheRestartedList() {
        // Ten days ahead at 14:30, a time that reads differently in 24-hour and 12-hour form.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 10);
        due.set(Calendar.HOUR_OF_DAY, 14);
        due.set(Calendar.MINUTE, 30);
        DataProvider dp = DataProvider.getInstance();
        addNote("Dentist");
        // Stores the due date and time with no repeat and no reminder.
        dp.setNoteReminder(0, 0, true, due, Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT,
                new ArrayList<>(), Note.ReminderType.DONT_REMIND, Note.ReminderTypeCustom.DONT_REMIND, 0, false);
        addNote("Done");
        // Marks the newest note, "Done", done; it is still on top before the setting changes.
        dp.setNoteMarked(0, 0, null, false);
        assertEquals(Arrays.asList("Done", "Dentist"), TestSupport.dbTitles(0));

        SettingsActivity settings = openSettings(true);
        SettingsFragment screen = screen(settings);
        choose(screen, "prefs_list_date_format", "2");
        choose(screen, "prefs_list_font_size", "2");
        toggle(screen, "prefs_chk_24hr");
        toggle(screen, "prefs_chk_completed_bottom");
        assertEquals("2", prefs.getString("prefs_list_date_format", "1"));
        assertEquals("2", prefs.getString("prefs_list_font_size", "1"));
        assertTrue(prefs.getBoolean("prefs_chk_24hr", false));
        assertTrue(prefs.getBoolean("prefs_chk_completed_bottom", false));

        HomeActivity restarted = backToHome(settings);
        // With completed-at-bottom on, "Done" falls below "Dentist".
        assertEquals(Arrays.asList("Dentist", "Done"), TestSupport.shownTitles(restarted));
        View row = TestSupport.row(restarted, "Dentist");
        // Date-format value "2" writes the due date as "EEE, MMM dd, yyyy".
        assertEquals(DateFormat.format("EEE, MMM dd, yyyy", due).toString(),
                ((TextView) row.findViewById(R.id.home_list_item_remind_text2)).getText().toString());
        // With 24-hour on, the time reads ", 14:30".
        assertEquals(", 14:30", ((TextView) row.findViewById(R.id.home_list_item_remind_text4)).getText().toString());
        // Font-size value "2" gives 18sp, compared in pixels through the display metrics, with a
        // small tolerance.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()),
                ((TextView) row.findViewById(R.id.home_list_item_text)).getTextSize(), 0.01f);
    }

    @Test
    public void backAndSwipeSetToDiscardOnTheScreenLeaveEditsUnsavedInTheRestartedEditor() {
        addNote("Second");
        addNote("First");
        SettingsActivity settings = openSettings(true);
        SettingsFragment screen = screen(settings);
        // Value "2" for Back and for swiping makes them discard edits instead of saving.
        choose(screen, "prefs_list_back_button", "2");
        choose(screen, "prefs_list_scroll_view", "2");
        assertEquals("2", prefs.getString("prefs_list_back_button", "1"));
        assertEquals("2", prefs.getString("prefs_list_scroll_view", "1"));
        assertEquals(app.getString(R.string.prefs_back_button_cancel), screen.findPreference("prefs_list_back_button").getSummary().toString());

        HomeActivity restarted = backToHome(settings);
        TestSupport.tapRow(restarted, "First");
        TestSupport.editor(restarted).getNotesTextViewTitle().setText("First edited");
        ViewPager pager = restarted.findViewById(R.id.pager);
        // Swipes to the next editor page without saving the edited title.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        idle();
        // The store still holds "First", so the swipe discarded the edit.
        assertEquals(Arrays.asList("First", "Second"), TestSupport.dbTitles(0));
        EditText second = TestSupport.editor(restarted).getNotesTextViewTitle();
        assertEquals("Second", second.getText().toString());
        second.setText("Second edited");
        // Back also discards, so neither edit reaches the list or the store.
        restarted.onBackPressed();
        idle();
        assertEquals(Arrays.asList("First", "Second"), TestSupport.shownTitles(restarted));
        assertEquals(Arrays.asList("First", "Second"), TestSupport.dbTitles(0));
    }

    @Test
    public void statusBarNotificationAndItsFontApplyAtOnceEvenWithoutStoragePermission() throws Exception {
        // Denies storage; the screen still opens after a toast asking for the permission.
        SettingsActivity settings = openSettings(false);
        assertEquals(app.getString(R.string.request_permission_storage), ShadowToast.getTextOfLatestToast());
        SettingsFragment screen = screen(settings);
        Preference font = screen.findPreference("prefs_list_status_bar_font");
        // The font setting is disabled while the status-bar switch is off.
        assertFalse(font.isEnabled());
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        toggle(screen, "prefs_chk_status_bar");
        assertTrue(prefs.getBoolean("prefs_chk_status_bar", false));
        assertTrue(font.isEnabled());
        // The starting font is not white, so the change below can be seen.
        assertNotEquals(Color.WHITE, statusBarTextColor());

        // A new font redraws the notification at once.
        choose(screen, "prefs_list_status_bar_font", "3");
        assertEquals("3", prefs.getString("prefs_list_status_bar_font", "1"));
        assertEquals(app.getString(R.string.prefs_status_bar_font_white), font.getSummary().toString());
        // The redraw shows with no restart.
        assertEquals(Color.WHITE, statusBarTextColor());

        toggle(screen, "prefs_chk_status_bar");
        assertFalse(prefs.getBoolean("prefs_chk_status_bar", true));
        assertFalse(font.isEnabled());
        // Turning the switch off cancels the notification with this tag and id.
        assertNull(notifications.getNotification(STATUS_BAR, STATUS_BAR.hashCode()));
    }

    @Test
    public void autoSyncAlarmFollowsBothSyncSettingsAndTheReopenedScreenKeepsTheDependency() {
        SettingsFragment screen = screen(openSettings(true));
        Preference auto = screen.findPreference("prefs_chk_sync_auto");
        assertTrue(auto.isEnabled());
        // TestSupport.alarm(2) is read as the auto-sync alarm; none is scheduled before the switch
        // is on.
        assertNull(TestSupport.alarm(2));

        toggle(screen, "prefs_chk_sync_auto");
        assertTrue(prefs.getBoolean("prefs_chk_sync_auto", false));
        // Auto-sync repeats hourly.
        assertEquals(AlarmManager.INTERVAL_HOUR, TestSupport.alarm(2).getIntervalMs());
        // Sync value "2" turns sync off, which cancels the alarm and disables the auto switch that
        // depends on it.
        choose(screen, "prefs_list_sync", "2");
        assertEquals("2", prefs.getString("prefs_list_sync", "1"));
        assertEquals(app.getString(R.string.prefs_sync_off), screen.findPreference("prefs_list_sync").getSummary().toString());
        assertNull(TestSupport.alarm(2));
        assertFalse(auto.isEnabled());

        // A new screen must rebuild the disabled state from the stored values while the switch
        // stays checked.
        screen = screen(openSettings(true));
        auto = screen.findPreference("prefs_chk_sync_auto");
        assertFalse(auto.isEnabled());
        assertTrue(((SwitchPreferenceCompat) auto).isChecked());
        // Setting sync back to "1" enables the switch and schedules the hourly alarm again.
        choose(screen, "prefs_list_sync", "1");
        assertTrue(auto.isEnabled());
        assertEquals(AlarmManager.INTERVAL_HOUR, TestSupport.alarm(2).getIntervalMs());
    }

    @Test
    public void silentPickedForTheRingtoneIsStoredAndRemindersGetASilentChannel() throws Exception {
        SettingsActivity settings = openSettings(true);
        Preference tone = screen(settings).findPreference("prefs_list_ringtone");
        tone.performClick();
        // The ringtone setting starts the system picker for a result instead of showing its own
        // list.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker opens on the default notification sound as the current choice.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // The picker answers silent with no picked URI.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        // Silent is stored as an empty string, not as a missing key.
        assertEquals("", prefs.getString("prefs_list_ringtone", null));
        assertEquals(app.getString(R.string.prefs_ringtone_silent), tone.getSummary().toString());

        Calendar due = Calendar.getInstance();
        // Five minutes ahead, so the reminder is set in the future.
        due.add(Calendar.MINUTE, 5);
        addNote("Call Bob");
        DataProvider.getInstance().setNoteReminder(0, 0, true, due, Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT,
                new ArrayList<>(), Note.ReminderType.ON_TIME, Note.ReminderTypeCustom.DONT_REMIND, 0, false);
        ShadowAlarmManager.ScheduledAlarm reminder = TestSupport.alarm(0);
        // Sends the alarm's PendingIntent directly instead of waiting for the time to come.
        reminder.operation.send();
        idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Call Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        Uri sound = manager.getNotificationChannel(shown.getChannelId()).getSound();
        // Either no sound or an empty URI counts as silent.
        assertTrue("a silent channel, not " + sound, sound == null || Uri.EMPTY.equals(sound));
    }

    @Test
    public void restoreBringsBackTheLocalDatabaseThatBackupSaved() {
        // The title every list gets in a new local database.
        String myList = app.getString(R.string.db_category_myCategory);
        SettingsActivity settings = openSettings(true);
        SettingsFragment screen = screen(settings);
        // Export is disabled while the local database is in use.
        assertFalse(screen.findPreference("prefs_export").isEnabled());
        screen.findPreference("prefs_restore").performClick();
        // Restore with no backup in Downloads fails.
        assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());

        screen.findPreference("prefs_backup").performClick();
        assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
        // The backup is saved as localDb.db in the public Downloads folder.
        assertTrue(new File(downloads(), "localDb.db").exists());
        DataProvider.getInstance().setCategory(0, "Changed", Color.TRANSPARENT);
        // Read from the store, so the change reached the database itself.
        assertEquals("Changed", firstListTitle());

        screen.findPreference("prefs_restore").performClick();
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        assertEquals(myList, firstListTitle());
        // Restore also refreshes the provider, not only the file.
        assertEquals(myList, DataProvider.getInstance().getCategory(0).getTitle());
        up(settings);
        // Up from settings restarts Home too, and the new Home shows the restored title.
        assertEquals(myList, ((Toolbar) restartedHome(settings).findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void accountModeExportsTheAccountDatabaseAsANewFileEachTime() throws Exception {
        String account = "ann@example.com";
        // Selecting an account database file in DB_PREFS puts Home in account mode once the
        // process restarts.
        app.getSharedPreferences(HomeActivity.DB_PREFS, Context.MODE_PRIVATE).edit()
                .putString(HomeActivity.DB_SELECTED_ACCOUNT, account + ".db").commit();
        prefs.edit().putString("prefs_list_sync", "2").commit();    // no server sync in a test
        // Restarts so the new Home reads the account selection.
        TestSupport.restartProcess();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        SettingsFragment screen = screen(openSettings(true));
        // In account mode backup and restore are disabled and only export is enabled.
        assertFalse(screen.findPreference("prefs_backup").isEnabled());
        assertFalse(screen.findPreference("prefs_restore").isEnabled());
        Preference export = screen.findPreference("prefs_export");
        assertTrue(export.isEnabled());
        export.performClick();
        // Two exports, to check that the second does not overwrite the first.
        export.performClick();

        File first = new File(downloads(), account + ".db");
        // The second file gets "_1" before the extension.
        File second = new File(downloads(), account + "_1.db");
        // The toast names the path of the newest file.
        assertEquals(app.getString(R.string.export_done, second.getPath()), ShadowToast.getTextOfLatestToast());
        byte[] database = Files.readAllBytes(app.getDatabasePath(account + ".db").toPath());
        assertArrayEquals(database, Files.readAllBytes(first.toPath()));
        // Both exports are byte-for-byte copies of the account database.
        assertArrayEquals(database, Files.readAllBytes(second.toPath()));
    }

    @Test
    public void helpOpensFromTheDrawerShowsTheHelpTextAndUpCloses() {
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        home.onNavigationItemSelected(drawer.findItem(R.id.nav_help));
        HelpSettingsActivity help = TestSupport.startNext(home, HelpSettingsActivity.class).get();

        ArrayList<View> found = new ArrayList<>();
        // Finds views whose text contains the help text, so exactly one visible match means it is
        // shown once.
        help.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.help_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
        up(help);
        assertTrue(help.isFinishing());
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Drawer "Settings": while storage may not be written, the permission is asked first and the
     * screen opens on the answer, delivered as the system does (a grant is remembered).
     */
    private SettingsActivity openSettings(boolean grant) {
        // Asks only if the permission is not held yet; a grant from an earlier call in the same
        // test is kept, so a second opening skips the request.
        boolean ask = ContextCompat.checkSelfPermission(app, WRITE) != PackageManager.PERMISSION_GRANTED;
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        home.onNavigationItemSelected(drawer.findItem(R.id.nav_settings));
        if (ask) {
            ShadowActivity shadow = shadowOf(home);
            assertArrayEquals(new String[]{WRITE}, shadow.getLastRequestedPermission().requestedPermissions);
            // Only the system's permission dialog opens; the screen waits for its answer.
            Intent dialog = shadow.getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
            // Nothing else is queued yet; the settings activity starts only after the answer.
            assertNull(shadow.peekNextStartedActivity());
            if (grant)
                shadowOf(app).grantPermissions(WRITE);
            // The result carries the names and results extras that the system's permission
            // activity returns.
            shadow.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        }
        return TestSupport.startNext(home, SettingsActivity.class).get();
    }

    /** Taps the toolbar's Up button. */
    private static void up(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar; the navigation button is expected to be
        // the only one.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        idle();
    }

    private static SettingsFragment screen(SettingsActivity settings) {
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void toggle(SettingsFragment screen, String key) {
        // The key must name a switch; any other preference type fails the cast.
        SwitchPreferenceCompat pref = screen.findPreference(key);
        pref.performClick();
    }

    /** Opens the list setting's dialog and taps the entry of that value. */
    private static void choose(SettingsFragment screen, String key, String value) {
        ListPreference pref = screen.findPreference(key);
        pref.performClick();
        idle();
        // The list preference shows its dialog as a DialogFragment under this tag in the parent
        // fragment manager.
        DialogFragment dialogFragment = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) dialogFragment.getDialog()).getListView();
        // The value's position in the entries is the row to tap.
        int index = pref.findIndexOfValue(value);
        // getView builds a row view to pass as the clicked view, so the list need not be laid out.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    /** Back on the settings screen: HomeActivity restarts itself and the new instance starts. */
    private HomeActivity backToHome(SettingsActivity settings) {
        settings.onBackPressed();
        return restartedHome(settings);
    }

    private HomeActivity restartedHome(SettingsActivity settings) {
        assertTrue(settings.isFinishing());
        TestSupport.returnTo(home, settings);
        // Home starts itself again with these flags, and that intent is queued on the old
        // instance.
        Intent restart = shadowOf(home).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
        return TestSupport.startNext(home, HomeActivity.class).get();
    }

    private static void addNote(String title) {
        // The note goes on top of list 0 and is then titled.
        DataProvider.getInstance().addNewNote(0, "");
        DataProvider.getInstance().setNote(0, 0, title, "", false);
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private String firstListTitle() {
        // Read from the "localDb" store, not from the provider or the screen.
        return DataProvider.getNotebooks(app, "localDb").get(0).getCategories().get(0).getTitle();
    }

    /** The colour of the first line of the status-bar notification, as the system draws it. */
    private static int statusBarTextColor() throws Exception {
        // Expects exactly one pending JobScheduler job before the drawn notification is read.
        assertEquals(1, RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().size());
        return ((TextView) TestSupport.statusBar().findViewById(R.id.status_notif_text)).getCurrentTextColor();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so the effects of the last tap are in place.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
