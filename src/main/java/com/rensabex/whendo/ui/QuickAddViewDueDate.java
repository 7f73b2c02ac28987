/*
 * Shows a quick-add strip of three controls (a marked toggle, an urgent toggle and a
 * due-date/reminder area) backed by a private Note that starts with empty strings and is handed
 * out through getNote. Each tap changes the Note first and then redraws the controls from it
 * through setCheckButtons and setReminderButton, so the Note is the single source of what is
 * displayed. The reminder area opens a ReminderDialog built with the activity given to
 * setActivity, and its callback writes date, repeat and reminder settings back into the Note. On
 * save the Note's fields are flattened into MySavedState, and on restore they are written back
 * before the controls are redrawn.
 */
package com.rensabex.whendo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QuickAddViewDueDate extends LinearLayoutCompat {

    private Context mContext;
    private ImageButton mMarkedView = null;
    private ImageButton mUrgentView = null;
    private View mReminderView = null;
    /**
     * Dialog currently opened from the reminder area, or null; kept so a second tap is ignored
     * while it is showing, and cleared when a reminder is picked.
     */
    private ReminderDialog mReminderDialog = null;
    /**
     * Note edited by every control; created once in the constructor and re-initialised in place by
     * reset(), so callers of getNote keep seeing the same object.
     */
    private Note mNote = null;
    private ReminderDialogListener mListener = null;
    private Activity mActivity = null;
    /**
     * True when the theme preference selects the light theme; chooses both the inflated layout and
     * the text colors used in setReminderButton.
     */
    private boolean mLightTheme;

    /** Custom layout to display duedate view */
    public QuickAddViewDueDate(Context context) { this(context, null); }

    public QuickAddViewDueDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The theme preference defaults to "1" when unset, so the light layout and colors are used
        // unless another value is stored.
        mLightTheme = sharedPref.getString("prefs_list_theme","1").equals("1");

        // setup Note first
        mNote = new Note("", "");

        // setup view
        LayoutInflater.from(context).inflate(mLightTheme ? R.layout.quickadd_duedate_view : R.layout.quickadd_duedate_view_dark, this, true);

        // setup buttons
        mMarkedView = findViewById(R.id.note_item_marked);
        mUrgentView = findViewById(R.id.note_item_urgent);
        mReminderView = findViewById(R.id.note_item_reminder);

        // One listener serves all three buttons and branches on the clicked view's id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.note_item_marked:
                        // toggleMarked fills these scratch outputs, but nothing here reads them
                        // afterwards.
                        boolean[] marked = new boolean[]{false,false};
                        ArrayList<Note> repeatingList = new ArrayList<>();
                        mNote.toggleMarked(marked, repeatingList);
                        setCheckButtons();
                        // The reminder area is redrawn as well as the icons, since the same Note
                        // backs both.
                        setReminderButton();
                        break;
                    case R.id.note_item_urgent:
                        // ignore if marked already
                        if (!mNote.getMarked()) {
                            mNote.toggleUrgent();
                            setCheckButtons();
                        }
                        break;
                    case R.id.note_item_reminder:
                        // A new dialog is created only when none exists or the previous one is no
                        // longer showing, so repeated taps while it is open do nothing.
                        if (mReminderDialog == null || !mReminderDialog.isShowing()) {
                            // ignore if marked
                            if (mNote.getMarked()) {
                                Toast.makeText(mContext, mContext.getString(R.string.note_marked), Toast.LENGTH_LONG).show();
                                // Returns before notifying the listener, so onDialogOpened fires
                                // only when a dialog is about to be built.
                                return;
                            }
                            if (mListener != null) {
                                mListener.onDialogOpened();
                            }
                            // The dialog gets whatever activity setActivity stored (null until
                            // then), the shared Note, and a callback that writes the picked values
                            // back.
                            mReminderDialog = new ReminderDialog(mActivity,mNote, getReminderListener());
                            mReminderDialog.show();
                        }
                        break;
                }
            }
        };
        mMarkedView.setOnClickListener(onClickListener);
        mUrgentView.setOnClickListener(onClickListener);
        mReminderView.setOnClickListener(onClickListener);

    }

    /**
     * Supplies the activity the reminder dialog is built with; the field stays null until this is
     * called.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setReminderDialogListener(ReminderDialogListener listener) { mListener = listener; }

    /**
     * Builds the callback for a new dialog; on selection it updates due date, repeat and reminder
     * in that order, drops the dialog reference and redraws the reminder area.
     */
    private ReminderDialog.OnReminderSelectedListener getReminderListener() {
        return new ReminderDialog.OnReminderSelectedListener() {
            @Override
            public void reminderSelected(Calendar pickedDate, boolean withTime, Note.RepeatType repeatType, Note.RepeatTypeCustom repeatTypeCustom, List<Object> customList, Note.ReminderType reminderType, Note.ReminderTypeCustom reminderTypeCustom, int remindNumber, boolean reoccur) {
                // update note
                int[] picked = null;
                // A null pickedDate leaves picked null, so setDueDate receives no date array.
                if (pickedDate != null) {
                    // Array order is day, month, year; month is Calendar's zero-based value, so
                    // day 5 of the third month gives {5, 2, year}.
                    picked = new int[3];
                    picked[0] = pickedDate.get(Calendar.DAY_OF_MONTH);
                    picked[1] = pickedDate.get(Calendar.MONTH);
                    picked[2] = pickedDate.get(Calendar.YEAR);
                }
                mNote.setDueDate(picked,withTime, pickedDate);
                mNote.setRepeatType(repeatType,repeatTypeCustom,customList);
                mNote.setReminderType(reminderType,reminderTypeCustom,remindNumber);
                // Clearing the reference means the next tap always builds a new dialog.
                mReminderDialog = null;
                setReminderButton();
            }
        };
    }

    public Note getNote() {
        return mNote;
    }
    /**
     * Re-initialises the Note in place and redraws both controls; the object returned by getNote
     * is unchanged.
     */
    public void reset() {
        // reset note and buttons
        mNote.init();
        setCheckButtons();
        setReminderButton();
    }

    /**
     * Redraws the reminder area from the Note: with a due date it fills the date, time, repeat
     * symbol and repeat text; without one it shows placeholder labels.
     */
    private void setReminderButton() {
        int[] dueDate = mNote.getDueDate();
        Resources res = mContext.getResources();
        int color;
        if (dueDate != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

            int[] x = new int[1];
            // getReminderTypeCustom returns the custom type and writes the custom count into x[0].
            Note.ReminderTypeCustom remindType = mNote.getReminderTypeCustom(x);
            int remindNumber = x[0];

            // set due date text
            int[] tmp = new int[1];
            TextView text = mReminderView.findViewById(R.id.note_item_reminder_date1);
            // getDateString also writes into tmp[0]; a positive value selects the overdue color
            // below, otherwise the theme color is used.
            text.setText(DateTimeUtility.getDateString(mContext, sharedPref, dueDate, tmp, false));
            if (tmp[0] > 0) {
                // overdue
                color = ResourcesCompat.getColor(res, R.color.overdue, null);
            } else if (mLightTheme) {
                color = ResourcesCompat.getColor(res, R.color.lightest_gray, null);
            } else {
                color = ResourcesCompat.getColor(res, R.color.colorAccentLight, null);
            }
            // This color is reused for the repeat text at the end, so both follow the overdue
            // state of the date.
            text.setTextColor(color);

            // show time set

            text = mReminderView.findViewById(R.id.note_item_reminder_date2);
            // The symbol appears only when a time is set and a reminder other than DONT_REMIND is
            // chosen.
            text.setText(mNote.isDueTimeSet() && mNote.getReminderType() != Note.ReminderType.DONT_REMIND ? " \u23F0" : "");

            // show time
            text = mReminderView.findViewById(R.id.note_item_reminder_date3);
            // No time gives empty text; a time with DONT_REMIND gives ", " plus the time;
            // otherwise the reminder offset string precedes the time.
            text.setText(mNote.isDueTimeSet() ?
                    (mNote.getReminderType() == Note.ReminderType.DONT_REMIND ? ", " :
                    DateTimeUtility.getReminderOffsetString(mNote.getReminderType(), remindType, remindNumber)) +
                            DateTimeUtility.getTimeString(sharedPref, mNote.getDueTime()) : "");

            // set color for due date time if set
            if (mNote.isDueTimeSet()) {
                Calendar now = Calendar.getInstance();
                // The time switches to the overdue color once the due time is before now; with no
                // time set the color is not touched, as the text is empty.
                text.setTextColor(mNote.getDueTime().before(now) ? ResourcesCompat.getColor(res, R.color.overdue, null) : (mLightTheme ? ResourcesCompat.getColor(res, R.color.lightest_gray, null) : ResourcesCompat.getColor(res,R.color.colorAccentLight, null)));
            }

            // show recurring or not
            text = mReminderView.findViewById(R.id.note_item_reminder_alert1);
            // A repeat symbol is shown for any repeat type except DONT_REPEAT.
            text.setText(mNote.getRepeatType() == Note.RepeatType.DONT_REPEAT ? "" : "\uD83D\uDD01");

            // show recurring times
            boolean firstMonth = false;
            int firstWeek = 0;
            Note.RepeatType repeatType = mNote.getRepeatType();
            ArrayList<Object> customList = new ArrayList<>();
            Note.RepeatTypeCustom repeatTypeCustom = mNote.getRepeatTypeCustom(customList);
            // The getIsLastWeek test applies to the whole parenthesised OR, so weekday-monthly
            // repeats (preset, or custom type 1) set firstMonth only when that flag is true.
            if ((repeatType == Note.RepeatType.MONTHLY_DAYOFWEEK || (repeatTypeCustom == Note.RepeatTypeCustom.CUSTOM_MONTHLY && mNote.getCustomRepeatMonthlyType() == 1)) && mNote.getIsLastWeek()) {
                firstMonth = true;
            }
            else if (repeatType == Note.RepeatType.MONTHLY_DATE || (repeatTypeCustom == Note.RepeatTypeCustom.CUSTOM_MONTHLY && mNote.getCustomRepeatMonthlyType() == 2)) {
                // Date-monthly repeats (preset, or custom type 2) set firstMonth and pass the due
                // date's day as firstWeek.
                firstMonth = true;
                firstWeek = mNote.getDueDateDay();
            }

            TextView textView = mReminderView.findViewById(R.id.note_item_reminder_alert2);
            textView.setText(DateTimeUtility.formatRepeatType(repeatType, repeatTypeCustom, customList, mContext, dueDate, true, firstMonth, firstWeek));
            textView.setTextColor(color);
        } else {
            // set text to no due date
            TextView tv = mReminderView.findViewById(R.id.note_item_reminder_date1);
            // Without a due date the area shows the placeholder and repeat labels, and the other
            // fields are blanked so text from an earlier date does not remain.
            tv.setText(mContext.getString(R.string.duedate_reminder));
            if (mLightTheme) {
                tv.setTextColor(ResourcesCompat.getColor(res, R.color.lightest_gray, null));
            } else {
                tv.setTextColor(ResourcesCompat.getColor(res, R.color.text_lighter_gray, null));
            }
            tv = mReminderView.findViewById(R.id.note_item_reminder_date2);
            tv.setText("");
            tv = mReminderView.findViewById(R.id.note_item_reminder_date3);
            tv.setText("");
            tv = mReminderView.findViewById(R.id.note_item_reminder_alert1);
            tv.setText("");
            tv = mReminderView.findViewById(R.id.note_item_reminder_alert2);
            tv.setText(mContext.getString(R.string.repeat));

            if (mLightTheme) {
                tv.setTextColor(ResourcesCompat.getColor(res, R.color.lightest_gray, null));
            } else {
                tv.setTextColor(ResourcesCompat.getColor(res, R.color.text_lighter_gray, null));
            }
        }
    }

    /**
     * Maps marked and urgent to icons: the checkbox follows marked, and the urgent icon has a
     * distinct image for each of the four marked/urgent combinations.
     */
    private void setCheckButtons() {
        boolean marked = mNote.getMarked();
        boolean urgent = mNote.getUrgent();

        mMarkedView.setImageResource(marked ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark);

        int image;
        if (marked) {
            image = urgent ? R.mipmap.ic_urgent_checked_disabled_dark : R.mipmap.ic_urgent;
        } else {
            image = urgent ? R.mipmap.ic_urgent_checked : R.mipmap.ic_urgent_disabled;
        }
        mUrgentView.setImageResource(image);
    }

    // save and restore current Note
    @Override
    @Nullable
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        MySavedState ss = new MySavedState(superState);
        int[] dueDate = mNote.getDueDate();
        boolean dueTimeSet = mNote.isDueTimeSet();
        // The due time is saved only when both a date and a time are set; otherwise -1 marks that
        // no time is stored.
        long timeInMillis = -1L;
        if (dueDate != null && dueTimeSet) {
            timeInMillis = mNote.getDueTime().getTimeInMillis();
        }
        // processDuedate converts the date array to a string here, and the string back to an array
        // in onRestoreInstanceState.
        ss.mDueDate = DateTimeUtility.processDuedate(dueDate);
        ss.mDueTimeSet = dueTimeSet;
        ss.mDueTime = timeInMillis;
        ss.mRepeat =  mNote.getRepeatTypeAndMask();
        ss.mReminder = mNote.getReminderTypeString();
        ss.mMarked = mNote.getMarked();
        ss.mUrgent = mNote.getUrgent();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by this view are passed straight to the superclass.
        if (!(state instanceof MySavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        MySavedState ss = (MySavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        // reset note
        String dueDate = ss.mDueDate;
        // An empty saved date restores the Note without a due date, and the saved time is then
        // ignored.
        if (dueDate.isEmpty()) {
            mNote.setDueDate(null, false, null);
        } else {
            int[] duedate = DateTimeUtility.processDuedate(dueDate);
            mNote.setDueDate(duedate, ss.mDueTimeSet, ss.mDueTime);
        }
        // All Note fields are restored before the controls are redrawn, since both redraw methods
        // read only from the Note.
        mNote.setReminderType(ss.mReminder);
        mNote.setRepeatTypeAndMask(ss.mRepeat);
        mNote.setMarkedAndUrgent(ss.mMarked, ss.mUrgent);
        setCheckButtons();
        setReminderButton();
    }

    // Save and restore state during activity destroy
    static class MySavedState extends BaseSavedState {
        /**
         * Defaults used when the state is created from superState, before onSaveInstanceState
         * fills the fields.
         */
        String mDueDate = "";
        long mDueTime = -1L;
        boolean mDueTimeSet = false;
        String mRepeat = "";
        String mReminder = "";
        boolean mMarked = false;
        boolean mUrgent = false;

        /**
         * Fields must be read in exactly the order writeToParcel writes them; booleans go through
         * writeValue/readValue and are unboxed from Boolean.
         */
        MySavedState(Parcel in) {
            super(in);
            mDueDate = in.readString();
            mDueTime = in.readLong();
            mDueTimeSet = (Boolean) in.readValue(null);
            mRepeat = in.readString();
            mReminder = in.readString();
            mMarked = (Boolean) in.readValue(null);
            mUrgent = (Boolean) in.readValue(null);
        }

        MySavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mDueDate);
            out.writeLong(mDueTime);
            out.writeValue(mDueTimeSet);
            out.writeString(mRepeat);
            out.writeString(mReminder);
            out.writeValue(mMarked);
            out.writeValue(mUrgent);
        }

        /**
         * Required by Parcelable so the framework can rebuild the state from a Parcel.
         */
        public static final Creator<MySavedState> CREATOR = new Creator<MySavedState>() {
            @Override
            public MySavedState createFromParcel(Parcel source) {
                return new MySavedState(source);
            }

            @Override
            public MySavedState[] newArray(int size) {
                return new MySavedState[size];
            }
        };
    }

    // Listener class for reminder dialog
    public interface ReminderDialogListener {
        /**
         * Called just before the reminder dialog is created, and not when the tap is rejected
         * because the Note is marked.
         */
        void onDialogOpened();
    }
}
