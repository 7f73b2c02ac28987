package com.rensabex.whendo.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.services.MyAlarmService;
import com.rensabex.whendo.services.NotificationService;
import com.rensabex.whendo.util.FileUtility;

import java.io.File;
import java.io.IOException;

/**
 * Hosts {@link SettingsFragment}. It shows the chosen entry as the summary of each list setting,
 * applies the status-bar and sync settings at once, and handles the ringtone, backup, restore and
 * export entries. HomeActivity restarts itself when this screen returns, so theme and font apply.
 */
public class SettingsActivity extends AppCompatActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private static final int REQUEST_RINGTONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any stored value other than "1" selects the dark theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_list_theme", "1").equals("1")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment()).commit();
        }
    }

    /**
     * SettingsFragment also calls this once per bound setting with the stored value, to set the
     * summary. The setting is applied only when the value differs from the stored one, i.e. when
     * the user changed it.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(newValue.toString());
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }

        if ("prefs_chk_status_bar".equals(key)) {
            boolean enabled = (Boolean) newValue;
            if (enabled != settings.getBoolean(key, false)) {
                if (enabled) {
                    // The notification service reads the setting itself, so it is stored first.
                    settings.edit().putBoolean(key, true).apply();
                    NotificationService.createStatusBarNotification(getApplicationContext());
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel("prefs_chk_status_bar", "prefs_chk_status_bar".hashCode());
                    }
                }
                enablePreference(preference, "prefs_list_status_bar_font", enabled);
            }
        } else if ("prefs_list_status_bar_font".equals(key)) {
            if (!newValue.equals(settings.getString(key, "")) && settings.getBoolean("prefs_chk_status_bar", false)) {
                // Redraw the status-bar notification in the new colours.
                settings.edit().putString(key, newValue.toString()).apply();
                NotificationService.createStatusBarNotification(getApplicationContext());
            }
        } else if ("prefs_list_sync".equals(key)) {
            if (!newValue.equals(settings.getString(key, ""))) {
                boolean syncOn = "1".equals(newValue);
                MyAlarmService.createSyncAlarm(getApplicationContext(),
                        syncOn && settings.getBoolean("prefs_chk_sync_auto", false));
                enablePreference(preference, "prefs_chk_sync_auto", syncOn);
            }
        } else if ("prefs_chk_sync_auto".equals(key)) {
            boolean enabled = (Boolean) newValue;
            if (enabled != settings.getBoolean(key, false)) {
                MyAlarmService.createSyncAlarm(getApplicationContext(),
                        enabled && settings.getString("prefs_list_sync", "1").equals("1"));
            }
        }

        return true;
    }

    private void enablePreference(Preference preference, String key, boolean enabled) {
        Preference other = preference.getPreferenceManager().findPreference(key);
        if (other != null) {
            other.setEnabled(enabled);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if ("prefs_list_ringtone".equals(key)) {
            String current = PreferenceManager.getDefaultSharedPreferences(this).getString(key,
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            // An empty value means silent, shown by the picker as no selection.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TextUtils.isEmpty(current) ? null : Uri.parse(current));
            startActivityForResult(intent, REQUEST_RINGTONE);
            return true;
        } else if ("prefs_backup".equals(key)) {
            try {
                // Closing the database writes its log into the file, so the copy is complete.
                DataProvider.getInstance().switchDB(DataProvider.LOCAL_DB);
                downloads.mkdirs();
                FileUtility.copyFile(getDatabasePath(DataProvider.LOCAL_DB), new File(downloads, DataProvider.LOCAL_DB));
                Toast.makeText(this, R.string.backup_done, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this, R.string.backup_failed, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if ("prefs_restore".equals(key)) {
            File backup = new File(downloads, DataProvider.LOCAL_DB);
            if (!backup.exists()) {
                Toast.makeText(this, R.string.restore_failed, Toast.LENGTH_LONG).show();
                return true;
            }
            try {
                DataProvider provider = DataProvider.getInstance();
                // The database is closed while the copy replaces its file, and opened again by
                // the reload.
                provider.switchDB(DataProvider.LOCAL_DB);
                FileUtility.copyFile(backup, getDatabasePath(DataProvider.LOCAL_DB));
                provider.updateFromDB();
                Toast.makeText(this, R.string.restore_done, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this, R.string.restore_failed, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if ("prefs_export".equals(key)) {
            DataProvider provider = DataProvider.getInstance();
            String dbName = provider.getDbName();
            try {
                // As for the backup; a running sync keeps the database open.
                if (!provider.isThreadRunning()) {
                    provider.switchDB(dbName);
                }
                downloads.mkdirs();
                // Never overwrites: a numbered name is used if the file exists.
                String path = FileUtility.copyFile(getDatabasePath(dbName), downloads.getPath(),
                        dbName.substring(0, dbName.length() - 3));
                Toast.makeText(this, getString(R.string.export_done, path), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_RINGTONE) && (resultCode == RESULT_OK) && (data != null)) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No URI means the user picked silent, stored as "".
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("prefs_list_ringtone", uri == null ? "" : uri.toString()).apply();

            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            Preference pref = fragment != null ? fragment.findPreference("prefs_list_ringtone") : null;
            if (pref != null) {
                if (uri == null) {
                    pref.setSummary(R.string.prefs_ringtone_silent);
                } else {
                    Ringtone tone = RingtoneManager.getRingtone(this, uri);
                    pref.setSummary(tone == null ? null : tone.getTitle(this));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // HomeActivity restarts itself on this result to apply the new settings.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
