/*
 * Checks when Back on the home activity shows UserPromptDialog instead of finishing. launch writes
 * a launch count and a first-use date into the USER_TRACKING preferences, and the new activity's
 * start adds one to the count. online sets what the connectivity service reports. The prompt needs
 * a network, a count of ten and at least seven days since the first date, and answering it sets
 * USER_TRACKING_DIALOG, after which launches are not counted.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;

/** The rating prompt that Back on the home view shows to a steady user. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private Application app;
    private SharedPreferences track;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // track is the preferences store the activity reads, so edits made here shape what the
        // next launch sees.
        track = app.getSharedPreferences(HomeActivity.USER_TRACKING, Context.MODE_PRIVATE);
        // Each test starts online; the offline case switches this off itself.
        online(true);
    }

    @Test
    public void backOnTheTenthLaunchAfterAWeekAsksForARatingOpensTheStoreAndNeverAsksAgain() throws Exception {
        // Nine stored launches plus this start make 10, the least count that prompts, and a first
        // date 7 days back is the least age that prompts.
        HomeActivity home = launch(9, 7);
        assertEquals(10, track.getInt(HomeActivity.USER_TRACKING_COUNT, 0));
        home.onBackPressed();
        AlertDialog prompt = prompt();
        // The first Back shows the prompt and keeps the activity open.
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.do_you_like), message(prompt));

        // Yes on do_you_like turns the same dialog into rate_app. Yes again opens the store page
        // as a VIEW intent, closes the dialog and records the answer.
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.rate_app), message(prompt));
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.rensabex.whendo", store.getDataString());
        assertFalse(prompt.isShowing());
        assertTrue(track.getBoolean(HomeActivity.USER_TRACKING_DIALOG, false));
        // With the answer stored, the next Back finishes as usual.
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // Answered once: launches are no longer counted and Back just leaves.
        home = launch(20, 30);
        assertEquals(20, track.getInt(HomeActivity.USER_TRACKING_COUNT, 0));
        assertLeavesWithoutPrompt(home);
    }

    @Test
    public void noPromptOfflineOrBeforeTenLaunchesOrSevenDaysAndNoThenNoSendsNoMail() throws Exception {
        online(false);
        // Offline blocks the prompt even with 21 launches over 30 days. Online, 9 launches or 6
        // days block it too.
        assertLeavesWithoutPrompt(launch(20, 30));
        online(true);
        assertLeavesWithoutPrompt(launch(8, 30));
        assertLeavesWithoutPrompt(launch(20, 6));

        HomeActivity home = launch(20, 7);
        home.onBackPressed();
        AlertDialog prompt = prompt();
        // No leads to give_feedback, and No again closes without starting any activity, yet still
        // counts as answered.
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(home.getString(R.string.give_feedback), message(prompt));
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(track.getBoolean(HomeActivity.USER_TRACKING_DIALOG, false));
    }

    // ------------------------------------------------------------------------------------------

    /** A fresh start of the app after {@code launches} counted launches, the first {@code days} ago. */
    private HomeActivity launch(int launches, int days) throws Exception {
        // The date is stored as day, month and year joined by commas, with Calendar's month
        // counted from 0 for January.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -days);
        track.edit().putInt(HomeActivity.USER_TRACKING_COUNT, launches)
                .putString(HomeActivity.USER_TRACKING_DATE, first.get(Calendar.DAY_OF_MONTH) + ","
                        + first.get(Calendar.MONTH) + "," + first.get(Calendar.YEAR)).commit();
        TestSupport.restartProcess();
        // Clears the dialogs of earlier launches so that getLatestDialog only sees what this
        // activity shows.
        ShadowDialog.reset();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void online(boolean connected) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Both branches build a Wi-Fi network info and differ only in the connected or
        // disconnected state.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Fails unless Back finishes the activity with no dialog shown; it relies on launch having
     * reset ShadowDialog.
     */
    private static void assertLeavesWithoutPrompt(HomeActivity home) {
        home.onBackPressed();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(home.isFinishing());
    }

    /**
     * Idles first so that pending main-looper work has run, then requires a showing
     * UserPromptDialog.
     */
    private static AlertDialog prompt() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserPromptDialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Each press idles afterwards, so the dialog's next message or state is in place before it is
     * read.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
