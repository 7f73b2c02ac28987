/*
 * Builds the settings screen from the preferences XML and wires its entries to the hosting
 * activity, which must implement both the preference change and preference click listener
 * interfaces since getActivity is cast to each. During onCreate each listed preference is bound so
 * the activity's change listener receives its stored value at once, and two dependent entries are
 * enabled or disabled from other stored settings. The ringtone summary is resolved from its stored
 * URI. Backup, restore and export entries are switched on or off according to whether the data
 * provider is in local mode.
 */
package com.rensabex.whendo.ui;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;

import java.io.File;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, so the preference hierarchy exists before the
        // findPreference calls below; without it they would return null.
        super.onCreate(savedInstanceState);

        // Needed for the fragment to receive onOptionsItemSelected for the home button.
        setHasOptionsMenu(true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The cast throws ClassCastException if the host activity does not implement the change
        // listener interface; the same holds for the click listener cast below.
        Preference.OnPreferenceChangeListener listener = (Preference.OnPreferenceChangeListener) getActivity();

        Preference pref = findPreference("prefs_list_font_size");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_list_theme");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_list_back_button");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_list_scroll_view");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_list_date_format");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_chk_24hr");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_chk_completed_bottom");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_chk_quick_add");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_chk_status_bar");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_list_status_bar_font");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_list_sync");
        bindPreferenceSummaryToValue(settings, listener, pref);
        pref = findPreference("prefs_chk_sync_auto");
        bindPreferenceSummaryToValue(settings, listener, pref);

        pref = findPreference("prefs_static_version");
        // A fixed version string is shown as the summary.
        String versionName = "4.3.3";
        pref.setSummary(versionName);

        Preference.OnPreferenceClickListener clickListener = (Preference.OnPreferenceClickListener) getActivity();

        pref = findPreference("prefs_list_ringtone");
        pref.setSingleLineTitle(false);
        pref.setOnPreferenceClickListener(clickListener);
        // An unset value falls back to the system default notification URI. A stored empty string
        // shows the silent summary, and a URI whose Ringtone is null or whose lookup throws
        // SecurityException leaves the summary empty.
        Uri ringtone = Uri.parse(settings.getString("prefs_list_ringtone",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        if (ringtone != null && !TextUtils.isEmpty(ringtone.toString())) {
            try {
                Ringtone tone = RingtoneManager.getRingtone(getContext(), ringtone);
                if (tone == null) {
                    pref.setSummary(null);
                } else {
                    pref.setSummary(tone.getTitle(getContext()));
                }
            } catch (SecurityException e) {
                pref.setSummary(null);
            }
        } else {
            pref.setSummary(R.string.prefs_ringtone_silent);
        }

        Preference pckg = findPreference("prefs_backup");
        Preference pckg2 = findPreference("prefs_restore");
        Preference pckg3 = findPreference("prefs_export");
        pckg.setSingleLineTitle(false);
        pckg2.setSingleLineTitle(false);
        pckg3.setSingleLineTitle(false);

        // Local mode enables backup and restore and disables export, with the backup summary
        // naming localDb.db in the public Downloads directory. Otherwise backup and restore are
        // disabled with an explanatory summary and only export gets the click listener.
        if (DataProvider.getInstance().getLocalMode()) {
            pckg.setOnPreferenceClickListener(clickListener);
            pckg.setSummary(getString(R.string.prefs_backup_summary)
                    + "\n" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separatorChar + "localDb.db");
            pckg2.setOnPreferenceClickListener(clickListener);
            pckg3.setEnabled(false);
            pckg3.setSummary(getString(R.string.prefs_export_summary2) + "\n"
                    + getString(R.string.prefs_export_summary));
        } else {
            pckg.setEnabled(false);
            pckg.setSummary(getString(R.string.prefs_backup_summary2)
                    + "\n" + getString(R.string.prefs_backup_summary)
                    + "\n" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separatorChar + "localDb.db");
            pckg2.setEnabled(false);
            pckg2.setSummary(getString(R.string.prefs_backup_summary2)
                    + "\n" + getString(R.string.prefs_restore_summary));
            pckg3.setOnPreferenceClickListener(clickListener);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * Sets the shared change listener and calls it once with the stored value: a boolean
     * defaulting to false for switch preferences, a string defaulting to empty otherwise.
     * prefs_chk_sync_auto is enabled only while prefs_list_sync holds "1" (its default), and
     * prefs_list_status_bar_font only while prefs_chk_status_bar is true; both states are
     * evaluated once, here.
     */
    private void bindPreferenceSummaryToValue(SharedPreferences settings,
                                              Preference.OnPreferenceChangeListener listener,
                                              Preference preference) {
        preference.setSingleLineTitle(false);
        preference.setOnPreferenceChangeListener(listener);

        if (preference instanceof SwitchPreferenceCompat) {
            listener.onPreferenceChange(preference, settings.getBoolean(preference.getKey(), false));
            if (preference.getKey().equals("prefs_chk_sync_auto")) {
                if (settings.getString("prefs_list_sync", "1").equals("1")) {
                    preference.setEnabled(true);
                } else {
                    preference.setEnabled(false);
                }
            }
        } else {
            listener.onPreferenceChange(preference, settings.getString(preference.getKey(), ""));
            if (preference.getKey().equals("prefs_list_status_bar_font")) {
                if (settings.getBoolean("prefs_chk_status_bar", false)) {
                    preference.setEnabled(true);
                } else {
                    preference.setEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar home button is handled as a back press; any other item goes to the default
        // handling.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
