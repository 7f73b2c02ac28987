/*
 * Checks, under Robolectric, that a device account appears in the HomeActivity drawer's account
 * menu and that choosing it loads that account's own database. After a switch the app syncs with
 * mServer, the server that the base class holds. openAccounts opens the drawer and taps its header
 * so the navigation menu lists accounts, and each switch below comes after it. select runs one
 * menu item, closes the drawer and waits for the sync. headerText reads the drawer header, and
 * titles reads an account's stored notes straight from DataProvider, whichever database is loaded.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.TasksServerBase;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's Google accounts in the drawer, adding one, and switching databases (a
 * switch to an account syncs it: with the local replacement server).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends TasksServerBase {

    @Test
    public void aDeviceAccountShowsInTheDrawerAndEachAccountKeepsItsOwnDatabase() throws Exception {
        // The account exists before setup, so the first drawer already lists it. In the chooser
        // test it only appears once the chooser is open.
        addAccount(false);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The local database is the one loaded at start (its item is checked below), so this note
        // is stored there.
        TestSupport.addNote(0, "Local note", "");

        Menu accounts = openAccounts(activity);
        assertEquals(ACCOUNT, accounts.findItem(R.id.id_nav_accounts_item).getTitle().toString());
        assertTrue(accounts.findItem(R.id.nav_localAccount).isChecked());
        select(activity, R.id.id_nav_accounts_item);
        assertEquals(ACCOUNT, headerText(activity, R.id.nav_header_text2));
        // The account's database starts empty, so the local note is not carried across by the
        // switch.
        assertEquals(Collections.emptyList(), TestSupport.shownTitles(activity));
        // One list on the server after the switch shows that the sync reached it.
        assertEquals(1, mServer.lists().size());    // synced after the switch
        // This note is stored in the account's database, which is now loaded.
        TestSupport.addNote(0, "Account note", "");

        assertTrue(openAccounts(activity).findItem(R.id.id_nav_accounts_item).isChecked());
        // Switching back puts the local account's name in the first header line, while an
        // account's name shows in the second.
        select(activity, R.id.nav_localAccount);
        assertEquals(activity.getString(R.string.local_account), headerText(activity, R.id.nav_header_text1));
        assertEquals(Collections.singletonList("Local note"), TestSupport.shownTitles(activity));
        // titles reads each database by name, "localDb" for the local one and the account name for
        // the other, so this proves each note stayed in its own database.
        assertEquals(Collections.singletonList("Local note"), titles("localDb"));
        assertEquals(Collections.singletonList("Account note"), titles(ACCOUNT));
    }

    @Test
    public void addingAnAccountOpensTheChooserAndSwitchesToTheChosenAccount() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openAccounts(activity);
        // The add item starts the platform account chooser for a result and does not switch yet.
        select(activity, R.id.nav_addAccount);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());

        // the user adds a Google account in the chooser and picks it
        addAccount(false);
        // The chooser's result carries only the account name; the activity switches to that
        // account, and the sync is waited for next.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        TestSupport.waitForSync();
        assertEquals(ACCOUNT, headerText(activity, R.id.nav_header_text2));
        // An account's database file is named after the account with ".db" appended.
        assertEquals(ACCOUNT + ".db", DataProvider.getInstance().getDbName());
        assertEquals(1, mServer.lists().size());
        assertTrue(openAccounts(activity).findItem(R.id.id_nav_accounts_item).isChecked());
    }

    @Test
    public void aNotificationOfAnotherAccountSwitchesTheLoadedDatabase() throws Exception {
        addAccount(false);
        // A first Home is started plainly, so the notification below has to replace the database
        // this one loaded.
        Robolectric.buildActivity(HomeActivity.class).setup();

        // Notification mode together with an account name asks Home to open that account's
        // database.
        Intent notification = new Intent(mContext, HomeActivity.class)
                .putExtra(HomeActivity.STATE_NOTIFICATION_MODE, true)
                .putExtra(HomeActivity.STATE_NOTIFICATION_ACCOUNT, ACCOUNT);
        // A second Home is built from the notification intent, and the sync it triggers is awaited
        // before the checks.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, notification).setup().get();
        TestSupport.waitForSync();
        assertEquals(ACCOUNT + ".db", DataProvider.getInstance().getDbName());
        assertEquals(ACCOUNT, headerText(activity, R.id.nav_header_text2));
        assertEquals(Collections.emptyList(), TestSupport.shownTitles(activity));
        assertEquals(1, mServer.lists().size());
    }

    /** Opens the drawer and taps its header: the drawer lists the accounts. */
    private static Menu openAccounts(HomeActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opening is let settle before its header is tapped.
        TestSupport.idle();
        activity.findViewById(R.id.nav_header_user).performClick();
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Taps a drawer item; the drawer closes (Robolectric draws no frames, so its slide is ended
     * here), which turns it back to the lists, and a switch syncs.
     */
    private static void select(HomeActivity activity, int itemId) throws Exception {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Waiting here is needed because choosing an account starts a sync.
        TestSupport.waitForSync();
    }

    private static String headerText(HomeActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The texts sit in header view 0 of the navigation view.
        return ((TextView) nav.getHeaderView(0).findViewById(id)).getText().toString();
    }

    private List<String> titles(String account) {
        List<String> titles = new ArrayList<>();
        // Reads the first list of the first notebook of the named database, in the notes' stored
        // order.
        for (Note note : DataProvider.getNotebooks(mContext, account).get(0).getCategory(0).getNotesOrdered())
            titles.add(note.getTitleMultiLine());
        return titles;
    }
}
