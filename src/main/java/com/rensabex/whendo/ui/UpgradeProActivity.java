/*
 * Shows the pro upgrade screen: it applies a theme from the default shared preferences, sets up
 * the toolbar with an up arrow, styles the upgrade button to match, and places UpgradeProFragment
 * in the container. Tapping the button asks BillingManager for its instance and starts the
 * purchase flow from this activity. The preference value read at the start decides both the theme
 * and the later styling.
 */
package com.rensabex.whendo.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.billing.BillingManager;

/**
 * UpgradeProActivity class is used for displaying the features of pro version.
 */

public class UpgradeProActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference falls back to "1", so the AppTheme style is the default; any other
        // stored value selects the dark style.
        String appThemePreferencesValue = sp.getString("prefs_list_theme", "1");
        if(appThemePreferencesValue.equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
        }
        else {
            setTheme(R.style.AppThemeDark_NoActionBar);
        }
        // setTheme runs before super.onCreate and setContentView so the views inflated from the
        // layout pick up the chosen style.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_pro);

        Button upgrade_pro = findViewById(R.id.upgrade_pro);

        Toolbar upgradeproToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(upgradeproToolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only the "1" theme gets an accent-colored action bar; the dark theme keeps the bar
        // background from its style.
        if(appThemePreferencesValue.equals("1")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null)));
            upgrade_pro.setBackgroundResource(R.drawable.button_style4);
        }
        else {
            upgrade_pro.setBackgroundResource(R.drawable.button_style4_dark);
        }

        upgrade_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingManager billingManager = BillingManager.getInstance(UpgradeProActivity.this.getApplicationContext());
                // getInstance can return null, in which case the tap does nothing.
                if(billingManager != null) {
                    billingManager.initiatePurchaseFlow(UpgradeProActivity.this);
                }
            }
        });

        UpgradeProFragment upgradeproFragment = new UpgradeProFragment();
        // replace swaps out any fragment already in the container rather than adding another on
        // top.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,upgradeproFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow reports android.R.id.home and is handled like the back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
