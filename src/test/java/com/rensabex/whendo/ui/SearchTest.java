/*
 * Robolectric tests for the search screen started from Home, run on the notebooks and notes that
 * TestSupport.seedNotebooks stores. Home's ActivityController is kept so the test can pause and
 * stop Home while the search shows, then restart and resume it, the way the system moves an
 * activity to the background and back. Each started activity is built by TestSupport.startNext
 * from the intent its caller queued, and returning is done with TestSupport.returnTo. Results and
 * rows are read from the laid-out list views after the main looper has idled.
 */
package com.rensabex.whendo.ui;

import static com.rensabex.whendo.TestSupport.act;
import static com.rensabex.whendo.TestSupport.idle;
import static com.rensabex.whendo.TestSupport.toolbarTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.TestSupport;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search the notes of every notebook from HomeActivity and open the one found. The data:
 * notebook "Home" with "Buy milk" (list Errands) and "Cut grass" (Garden), notebook "Work" with
 * "Write the report" and "Call the milkman" (Tasks).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Kept so the test, not Robolectric, decides when Home pauses, stops, restarts and resumes.
     */
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.restartProcess();
        // Seeded before Home is built so that Home opens on these notebooks.
        TestSupport.seedNotebooks();
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
    }

    @Test
    public void aTypedWordListsTheMatchesOfEveryNotebookAndATapOpensTheNote() throws Exception {
        SearchActivity search = openSearch();
        type(search, "milk");
        // Both matches contain "milk" inside a longer title, across two notebooks; the result
        // listed first comes from the first notebook.
        assertEquals(Arrays.asList("Buy milk", "Call the milkman"), results(search));

        tapResult(search, 1);
        Intent intent = shadowOf(search).peekNextStartedActivity();
        // The extras place the note: list 0 of notebook 1, item 1, which is "Call the milkman"
        // under Tasks.
        assertEquals(0, intent.getIntExtra(HomeActivity.STATE_SELECTED_NAVIGATION_CAT, -1));
        assertEquals(1, intent.getIntExtra(HomeActivity.STATE_SELECTED_NAVIGATION_ITEM, -1));
        assertEquals(1, intent.getIntExtra(HomeActivity.STATE_SELECTED_NAVIGATION_NB, -1));
        // Builds the HomeActivity the search queued, a second instance next to the stopped Home.
        ActivityController<HomeActivity> openedController = TestSupport.startNext(search, HomeActivity.class);
        HomeActivity opened = openedController.get();
        assertEquals("Tasks", toolbarTitle(opened));
        EditText title = shownNoteTitle(opened);
        assertEquals("Call the milkman", title.getText().toString());
        title.setText("Call the milkman today");
        // Saving finishes the editor activity, as checked below.
        act(opened, R.id.saveItem);

        // Finishing the editor returns to the search.
        assertTrue(opened.isFinishing());
        TestSupport.returnTo(search, opened);
        // The opened Home is taken to destroy so only the original Home is left.
        openedController.pause().stop().destroy();
        // The search list reloads on return and shows the saved title.
        assertEquals(Arrays.asList("Buy milk", "Call the milkman today"), results(search));

        // Closing the search brings Home back on its own notebook.
        search.onBackPressed();
        TestSupport.returnTo(home, search);
        // Home was stopped in openSearch, so it goes through restart and resume.
        homeController.restart().resume();
        idle();
        // Home's current list is Errands, so it is back on its own notebook.
        assertEquals("Errands", DataProvider.getInstance().getCategory(0).getTitle());
        // Walks the whole window's views, so rows on every laid-out list page are counted.
        List<String> shown = homeRows(home.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Buy milk"));
        assertFalse(shown.toString(), shown.contains("Call the milkman today"));

        List<String> stored = new ArrayList<>();
        // Read from the "localDb" store directly, so this checks what was saved, not what a screen
        // shows.
        for (Note note : DataProvider.getNotebooks(home, "localDb").get(1).getCategory(0).getNotes())
            stored.add(note.getTitleMultiLine());
        assertEquals(Arrays.asList("Write the report", "Call the milkman today"), stored);
    }

    @Test
    public void anEmptyQueryShowsNoResults() throws Exception {
        SearchActivity search = openSearch();
        // Before anything is typed the list is empty.
        assertEquals(0, results(search).size());
        type(search, "milk");
        assertEquals(2, results(search).size());
        type(search, "");
        // Clearing the query empties the list again rather than listing every note.
        assertEquals(0, results(search).size());
    }

    // ------------------------------------------------------------------------------------------

    /** Home's search item; Home goes to the background while the search shows. */
    private SearchActivity openSearch() {
        act(home, R.id.search);
        Intent intent = shadowOf(home).peekNextStartedActivity();
        // Home passes the height of its list to the search, which must be positive.
        assertTrue(intent.getIntExtra(HomeActivity.SEARCH_EXTRA_LISTVIEW_HEIGHT, 0) > 0);
        // Stops Home before the search is built, as it would leave the screen.
        homeController.pause().stop();
        return TestSupport.startNext(home, SearchActivity.class).get();
    }

    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.search_text)).setText(text);
        // Idle so the filtering that the text change sets off has run.
        idle();
    }

    private static List<String> results(SearchActivity search) {
        // Idle first so results typed just before are in place.
        idle();
        ListView list = search.findViewById(R.id.search_list);
        List<String> titles = new ArrayList<>();
        // Only laid-out rows are read, which is enough for the few seeded notes.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.search_list_item_text)).getText().toString());
        return titles;
    }

    private static void tapResult(SearchActivity search, int index) {
        ListView list = search.findViewById(R.id.search_list);
        // The click carries the row's item id, as a real tap would.
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        idle();
    }

    /** The title box of the editor page on screen. */
    private static EditText shownNoteTitle(HomeActivity activity) {
        idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        NoteSectionsPagerAdapter adapter = (NoteSectionsPagerAdapter) pager.getAdapter();
        // The editor page on screen is the one at the pager's current item.
        return adapter.getFragment(pager.getCurrentItem()).getView().findViewById(R.id.noteTextTitle);
    }

    /** The note titles in Home's list pages. */
    private static List<String> homeRows(View view, List<String> titles) {
        // Depth-first through the view tree, adding every list-row title it meets.
        if (view.getId() == R.id.home_list_item_text)
            titles.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                homeRows(((ViewGroup) view).getChildAt(i), titles);
        return titles;
    }
}
