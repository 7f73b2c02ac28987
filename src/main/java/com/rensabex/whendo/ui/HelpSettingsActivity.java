/*
 * Shows the help screen in the theme picked in the preferences, under a toolbar whose up arrow
 * leaves the screen the same way the back button does.
 */
package com.rensabex.whendo.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;

/**
 * Shows the help text of the app.
 */
public class HelpSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "1" selects the light theme and anything else the dark one; it is set before the layout
        // is inflated so the views take it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_theme", "1").equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; any other item falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
