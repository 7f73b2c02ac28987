package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;

/**
 * This dialog alert displays a confirmation Dialog with a {@link CheckBox} for not asking
 * again about deletions.
 */
public class ConfirmDialog extends AlertDialog {
    private MyMultiListener mListener;
    private CheckBox mChkBox;

    /**
     * Complete constructor of the {@link ConfirmDialog}.
     * This constructs a Dialog which asks for a confirmation, and also contains a
     * {@link CheckBox} to ask whether this dialog should be shown again.
     *
     * @param context  The {@link Context} of the current state.
     * @param title    The {@link String} resource of the dialog title.
     * @param message  The message which shows the current dialog.
     * @param positive The positive {@link String} resource to choose. This is a positive end
     *                 state option.
     * @param negative The negative {@link String} resource to choose. This is a negative end
     *                 state option.
     * @param listener A {@link DialogInterface.OnClickListener} to assign to the dialog.
     */
    public ConfirmDialog(Context context, int title, String message, int positive, int negative,
                         DialogInterface.OnClickListener listener) {
        super(context);
        // The wrapper is registered as the positive button's listener once. setListener later
        // swaps only its inner listener, so no re-registration is needed.
        mListener = new MyMultiListener(listener);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.confirm_dialog, null);
        setView(view);
        // The message is used as given, while title and button labels are string resource IDs
        // resolved here.
        setMessage(message);
        setTitle(context.getString(title));
        // The negative button has no callback and just dismisses, so the "don't ask" checkbox is
        // ignored on cancel.
        setButton(BUTTON_NEGATIVE, context.getString(negative), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(positive), mListener);

        // May be null if the layout lacks the dont_ask view; onClick checks for that.
        mChkBox = (CheckBox) view.findViewById(R.id.dont_ask);
    }  //ConfirmDialog

    /**
     * Assigns a new {@link DialogInterface.OnClickListener} to the {@link ConfirmDialog} and
     * overrides the current one.
     *
     * @param listener The {@link DialogInterface.OnClickListener} to assign.
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        mListener.setListener(listener);
    }  //setListener

    /**
     * This listener is needed to perform more than one processing method at the same time.
     * The first one is to process the ordinary jobs from the {@link DialogInterface.OnClickListener}
     * and the other one is to perform the action for the user settings.
     */
    private class MyMultiListener implements DialogInterface.OnClickListener {
        private DialogInterface.OnClickListener mListener;

        MyMultiListener(DialogInterface.OnClickListener listener) {
            mListener = listener;
        }  //Constructor

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The caller's listener runs before the preference is written and is called without a
            // null check, so it must not be null.
            mListener.onClick(dialog, which);
            //Check if the checkbox was selected or not.
            if (mChkBox != null && mChkBox.isChecked()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // Only a positive click with the box checked turns the confirmation off. Nothing
                // here turns it back on.
                prefsEditor.putBoolean("prefs_chk_confirm_delete", false);
                // apply writes asynchronously, so a read right after this sees the in-memory
                // value.
                prefsEditor.apply();
            }
        }  //onClick

        /**
         * Assigns a new {@link DialogInterface.OnClickListener} to the current
         * {@link MyMultiListener}.
         *
         * @param listener the new {@link DialogInterface.OnClickListener} to consider.
         */
        void setListener(DialogInterface.OnClickListener listener) {
            mListener = listener;
        }  //setListener
    }  //MyMultiListener
}  //ConfirmDialog
