/*
 * Presents a single-choice list of reminder types in an alert dialog, with an alternate custom
 * panel of two spinners for a unit and a count. The constructor fills eight rows, seven preset
 * types plus a custom row that shows either a prompt or the current custom reminder, and checks
 * the row for the current type. setCustom swaps the list for the custom panel, and
 * getReminderTypeCustom reads the spinners back. Row clicks, OK and dismissal are handled by
 * listeners the caller passes in.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemindDialog extends AlertDialog {

    private ListView mListView = null;
    private View mCustomView = null;
    private Spinner mSpinnerType = null;
    private Spinner mSpinnerNumber = null;
    private TextView mSummary = null;

    /** Creates dialog with the list of reminder types */
    public RemindDialog(Context context, Note.ReminderType reminderType, Note.ReminderTypeCustom remindTypeCustom, int remindNumber, DialogInterface.OnClickListener okListener, DialogInterface.OnDismissListener dismissListener, View.OnClickListener itemClickListener) {
        super(context);

        // setup main view
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.remind_dialog, null);
        setView(view);

        setTitle(R.string.reminder);

        // set-up button
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), okListener);

        setOnDismissListener(dismissListener);

        // The seven preset rows follow the ReminderType declaration order, and the eighth row is
        // the custom entry.
        List list = new ArrayList<>(Note.ReminderType.values().length);
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.DONT_REMIND, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.ON_TIME, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.FIVE_MINS, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.FIFTEEN_MINS, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.THIRTY_MINS, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.ONE_HR, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        list.add(DateTimeUtility.formatReminderType(Note.ReminderType.ONE_DAY, Note.ReminderTypeCustom.DONT_REMIND, 0, context, true));
        // The custom row shows a prompt unless the current reminder is already custom, in which
        // case it shows that reminder formatted.
        if (reminderType != Note.ReminderType.CUSTOM) {
            list.add(context.getString(R.string.custom) + "...");
        } else {
            list.add(DateTimeUtility.formatReminderType(reminderType,remindTypeCustom,remindNumber,context, true));
        }

        // setup list
        MyRadioAdapter adapter = new MyRadioAdapter(context, 0, list, itemClickListener);
        mListView = view.findViewById(R.id.remind_list);
        mListView.setItemsCanFocus(false);
        mListView.setAdapter(adapter);

        // set check mark
        if (reminderType == Note.ReminderType.CUSTOM) {
            // Row 7 is the custom entry, the last row.
            mListView.setItemChecked(7, true);
        } else {
            // binarySearch over values() returns the enum's ordinal, since enums compare by
            // ordinal and values() is in that order; the checked row matches only while the preset
            // rows keep the declaration order.
            int x = Arrays.binarySearch(Note.ReminderType.values(), reminderType);
            mListView.setItemChecked(x,true);
        }

        // setup custom view
        mCustomView = view.findViewById(R.id.custom);
        // show only if custom is picked
        mCustomView.setVisibility(View.GONE);
    }

    /**
     * Switches the dialog to the custom panel, titled Custom with the OK button visible, and
     * preselects the given unit and count; getButton returns null before the dialog is created, so
     * this needs the dialog shown first.
     */
    public void setCustom(Note.ReminderTypeCustom remindTypeCustom, int remindNumber) {
        // setup custom view
        Context context = getContext();

        // set font size
        int fontSize = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_list_font_size","1").equals("1") ? 16 : 18;
        setTitle(R.string.custom);
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        button.setVisibility(View.VISIBLE);
        mCustomView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        // Unit positions are 0 for minutes, 1 for hours and 2 for days, matching
        // getReminderTypeCustom; any other custom type falls back to position 0.
        int timeType = 0;
        if (remindTypeCustom == Note.ReminderTypeCustom.CUSTOM_MINS) {
            timeType = 0;
        } else if (remindTypeCustom == Note.ReminderTypeCustom.CUSTOM_HR) {
            timeType = 1;
        } else if (remindTypeCustom == Note.ReminderTypeCustom.CUSTOM_DAY) {
            timeType = 2;
        }
        mSpinnerType = mCustomView.findViewById(R.id.spinner_pick_type);
        mSpinnerNumber = mCustomView.findViewById(R.id.spinner_pick_number);
        mSummary = mCustomView.findViewById(R.id.remind_summary);
        mSummary.setTextSize(fontSize-2);
        MySpinnerAdapter<String> adapter = new MySpinnerAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.reminder_type));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerType.setAdapter(adapter);
        mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSummary();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Counts run from 1 to 365, so a count n sits at position n-1.
        Integer[] numbers = new Integer[365];
        for (int x=0;x<numbers.length;++x) {
            numbers[x] = x+1;
        }
        MySpinnerAdapter<Integer> adapter2 = new MySpinnerAdapter<>(context, android.R.layout.simple_spinner_item, numbers);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerNumber.setAdapter(adapter2);
        mSpinnerNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSummary();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // set number and type
        mSpinnerType.setSelection(timeType);
        // remindNumber must be between 1 and 365 for this position to exist; these selections fire
        // the listeners above, which refresh the summary.
        mSpinnerNumber.setSelection(remindNumber-1);
    }

    private void setSummary() {
        // mSummary is set only by setCustom, so nothing is written while the list is showing.
        if (mSummary != null) {
            int x[] = new int[1];
            Note.ReminderTypeCustom y = getReminderTypeCustom(x);
            mSummary.setText(DateTimeUtility.formatReminderType(Note.ReminderType.CUSTOM, y, x[0], getContext(), false));
        }
    }

    /**
     * Returns the chosen unit and writes the count into returnNumber[0], where number-spinner
     * position 4 yields 5; before setCustom has run it gives DONT_REMIND and 1.
     */
    public Note.ReminderTypeCustom getReminderTypeCustom(int[] returnNumber) {
        returnNumber[0] = 1;
        if (mSpinnerType != null) {
            returnNumber[0] = mSpinnerNumber.getSelectedItemPosition() + 1;
            switch (mSpinnerType.getSelectedItemPosition()) {
                case 0: return Note.ReminderTypeCustom.CUSTOM_MINS;
                case 1: return Note.ReminderTypeCustom.CUSTOM_HR;
                case 2: return Note.ReminderTypeCustom.CUSTOM_DAY;
            }
        }
        // Also reached for a unit position other than 0, 1 or 2.
        return Note.ReminderTypeCustom.DONT_REMIND;
    }

}
