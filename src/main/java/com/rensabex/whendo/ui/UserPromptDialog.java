/*
 * Runs a two-step feedback prompt. The first tap on either button only changes the message, Yes
 * leading to a rating request and No to a feedback request, and the dialog stays open. The second
 * tap performs the matching action, records in shared preferences that the prompt was answered,
 * and closes it. Any other way of closing, such as the back key or an outside touch, leaves
 * mPrematureDismiss set, and the dismiss listener then resets the stored count and date instead.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.rensabex.whendo.R;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.Calendar;

/**
 *  UserPromptDialog class is used for displaying the dialog asking for user feedback.
 */

public class UserPromptDialog extends AlertDialog {

    /**
     * Counts taps on both buttons together. Example: Yes then No gives 1 (rate message, mRate set)
     * then 2, which records the answer and closes without opening the store.
     */
    private int mFirstTime = 0;
    private boolean mPrematureDismiss = true;

    /**
     * Only one of these is set, by whichever button got the first tap; they decide what the second
     * Yes opens.
     */
    private boolean mRate = false;
    private boolean mFeedback = false;

    public UserPromptDialog(final Context context) {
        super(context);

        setTitle(context.getString(R.string.feedback));
        setMessage(context.getString(R.string.do_you_like));

        // Null listeners here, with real ones attached to the button views in onShow, stop
        // AlertDialog from closing itself on the first tap.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no), (OnClickListener) null);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes), (OnClickListener) null);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the buttons only once the dialog has been shown, which is why
                // this wiring lives in onShow.
                Button PosBtn = getButton(AlertDialog.BUTTON_POSITIVE);
                PosBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFirstTime++;
                        if(mFirstTime == 1) {
                            setMessage(context.getString(R.string.rate_app));
                            mRate = true;
                        }
                        else {
                            // After a first Yes, a second Yes opens the app's store page; after a
                            // first No it opens an email draft with the subject from resources.
                            if(mRate) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.rensabex.whendo"));
                                context.startActivity(intent);
                            }
                            else if(mFeedback) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("mailto:support@app-maker.example"));
                                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.prefs_mailto_subject));
                                context.startActivity(intent);
                            }
                            setDialogShown(context);
                            // Cleared before dismiss so the dismiss listener sees a deliberate
                            // close and does not reset the stored state.
                            mPrematureDismiss = false;
                            UserPromptDialog.this.dismiss();
                        }
                    }
                });
                Button NegBtn = getButton(AlertDialog.BUTTON_NEGATIVE);
                NegBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFirstTime++;
                        if(mFirstTime == 1) {
                            setMessage(context.getString(R.string.give_feedback));
                            mFeedback = true;
                        }
                        else {
                            setDialogShown(context);
                            mPrematureDismiss = false;
                            UserPromptDialog.this.dismiss();
                        }
                    }
                });
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(mPrematureDismiss) {
                    resetDialogShown(context);
                }
            }
        });
        mFirstTime = 0;
    }

    private void setDialogShown(Context context) {
        // Marks the prompt as answered under UserTrackDialog in the private UserTrack preferences
        // file.
        SharedPreferences preferences = context.getSharedPreferences("com.rensabex.whendo.HomeActivity.UserTrack",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("UserTrackDialog",true).apply();
    }

    private void resetDialogShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.rensabex.whendo.HomeActivity.UserTrack",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Restarts the tracking: the count goes back to zero and the date is set to today, passed
        // as day, zero-based month and year.
        editor.putInt("UserTrackCount",0);

        Calendar calendar = Calendar.getInstance();
        editor.putString("UserTrackDate", DateTimeUtility.processDuedate(new int[]{calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.MONTH),calendar.get(Calendar.YEAR)})).apply();
    }

}
