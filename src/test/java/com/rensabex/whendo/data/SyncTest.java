/*
 * Robolectric tests that run HomeActivity against the in-process Tasks server in mServer and check
 * that notes travel both ways. Each test launches the activity and uses TestSupport.waitForSync to
 * wait for the sync that the launch starts. It then changes either the local DataProvider or the
 * server, and calls swipeToRefresh, which fires the refresh listener and waits again. Results are
 * read from the server through mServer.lists and tasks, and from the app through notesOf or
 * TestSupport's view helpers. The @Before step adds the account before any activity is built, so
 * the first sync already has an account.
 */
package com.rensabex.whendo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.tasks.TasksScopes;
import com.rensabex.whendo.R;
import com.rensabex.whendo.TasksServerBase;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Two-way sync of an account's notes with Google Tasks (the local replacement server). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TasksServerBase {

    /** The account was chosen in the app before (AccountsTest covers choosing it). */
    @Before
    public void chooseAccount() {
        // Runs before each test, so every activity built below finds this account already in place
        // when its first sync starts.
        addAccount(true);
    }

    @Test
    public void notesEditedInTheAppReachTheServerOnSwipeToRefresh() throws Exception {
        // setup() creates, starts and resumes the activity, and the launch sync that follows
        // creates exactly one server list for the default category.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitForSync();
        List<Map<String, Object>> lists = mServer.lists();
        assertEquals(1, lists.size());
        assertEquals(activity.getString(R.string.db_category_myCategory), lists.get(0).get("title"));
        // Kept so that every later task lookup reads the task list tied to that default category.
        String listId = (String) lists.get(0).get("id");

        // the quick-add / editor calls: new notes go on top
        DataProvider provider = DataProvider.getInstance();
        // Index 0 is the first category, and each add goes on top, so after both adds Bread sits
        // at 0 and Milk at 1, the same order the server shows below.
        TestSupport.addNote(0, "Milk", "2 litres");
        TestSupport.addNote(0, "Bread", "");
        swipeToRefresh(activity);
        List<Map<String, Object>> tasks = mServer.tasks(listId);
        assertEquals(2, tasks.size());
        assertEquals("Bread", tasks.get(0).get("title"));
        assertEquals("Milk", tasks.get(1).get("title"));
        assertEquals("2 litres", tasks.get(1).get("notes"));

        // edit, give a due date, mark done and indent Milk under Bread
        provider.setNote(0, 1, "Oat milk", "1 litre", false);
        Calendar due = Calendar.getInstance();
        due.set(2030, Calendar.MARCH, 14);
        // The due value asserted below is midnight UTC of the chosen day, although the Calendar
        // keeps the current time of day, so the sync sends only the date.
        provider.setNoteReminder(0, 1, false, due, Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT,
                null, Note.ReminderType.DONT_REMIND, Note.ReminderTypeCustom.DONT_REMIND, 0, false);
        provider.setNoteMarked(0, 1, null, false);
        // Indenting position 1 makes it a child of the note above it, which is why Milk's parent
        // on the server is Bread's task id.
        provider.indentInNotes(0, new int[]{1}, true, false, new boolean[2]);
        swipeToRefresh(activity);
        tasks = mServer.tasks(listId);
        assertEquals(2, tasks.size());
        assertEquals("Oat milk", tasks.get(1).get("title"));
        assertEquals("1 litre", tasks.get(1).get("notes"));
        assertEquals("2030-03-14T00:00:00.000Z", tasks.get(1).get("due"));
        assertEquals("completed", tasks.get(1).get("status"));
        assertEquals(tasks.get(0).get("id"), tasks.get(1).get("parent"));
        assertEquals("needsAction", tasks.get(0).get("status"));

        // delete Bread with its subtask
        provider.removeNote(0, 0);
        swipeToRefresh(activity);
        tasks = mServer.tasks(listId);
        assertEquals(true, tasks.get(0).get("deleted"));
        assertEquals(true, tasks.get(1).get("deleted"));
        assertTrue(notesOf(ACCOUNT).isEmpty());
    }

    @Test
    public void serverChangesShowInTheAppAfterTheNextSync() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitForSync();
        String listId = (String) mServer.lists().get(0).get("id");
        // The fourth argument gives a parent task and the fifth the task to come after. The second
        // add passes the first task's id as the fifth, so the two show in that order.
        String call = mServer.addTask(listId, "Call Bob", "at noon", null, null);
        String pay = mServer.addTask(listId, "Pay rent", null, null, call);
        swipeToRefresh(activity);
        assertEquals(Arrays.asList("Call Bob", "Pay rent"), TestSupport.shownTitles(activity));

        // The final true completes the task, which the app shows as marked below.
        mServer.setTask(listId, call, "Call Bob again", null, true);
        mServer.deleteTask(listId, pay);
        // Passing the first task's id as the fourth argument nests the new task under it, as the
        // parent check further down confirms.
        mServer.addTask(listId, "Ask about Friday", null, call, null);
        mServer.addList("Work");
        swipeToRefresh(activity);
        // The drawer lists the two built-in lists first, then the account's lists, with the list
        // created on the server after the default one.
        assertEquals(Arrays.asList(activity.getString(R.string.tasks_duedate_list), activity.getString(R.string.tasks_completed_list),
                activity.getString(R.string.db_category_myCategory), "Work"), TestSupport.drawerLists(activity));
        List<Note> notes = notesOf(ACCOUNT);
        // Two notes remain: the task deleted on the server is gone, and the new child task has
        // been added.
        assertEquals(2, notes.size());
        assertEquals("Call Bob again", notes.get(0).getTitleMultiLine());
        assertTrue(notes.get(0).getMarked());
        assertEquals("Ask about Friday", notes.get(1).getTitleMultiLine());
        assertEquals(notes.get(0).getId(), notes.get(1).getParent().getId());
        assertEquals(Arrays.asList("Call Bob again", "Ask about Friday"), TestSupport.shownTitles(activity));
    }

    /** A second launch from the launcher closes itself and leaves the first one told of syncs. */
    @Test
    public void aSecondLaunchFromTheLauncherLeavesTheAppShowingSyncs() throws Exception {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitForSync();
        String listId = (String) mServer.lists().get(0).get("id");
        // Moves the first instance to the background, as happens when the launcher is used again.
        first.pause().stop();
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Not being the task root makes the launcher intent look like a relaunch onto an existing
        // task, and the asserted result is that create finishes the new instance.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        // Resumed before the second instance is destroyed, so the final checks show that the
        // destroy does not stop the first instance from being told of syncs.
        first.restart().resume();
        second.destroy();
        TestSupport.waitForSync();

        mServer.addTask(listId, "Call Bob", null, null, null);
        swipeToRefresh(first.get());
        assertEquals(Arrays.asList("Call Bob"), TestSupport.shownTitles(first.get()));
    }

    @Test
    public void anAuthorizationTheUserMustGiveIsAskedForAndTheSyncRetried() throws Exception {
        // the device's Google authenticator has no token for the app yet: it answers with its screen
        AccountManager accountManager = AccountManager.get(mContext);
        // An authenticator with no stored token answers the token request with its own screen,
        // which the activity starts for a result instead of syncing.
        shadowOf(accountManager).addAuthenticator("com.google");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitForSync();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertTrue(mServer.lists().isEmpty());

        // refused, the app stays offline until the next sync asks again
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitForSync();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        swipeToRefresh(activity);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);

        // the user allows it: the authenticator has a token for the scope the app asks for
        String scope = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(TasksScopes.TASKS)).getScope();
        accountManager.setAuthToken(new Account(ACCOUNT, "com.google"), scope, "token");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        TestSupport.waitForSync();
        assertEquals(1, mServer.lists().size());
    }

    @Test
    public void offlineOrWithSyncTurnedOffTheAppWorksAndSendsTheChangesLater() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The value "0" turns sync off, so the launch sync leaves the server empty.
        prefs.edit().putString("prefs_list_sync", "0").commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitForSync();
        assertTrue(mServer.lists().isEmpty());
        TestSupport.addNote(0, "Written offline", "");
        assertEquals("Written offline", notesOf(ACCOUNT).get(0).getTitleMultiLine());

        // sync on again, but no network: a swipe does not sync and stops its spinner
        prefs.edit().putString("prefs_list_sync", "1").commit();
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the network can be restored after the offline step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = swipeToRefresh(activity);
        // The spinner was turned on by swipeToRefresh, so seeing it off shows that the handler
        // stopped it without syncing.
        assertFalse(swipe.isRefreshing());
        assertTrue(mServer.lists().isEmpty());

        // Once the network is back, the next swipe creates the list and sends the note written
        // while sync was off.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        swipeToRefresh(activity);
        String listId = (String) mServer.lists().get(0).get("id");
        assertEquals("Written offline", mServer.tasks(listId).get(0).get("title"));
    }

    /**
     * Pulls the current list page's swipe-to-refresh (its spinner turns, its listener is told),
     * then waits for the sync it starts.
     */
    private SwipeRefreshLayout swipeToRefresh(HomeActivity activity) throws Exception {
        // Looks on the page that TestSupport.page returns for the current list.
        SwipeRefreshLayout swipe = TestSupport.page(activity).getView().findViewById(R.id.swiperefresh);
        // The listener is private, so it is read by reflection; setRefreshing only shows the
        // spinner and never calls it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turned on first, as a real pull would do, so a caller can check whether the handler
        // turned it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.waitForSync();
        return swipe;
    }

    /**
     * Reads the first notebook of the account through the static getNotebooks lookup rather than
     * the getInstance() model, and joins every category's notes in their stored order.
     */
    private List<Note> notesOf(String account) {
        List<Note> notes = new ArrayList<>();
        for (Category category : DataProvider.getNotebooks(mContext, account).get(0).getCategories()) {
            notes.addAll(category.getNotesOrdered());
        }
        return notes;
    }
}
