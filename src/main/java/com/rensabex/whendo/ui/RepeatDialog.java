/*
 * Shows a dialog for choosing how a note repeats: a list of preset repeat rules with labels worded
 * for the due date, and a custom editor that the caller turns on by calling setCustom. In the
 * editor, a count spinner, a mode spinner (calendar or time interval), a unit spinner, a
 * monthly-rule spinner and seven weekday toggles together make up a Note.RepeatTypeCustom and its
 * data list. getRepeatTypeCustom reads those controls back into that pair, and each control change
 * calls setSummary, which uses it to redraw the summary text. Until setCustom has run, the spinner
 * fields are null, so getRepeatTypeCustom returns DONT_REPEAT and setSummary does nothing.
 */
package com.rensabex.whendo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class RepeatDialog extends AlertDialog {
    private View mCustomView;
    /**
     * The four spinners stay null until setCustom looks them up. getRepeatTypeCustom tests
     * mSpinnerDueChoice for null to tell whether the custom editor was ever built.
     */
    private Spinner mSpinnerDueChoice = null;
    private Spinner mSpinnerType = null;
    private Spinner mSpinnerNumber = null;
    private Spinner mSpinnerMonth = null;
    private ListView mListView;
    private TextView mSummary = null;
    /**
     * Scratch list that getRepeatTypeCustom clears and refills on every summary update, so it
     * always reflects the current controls.
     */
    private List<Object> mRepeatTypeCustomData = new ArrayList<Object>();
    /**
     * Buffer of day of month, zero-based month and year, refilled by setSummary before each format
     * call; the same order as dueDate in the constructor.
     */
    private int[] mDue = new int[3];
    /**
     * Weekday flags in Monday-first order: index 0 is Monday and index 6 is Sunday. setCustom
     * replaces the array each time it runs, and getRepeatTypeCustom puts this same array object
     * into the data list rather than a copy.
     */
    private boolean[] mCustomWeeklyRepeat;
    private Activity mActivity;
    /**
     * Stays false until the first due-choice selection callback after setCustom. That callback
     * uses the old value to decide whether to show the upgrade prompt.
     */
    private boolean mIsCustomRepeatSetup = false;

    /**
     * Builds the preset list view. radioListener goes to the list adapter, and buttonListener is
     * attached to the OK button. repeatTypeCustom and repeatTypeCustomData are used only to label
     * the eighth row when the current rule is CUSTOM.
     */
    public RepeatDialog(final Activity activity, final Calendar due, Note.RepeatType repeatType, Note.RepeatTypeCustom repeatTypeCustom, List<Object> repeatTypeCustomData,final OnClickListener buttonListener, OnDismissListener dismissListener,View.OnClickListener radioListener)
    {
        super(activity);
        mActivity = activity;

        int dialogId = R.layout.repeat_dialog;
        // Any theme preference other than "1", including a missing key read as "1", picks the dark
        // layout only when a different value is stored.
        if(!PreferenceManager.getDefaultSharedPreferences(mActivity).getString("prefs_list_theme","1").equals("1"))
            dialogId = R.layout.repeat_dialog_dark;

        final View view = LayoutInflater.from(mActivity).inflate(dialogId,null);
        setView(view);
        setTitle(R.string.repeat);

        setButton(DialogInterface.BUTTON_POSITIVE,mActivity.getString(android.R.string.ok),buttonListener);
        setOnDismissListener(dismissListener);

        Calendar currentDate;
        // With no due date, the labels are worded for the current date and time.
        if(due == null) currentDate = Calendar.getInstance();
        else currentDate = due;

        // Order is {day of month, zero-based month, year}, which is the order
        // DateTimeUtility.formatRepeatType receives here and from setSummary.
        final int[] dueDate = new int[]{currentDate.get(Calendar.DATE),currentDate.get(Calendar.MONTH),currentDate.get(Calendar.YEAR)};

        List<Object> list = new ArrayList<Object>(Note.RepeatType.values().length);
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.DONT_REPEAT,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,true,false,0));
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.DAILY,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,false,false,0));
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.EVERY_WEEKDAY,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,false,false,0));
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.WEEKLY_DAYOFWEEK,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,false,false,0));
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.MONTHLY_DAYOFWEEK,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,false,false,0));
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.MONTHLY_DATE,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,false,false,0));
        list.add(DateTimeUtility.formatRepeatType(Note.RepeatType.YEARLY_DATE,Note.RepeatTypeCustom.DONT_REPEAT,null,mActivity,dueDate,false,false,0));
        // The eighth row is a plain "Custom..." prompt unless the note already repeats by a custom
        // rule; in that case it shows that rule's formatted description.
        if(repeatType != Note.RepeatType.CUSTOM)
            list.add(mActivity.getString(R.string.custom) + "..." );
        else
            list.add(DateTimeUtility.formatRepeatType(repeatType,repeatTypeCustom,repeatTypeCustomData,mActivity,dueDate,false,false,0));
            final MyRadioAdapter adapter = new MyRadioAdapter(mActivity,0,list,radioListener);


        mListView = view.findViewById(R.id.repeat_list);
        mListView.setItemsCanFocus(false);
        mListView.setAdapter(adapter);

        // A CUSTOM rule checks the last row, index 7.
        if(repeatType == Note.RepeatType.CUSTOM)
            mListView.setItemChecked(list.size()-1,true);
        else
            mListView.setItemChecked(Arrays.binarySearch(Note.RepeatType.values(),repeatType),true);

        // The custom editor stays hidden until setCustom swaps it in for the list.
        mCustomView = view.findViewById(R.id.custom);
        mCustomView.setVisibility(View.GONE);
    }

    /**
     * Switches the dialog to the custom editor and fills the controls from repeatTypeCustomData.
     * The list must not be null, since its size is read. Index 0 is the repeat count; index 1 is a
     * boolean[] of weekdays for CUSTOM_WEEKLY or a monthly-rule number for CUSTOM_MONTHLY. Missing
     * entries default to a count of 1 and monthly rule 1.
     */
    public void setCustom(Calendar due,Note.RepeatTypeCustom repeatTypeCustom, List<Object> repeatTypeCustomData)
    {
        Context context = getContext();
        String fontSizePref = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_list_font_size","1");
        // A preference of "1" gives 16, any other value gives 18; the summary uses two less than
        // this.
        final int fontSize = fontSizePref.equals("1") ? 16:18;
        // Reset so that the selection restored at the end of this method does not trigger the
        // upgrade prompt.
        mIsCustomRepeatSetup = false;

        Calendar currentDate;
        if(due == null) currentDate = Calendar.getInstance();
        else currentDate = due;

        int repeatEveryValue = 1;
        int monthlyValue = 1;
        mCustomWeeklyRepeat = new boolean[7];
        if(repeatTypeCustomData.size() > 0)
        {
            repeatEveryValue = (int)repeatTypeCustomData.get(0);

            if(repeatTypeCustomData.size() > 1)
            {
                 if(repeatTypeCustom == Note.RepeatTypeCustom.CUSTOM_WEEKLY)
                 {
                     boolean[] b = (boolean[]) repeatTypeCustomData.get(1);
                     // The saved flags are copied into the new field array, so later toggles
                     // change only mCustomWeeklyRepeat and not the array in the caller's list.
                     System.arraycopy(b,0,mCustomWeeklyRepeat,0,b.length);
                 }
                 else if(repeatTypeCustom == Note.RepeatTypeCustom.CUSTOM_MONTHLY)
                     monthlyValue = (int)repeatTypeCustomData.get(1);
            }
        }

        // change title
        setTitle(R.string.custom);
        // show ok button
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        // show custom view
        mCustomView.setVisibility(View.VISIBLE);
        // hide listview
        mListView.setVisibility(View.GONE);
        // hide custom week
        final View week1 = mCustomView.findViewById(R.id.repeat_week1);
        final View week2 = mCustomView.findViewById(R.id.repeat_week2);
        week1.setVisibility(View.GONE);
        week2.setVisibility(View.GONE);

        // The short weekday names are indexed by Calendar constants, SUNDAY = 1 through SATURDAY =
        // 7, so index 0 is never read here.
        final String[] days = DateFormatSymbols.getInstance().getShortWeekdays();

        // init weekdays view
        CheckedTextView ctv;
        // Shared by all seven weekday toggles. The tag gives the index into mCustomWeeklyRepeat,
        // the flag is flipped together with the check mark, and the summary is redrawn.
        android.view.View.OnClickListener l = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckedTextView ctv = (CheckedTextView)v;
                boolean isChecked = ctv.isChecked();
                ctv.setChecked(!isChecked);
                int index = (Integer)v.getTag();
                mCustomWeeklyRepeat[index] = !isChecked;
                setSummary(currentDate);
            }
        };

        // Monday gets tag 0. The tags follow Monday-first order, not Calendar numbering.
        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_mon);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.MONDAY]);
        ctv.setTag(0);
        ctv.setChecked(mCustomWeeklyRepeat[0]);
        ctv.setOnClickListener(l);

        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_tue);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.TUESDAY]);
        ctv.setTag(1);
        ctv.setChecked(mCustomWeeklyRepeat[1]);
        ctv.setOnClickListener(l);

        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_wed);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.WEDNESDAY]);
        ctv.setTag(2);
        ctv.setChecked(mCustomWeeklyRepeat[2]);
        ctv.setOnClickListener(l);

        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_thu);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.THURSDAY]);
        ctv.setTag(3);
        ctv.setChecked(mCustomWeeklyRepeat[3]);
        ctv.setOnClickListener(l);

        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_fri);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.FRIDAY]);
        ctv.setTag(4);
        ctv.setChecked(mCustomWeeklyRepeat[4]);
        ctv.setOnClickListener(l);

        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_sat);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.SATURDAY]);
        ctv.setTag(5);
        ctv.setChecked(mCustomWeeklyRepeat[5]);
        ctv.setOnClickListener(l);

        // Sunday is tag 6 even though Calendar.SUNDAY is 1, which completes the Monday-first
        // mapping used by mCustomWeeklyRepeat.
        ctv = (CheckedTextView)mCustomView.findViewById(R.id.repeat_week_sun);
        ctv.setTextSize(fontSize);
        ctv.setText(days[Calendar.SUNDAY]);
        ctv.setTag(6);
        ctv.setChecked(mCustomWeeklyRepeat[6]);
        ctv.setOnClickListener(l);

        int defaultDueChoicePosition = 0;
        int defaultTypePosition = 0;

        // Turns the saved rule into spinner positions: due choice 0 is the calendar mode and 1 is
        // the time-interval mode; type 0 to 3 is daily, weekly, monthly, yearly. For example,
        // CUSTOM_MONTHLY_INTERVAL gives (1, 2). A null rule leaves both at 0. getRepeatTypeCustom
        // does the reverse mapping.
        if(repeatTypeCustom != null)
        switch(repeatTypeCustom)
        {
            case DONT_REPEAT:
                defaultDueChoicePosition = 0;
                defaultTypePosition = 0;
                break;
            case CUSTOM_DAILY:
                defaultDueChoicePosition = 0;
                defaultTypePosition = 0;
                break;
            case CUSTOM_WEEKLY:
                defaultDueChoicePosition = 0;
                defaultTypePosition = 1;
                break;
            case CUSTOM_MONTHLY:
                defaultDueChoicePosition = 0;
                defaultTypePosition = 2;
                break;
            case CUSTOM_YEARLY:
                defaultDueChoicePosition = 0;
                defaultTypePosition = 3;
                break;
            case CUSTOM_DAILY_INTERVAL:
                defaultDueChoicePosition = 1;
                defaultTypePosition = 0;
                break;
            case CUSTOM_WEEKLY_INTERVAL:
                defaultDueChoicePosition = 1;
                defaultTypePosition = 1;
                break;
            case CUSTOM_MONTHLY_INTERVAL:
                defaultDueChoicePosition = 1;
                defaultTypePosition = 2;
                break;
            case CUSTOM_YEARLY_INTERVAL:
                defaultDueChoicePosition = 1;
                defaultTypePosition = 3;
                break;
        }

        mSpinnerDueChoice = (Spinner)mCustomView.findViewById(R.id.spinner_due_choice);
        mSpinnerType = (Spinner)mCustomView.findViewById(R.id.spinner_pick_type);
        mSpinnerNumber = (Spinner)mCustomView.findViewById(R.id.spinner_pick_number);
        mSpinnerMonth = (Spinner)mCustomView.findViewById(R.id.spinner_month_choice);
        mSummary = (TextView)mCustomView.findViewById(R.id.repeat_summary);

        mSpinnerDueChoice.setVisibility(View.VISIBLE);
        mSpinnerMonth.setVisibility(View.GONE);
        mSummary.setTextSize(fontSize-2);

        MySpinnerAdapter<String> spinnerAdapter = new MySpinnerAdapter<String>(context,android.R.layout.simple_spinner_item,context.getResources().getStringArray(R.array.due_choice));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDueChoice.setAdapter(spinnerAdapter);

        // Each due-choice change first hides the week rows and the month spinner, then shows only
        // what the new mode needs.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                // only warn about the paid feature once the initial selection has been made
                boolean isWarnUser = mIsCustomRepeatSetup;
                mIsCustomRepeatSetup = true;

                week1.setVisibility(View.GONE);
                week2.setVisibility(View.GONE);
                mSpinnerMonth.setVisibility(View.GONE);

                if(position == 1)
                {
                    // The paid-feature flag is read from its own preferences file; when the key is
                    // absent it counts as not paid.
                    boolean isPaidFeatures = context.getSharedPreferences("com.rensabex.whendo.HomeActivity.PaidFeatures", 0).getBoolean("PaidFeatures_1",false);
                    // Activity.isDestroyed exists only from API 17, so on API 16 and lower the
                    // call is skipped and the activity is taken as alive.
                    if(!isPaidFeatures && isWarnUser && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || !mActivity.isDestroyed()))
                    {
                        UpgradeProDialog dialog = new UpgradeProDialog(mActivity);
                        dialog.show();
                        // Moves the spinner back to calendar mode before dismissing. The early
                        // return skips the summary redraw, since the dialog is closing.
                        mSpinnerDueChoice.setSelection(0);
                        dismiss();

                        return;
                    }
                }
                else if(position == 0)
                {
                    // Calendar mode shows the weekday rows for weekly (type 1) and the month-rule
                    // spinner for monthly (type 2).
                    int pos = mSpinnerType.getSelectedItemPosition();
                    if(pos == 1)
                    {
                        week1.setVisibility(View.VISIBLE);
                        week2.setVisibility(View.VISIBLE);
                    }
                    else if(pos == 2)
                    {
                        mSpinnerMonth.setVisibility(View.VISIBLE);
                    }
                }

                setSummary(currentDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        };
        mSpinnerDueChoice.setOnItemSelectedListener(itemSelectedListener);

        spinnerAdapter = new MySpinnerAdapter<String>(context,android.R.layout.simple_spinner_item,context.getResources().getStringArray(R.array.repeat_type));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerType.setAdapter(spinnerAdapter);
        // Unit changes follow the same visibility rules, but only in calendar mode; interval mode
        // never shows weekday or month-rule controls.
        mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                week1.setVisibility(View.GONE);
                week2.setVisibility(View.GONE);
                mSpinnerMonth.setVisibility(View.GONE);
                if(mSpinnerDueChoice.getSelectedItemPosition() == 0)
                {
                    if(position == 1)
                    {
                        week1.setVisibility(View.VISIBLE);
                        week2.setVisibility(View.VISIBLE);
                    }
                    else if(position == 2)
                    {
                        mSpinnerMonth.setVisibility(View.VISIBLE);
                    }
                }
                setSummary(currentDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        // Monthly spinner
        spinnerAdapter = new MySpinnerAdapter<String>(context,android.R.layout.simple_spinner_item, new String[]{
                context.getString(R.string.on) + " " + DateTimeUtility.getDayOfWeekInMonth(context,currentDate,false),
                context.getString(R.string.on)+" "+context.getString(R.string.day)+" "+currentDate.get(Calendar.DATE)
        });
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Row 0 repeats on the due date's weekday-in-month and row 1 on its day-of-month number.
        // Position p is stored as p + 1, so a saved monthly rule of 2 means the same date each
        // month.
        mSpinnerMonth.setAdapter(spinnerAdapter);
        mSpinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                setSummary(currentDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // number spinner
        Integer number[] = new Integer[365];
        // The count spinner offers 1 to 365, and position p means count p + 1. A saved count must
        // lie in this range to map to a spinner row.
        for(int i=0;i<number.length;i++)
            number[i] = i+1;


        MySpinnerAdapter<Integer> numberAdapter = new MySpinnerAdapter<Integer>(context,android.R.layout.simple_spinner_item, number);
        numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerNumber.setAdapter(numberAdapter);
        mSpinnerNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                setSummary(currentDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // restore selected
        mSpinnerDueChoice.setSelection(defaultDueChoicePosition);
        // These setSelection calls set the saved state. The item-selected callbacks they cause are
        // what first show the matching week or month controls and draw the summary.
        mSpinnerType.setSelection(defaultTypePosition);
        mSpinnerMonth.setSelection(monthlyValue-1);
        // For a saved count of 3, the spinner is set to position 2.
        mSpinnerNumber.setSelection(repeatEveryValue-1);
    }
    /**
     * Does nothing until setCustom has found the summary view. Otherwise it rebuilds the rule and
     * data from the controls into mRepeatTypeCustomData and formats them as a CUSTOM repeat for
     * the given date.
     */
    private void setSummary(Calendar textdue)
    {
        int[] due = null;
        if(mSummary != null)
        {
            mDue[0] = textdue.get(Calendar.DATE);
            mDue[1] = textdue.get(Calendar.MONTH);
            mDue[2] = textdue.get(Calendar.YEAR);
            due = mDue;
            Note.RepeatTypeCustom repeatTypeCustom = getRepeatTypeCustom(mRepeatTypeCustomData);
            mSummary.setText(DateTimeUtility.formatRepeatType(Note.RepeatType.CUSTOM, repeatTypeCustom, mRepeatTypeCustomData,getContext(),due,true,false,0));
        }
    }

    /**
     * Reads the custom controls into repeatTypeCustomData, replacing its contents, and returns the
     * matching rule. Example: calendar mode, type 2, month-rule row 1 and count row 2 give [3, 2]
     * with CUSTOM_MONTHLY. Interval modes store only the count.
     */
    public Note.RepeatTypeCustom getRepeatTypeCustom(List<Object> repeatTypeCustomData)
    {
        Note.RepeatTypeCustom repeatTypeCustom = Note.RepeatTypeCustom.DONT_REPEAT;
        // Before setCustom has run, the caller's list is left unchanged and DONT_REPEAT is
        // returned.
        if(mSpinnerDueChoice != null)
        {
            repeatTypeCustomData.clear();
            // Index 0 always holds the count, the spinner position plus one.
            repeatTypeCustomData.add(mSpinnerNumber.getSelectedItemPosition()+1);
            if(mSpinnerDueChoice.getSelectedItemPosition() == 0)
            {
                int pos = mSpinnerType.getSelectedItemPosition();
                if(pos == 0) repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_DAILY;
                else if(pos == 1)
                {
                    // Adds the live field array, so toggling a weekday afterwards also changes
                    // what this list holds.
                    repeatTypeCustomData.add(mCustomWeeklyRepeat);
                    repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_WEEKLY;
                }
                else if(pos == 2)
                {
                    // Index 1 holds the monthly rule, 1 or 2, matching the row order of the month
                    // spinner.
                    repeatTypeCustomData.add(mSpinnerMonth.getSelectedItemPosition()+1);
                    repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_MONTHLY;
                }
                else if(pos == 3) repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_YEARLY;
            }
            else // Time interval
            {
                int pos = mSpinnerType.getSelectedItemPosition();
                if(pos == 0) repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_DAILY_INTERVAL;
                else if(pos == 1) repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_WEEKLY_INTERVAL;
                else if(pos == 2) repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_MONTHLY_INTERVAL;
                else if(pos == 3) repeatTypeCustom = Note.RepeatTypeCustom.CUSTOM_YEARLY_INTERVAL;
            }
        }

        // If the dialog is in calendar mode with a type position outside 0 to 3, the count is
        // still stored but DONT_REPEAT is returned.
        return repeatTypeCustom;
    }
}
