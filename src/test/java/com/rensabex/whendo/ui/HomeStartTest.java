/*
 * Starts the home activity on an empty setup and checks that it opens on one default list, named
 * by db_category_myCategory, and creates the database file. After restartProcess, a second start
 * must load that same list rather than seed another. The toolbar title, the drawer order, the
 * visible add button and the stored counts and ids are compared across the two starts.
 */
package com.rensabex.whendo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts on a fresh install, and a second start loads the same database. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
    }

    @Test
    public void freshStartShowsTheFirstListAndASecondStartLoadsTheSameDatabase() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String myList = activity.getString(R.string.db_category_myCategory);

        assertEquals(myList, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The drawer order is fixed: item 0 is the due-date list and item 1 the completed list, so
        // user lists begin at item 2, where the default list must be.
        assertEquals(activity.getString(R.string.tasks_duedate_list), drawer.getItem(0).getTitle().toString());
        assertEquals(activity.getString(R.string.tasks_completed_list), drawer.getItem(1).getTitle().toString());
        assertEquals(myList, drawer.getItem(2).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(activity.getDatabasePath("localDb.db").exists());
        // The id is kept to compare after the restart. An equal id then shows that the second
        // start reused the stored row instead of inserting a new default list.
        long listId = DataProvider.getInstance().getCategory(0).getId();

        TestSupport.restartProcess();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(myList, ((Toolbar) again.findViewById(R.id.toolbar)).getTitle().toString());
        // Counts of 1 show that the second start added no second notebook or list on top of the
        // loaded database.
        assertEquals(1, DataProvider.getInstance().getNotebooksCount());
        assertEquals(1, DataProvider.getInstance().getCategoryTitlesCount());
        assertEquals(listId, DataProvider.getInstance().getCategory(0).getId());
    }
}
