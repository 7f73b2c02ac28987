package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.model.NoteBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the title and notes text of every note in every notebook of the loaded account while
 * the user types. A tap on a result opens it in a search-mode HomeActivity, which comes back here
 * when its editor closes.
 */
public class SearchActivity extends AppCompatActivity {
    private static final int REQUEST_OPEN_NOTE = 1;

    private DataProvider mDataProvider;
    private EditText mSearchText;
    private List<Note> mResults = new ArrayList<>();
    private SearchListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mDataProvider = DataProvider.getInstance();
        // getInstance() can return null, e.g. after the process was restarted here.
        if (mDataProvider == null) {
            SharedPreferences sharedPref = getSharedPreferences("com.rensabex.whendo.HomeActivity.DbPrefs", Context.MODE_PRIVATE);
            mDataProvider = DataProvider.getInstance(getApplicationContext(), sharedPref);
        }

        // Any stored value other than "1" selects the dark theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_theme", "1").equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The keyboard opens on the search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Rows are as high as a single-line home list row.
        int itemHeight = getIntent().getIntExtra(HomeActivity.SEARCH_EXTRA_LISTVIEW_HEIGHT, 0);
        mAdapter = new SearchListAdapter(this, 0, mResults, itemHeight);
        ListView listView = findViewById(R.id.search_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNote(mResults.get(position));
            }
        });

        mSearchText = findViewById(R.id.search_text);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });
        search();
    }

    /**
     * Fills the result list with the notes whose title or notes contain the query, ignoring case.
     * An empty query finds nothing.
     */
    private void search() {
        mResults.clear();
        String query = mSearchText.getText().toString().toLowerCase(Locale.getDefault());
        if (query.length() > 0) {
            for (NoteBook notebook : mDataProvider.getNotebooks()) {
                for (Category category : notebook.getCategories()) {
                    for (Note note : category.getNotes()) {
                        if (note.getTitleMultiLine().toLowerCase(Locale.getDefault()).contains(query)
                                || note.getNotesMultiLine().toLowerCase(Locale.getDefault()).contains(query)) {
                            mResults.add(note);
                        }
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Starts HomeActivity in search mode on the note: the category index within its notebook, the
     * note's display index within its category and the notebook index.
     */
    private void openNote(Note note) {
        Category category = note.getCategory();
        NoteBook notebook = category.getNoteBook();
        int notebookIndex = mDataProvider.getNotebookPosition(notebook);
        int categoryIndex = notebook.getCategoryPosition(category);
        int noteIndex = category.getNotePosition(note);
        // After a reload from the database the result may be stale: search again instead.
        if ((notebookIndex == -1) || (categoryIndex == -1) || (noteIndex == -1)) {
            search();
            return;
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(HomeActivity.STATE_SELECTED_NAVIGATION_CAT, categoryIndex);
        intent.putExtra(HomeActivity.STATE_SELECTED_NAVIGATION_ITEM, noteIndex);
        intent.putExtra(HomeActivity.STATE_SELECTED_NAVIGATION_NB, notebookIndex);
        startActivityForResult(intent, REQUEST_OPEN_NOTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The note may have been edited, moved or deleted.
        if (requestCode == REQUEST_OPEN_NOTE) {
            search();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
