/*
 * Hosts SnoozeDialog for a reminder notification. onCreate applies the preferred theme, lets the
 * window appear over the lock screen and wake the display, then reads the note extras and shows
 * the dialog. onNewIntent reloads the extras but shows a new dialog only if none is showing, so an
 * open dialog keeps its old values. The dialog finishes this activity when dismissed.
 */
package com.rensabex.whendo.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;

public class SnoozeDialogActivity extends AppCompatActivity {
	private SnoozeDialog mSnoozeDialog = null;

	/**
	 * These defaults remain when extras are absent; SnoozeDialog skips storage for id -1 or a null
	 * account.
	 */
	private long mNoteId = -1;
	private String mAccountName = null;
	private long mDueTime = -1;
	private String mRepeat = null;
	private String mReminder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("prefs_list_theme", "1");
		// The theme must be set before super.onCreate for it to take effect on this activity's
		// window.
		setTheme(theme.equals("1")? R.style.SnoozeActivityTheme : R.style.SnoozeActivityThemeDark);

		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		// From API 27 the activity methods and a keyguard dismissal request are used; older
		// versions rely on the equivalent window flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager != null) {
				keyguardManager.requestDismissKeyguard(this, null);
			}
		} else {
			//noinspection deprecation
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		getData(getIntent());
		showSnoozeDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getData(intent);
		showSnoozeDialog();
	}

	private void getData(Intent intent) {
		mNoteId = intent.getLongExtra("NotiID", -1);
		mAccountName = intent.getStringExtra("NotiAcct");
		mDueTime = intent.getLongExtra("NotiDueT", -1);
		mRepeat = intent.getStringExtra("NotiRep");
		mReminder = intent.getStringExtra("NotiRem");
	}

	private void showSnoozeDialog() {
		if (mSnoozeDialog != null && mSnoozeDialog.isShowing()) {
			return;
		}

		mSnoozeDialog = new SnoozeDialog(this, mNoteId, mAccountName, mDueTime, mReminder, mRepeat);
		mSnoozeDialog.show();
		// OK is hidden right after show, since getButton returns it only then. It reappears on the
		// reschedule page or in custom mode.
		mSnoozeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
	}
}
