/*
 * Edits a note's due date, due time, reminder and repeat settings inside one alert dialog. The
 * constructor copies the note's values, or defaults when the note is null, into fields and draws
 * them into four text rows, each with its own unset button. Each row opens a child picker (a date
 * picker, a time picker, RemindDialog or RepeatDialog), and that picker's callback writes back
 * into the same fields and refreshes the rows. After most single edits the optional changes
 * listener receives the full current state. OK sends the final state to the main listener, the
 * neutral button sends a cleared state, and cancel sends nothing.
 */
package com.rensabex.whendo.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.List;

/**
 * The class implements both picker listener interfaces so the date and time pickers it opens can
 * call onDateSet and onTimeSet on it directly.
 */
public class ReminderDialog extends AlertDialog implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Every call carries the dialog's whole state, not only the value that changed. The last flag
     * is false for OK, for the neutral button, for unsetting the due date and for onDateSet. It is
     * true for unsetting the time, reminder or repeat and after a custom reminder or repeat dialog
     * closes. For onTimeSet it is true only when a date already existed, and for a type tap it is
     * true only when that tap did not also create the date.
     */
    interface OnReminderSelectedListener {
        void reminderSelected(final Calendar dueDate, final boolean dueTimeSet, final Note.RepeatType repeatType,
                              final Note.RepeatTypeCustom repeatTypeCustom, final List<Object> repeatTypeCustomData, final Note.ReminderType reminderType,
                              final Note.ReminderTypeCustom reminderTypeCustom, final int reminderInterval, final boolean deleteReminder);
    }

    /**
     * Receives the result only from the OK and neutral buttons; setListener can replace it, and
     * the button handler skips a null value.
     */
    private OnReminderSelectedListener mListener;
    /**
     * Optional; notified from the row handlers and picker callbacks during editing, before the
     * dialog is closed.
     */
    private OnReminderSelectedListener mChangesListener;
    /**
     * The four child dialog references let each click handler ignore taps while its dialog is
     * still showing; each is set back to null once its result has been handled.
     */
    private DatePickerDialog mDatePicker = null;
    private TimePickerDialog mTimePicker = null;
    private RepeatDialog mRepeatDialog = null;
    private RemindDialog mRemindDialog = null;

    private TextView mTextDueDate, mTextDueTime, mTextReminder, mTextRepeat;
    private ImageButton mDueDateUnsetButton, mDueTimeUnsetButton, mReminderUnsetButton, mRepeatUnsetButton;
    private ViewGroup mMainView;

    /**
     * Placeholder texts shown when the due date, time, reminder or repeat is not set; the unset
     * handlers restore them.
     */
    private String mNoDD, mNoDT, mNoRem, mNoRpt;
    /**
     * Null means there is no due date. Otherwise it holds the date and, only when mDueTimeSet is
     * true, a meaningful hour and minute.
     */
    private Calendar mDueDate;
    private boolean mDueTimeSet;
    private Note.RepeatType mRepeatType;
    private Note.RepeatTypeCustom mRepeatTypeCustom;
    /**
     * This one list object is filled in place by the note and by RepeatDialog, cleared in place,
     * and handed by reference to RepeatDialog and to both listeners.
     */
    private List<Object> mRepeatTypeCustomData;
    private Note.ReminderType mReminderType;
    private Note.ReminderTypeCustom mReminderTypeCustom;
    /**
     * Defaults to 1 and is reset to 1 whenever the reminder is cleared.
     */
    private int mReminderInterval;

    /**
     * Builds the dialog without a changes listener.
     */
    public ReminderDialog(final Activity activity, final Note note,
                          final OnReminderSelectedListener listener) {
        this(activity, note, listener, null);
    }

    public ReminderDialog(final Activity activity, final Note note,
                          final OnReminderSelectedListener listener, final OnReminderSelectedListener changesListener) {
        super(activity);
        mListener = listener;
        mChangesListener = changesListener;

        // Holds day, month, year in that order, matching how it is unpacked into Calendar.set
        // further down, where the month index is Calendar's zero-based month.
        final int[] dueDate;
        // The defaults stand for no time, no repeat and no reminder; a non-null note overwrites
        // them.
        mDueTimeSet = false;
        mRepeatType = Note.RepeatType.DONT_REPEAT;
        mRepeatTypeCustom = Note.RepeatTypeCustom.DONT_REPEAT;
        mRepeatTypeCustomData = new ArrayList<>();
        mReminderType = Note.ReminderType.DONT_REMIND;
        mReminderTypeCustom = Note.ReminderTypeCustom.DONT_REMIND;
        mReminderInterval = 1;
        if (note != null) {
            dueDate = note.getDueDate();
            mDueTimeSet = note.isDueTimeSet();
            mRepeatType = note.getRepeatType();
            // The note fills mRepeatTypeCustomData as an out-parameter and returns the custom
            // repeat subtype.
            mRepeatTypeCustom = note.getRepeatTypeCustom(mRepeatTypeCustomData);
            mReminderType = note.getReminderType();
            // A one-element array works as an out-parameter so the note can return the reminder
            // interval together with the custom subtype.
            final int[] reminderInterval = new int[1];
            mReminderTypeCustom = note.getReminderTypeCustom(reminderInterval);
            mReminderInterval = reminderInterval[0];
        } else {
            dueDate = null;
        }

        // The theme preference picks the layout: "1", which is also the default, gives the light
        // layout and any other value the dark one.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        String theme = sharedPref.getString("prefs_list_theme", "1");
        int layout;
        if (theme.equals("1")) {
            layout = R.layout.reminder_dialog;
        } else {
            layout = R.layout.reminder_dialog_dark;
        }
        // Inflated with no parent; the same root is stored in mMainView and returned by
        // getMainView.
        final View view = LayoutInflater.from(activity).inflate(layout, null);
        mMainView = (ViewGroup) view;
        setView(view);
        setTitle(activity.getString(R.string.set_due_date_and_reminder));

        // One handler serves all three buttons. OK forwards the edited fields, the neutral unset
        // button forwards a fully cleared state with a null data list and interval 1, and cancel
        // does nothing.
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (mListener != null)
                            mListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                                    mReminderType, mReminderTypeCustom, mReminderInterval, false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        if (mListener != null)
                            mListener.reminderSelected(null, false, Note.RepeatType.DONT_REPEAT, Note.RepeatTypeCustom.DONT_REPEAT,
                                    null, Note.ReminderType.DONT_REMIND, Note.ReminderTypeCustom.DONT_REMIND, 1, false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), buttonListener);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), buttonListener);
        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.unset), buttonListener);

        mTextDueDate = view.findViewById(R.id.due_date);
        final View dueDateLayout = view.findViewById(R.id.due_date_layout);
        mDueDateUnsetButton = view.findViewById(R.id.unset_due_date);
        // The font size preference gives 16 for "1", which is also the default, and 18 otherwise,
        // and the same size is applied to all four rows.
        String fontSize = sharedPref.getString("prefs_list_font_size", "1");
        float textSize;
        if (fontSize.equals("1")) {
            textSize = 16;
        } else {
            textSize = 18;
        }
        mTextDueDate.setTextSize(textSize);
        mNoDD = activity.getString(R.string.no_due_date);

        // Without a stored date, the due date row shows its placeholder and its unset button stays
        // hidden.
        if (dueDate == null) {
            mTextDueDate.setText(mNoDD);
            mDueDate = null;
            mDueDateUnsetButton.setVisibility(View.GONE);
        } else {
            // When a time is stored, the note's due time Calendar is cloned so it keeps hour and
            // minute, and then only year, month and day are overwritten. The clone means later
            // edits to mDueDate do not change the Calendar object the note returned.
            if (mDueTimeSet) {
                mDueDate = (Calendar) note.getDueTime().clone();
                mDueDate.set(dueDate[2], dueDate[1], dueDate[0]);
            } else {
                // A date without a time is stored as midnight with seconds and milliseconds at
                // zero, so nothing from the current clock time leaks into it.
                mDueDate = Calendar.getInstance();
                mDueDate.set(dueDate[2], dueDate[1], dueDate[0], 0, 0, 0);
                mDueDate.set(Calendar.MILLISECOND, 0);
            }
            // DateTimeUtility.getDateString gets a fresh one-element array as its out-parameter,
            // and the value it writes there is not used.
            mTextDueDate.setText(DateTimeUtility.getDateString(activity, sharedPref, dueDate, new int[1], false));
            mDueDateUnsetButton.setVisibility(View.VISIBLE);
        }

        // Opens a date picker that starts on the current due date or, if there is none, on today.
        final View.OnClickListener dueDateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // This guard stops a second tap from stacking another picker on top of one that is
                // still open.
                if (mDatePicker != null && mDatePicker.isShowing()) {
                    return;
                }

                Calendar today;
                if (mDueDate != null) {
                    today = mDueDate;
                } else {
                    today = Calendar.getInstance();
                }

                ContextWrapper context;
                // On Samsung devices running API 21 or 22 only, the picker gets a context whose
                // Resources wraps getString with format arguments. If formatting throws
                // IllegalFormatConversionException, the call retries after replacing the offending
                // conversion with %s.
                if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    context = new ContextWrapper(activity) {
                        private Resources wrappedResources;

                        @Override
                        public Resources getResources() {
                            Resources r = super.getResources();
                            // The wrapping Resources object is built on the first getResources
                            // call and reused after that.
                            if (wrappedResources == null) {
                                wrappedResources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                                    @NonNull
                                    @Override
                                    public String getString(final int id, final Object... formatArgs) throws NotFoundException {
                                        try {
                                            return super.getString(id, formatArgs);
                                        } catch (final IllegalFormatConversionException ifce) {
                                            String strId = super.getString(id);
                                            // The conversion character reported by the exception
                                            // is matched as a regex after "%". For example, if the
                                            // conversion is 'd', every "%d" becomes "%s", which
                                            // accepts any argument type.
                                            String updatedStrId = strId.replaceAll("%" + ifce.getConversion(), "%s");
                                            // The rewritten pattern is formatted with the
                                            // configuration's locale.
                                            return String.format(getConfiguration().locale, updatedStrId, formatArgs);
                                        }
                                    }
                                };
                            }
                            return wrappedResources;
                        }
                    };
                } else {
                    context = activity;
                }
                // Year, month and day come from Calendar, so the month passed is zero-based, which
                // is also what DatePickerDialog expects.
                mDatePicker = new DatePickerDialog(context, ReminderDialog.this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
                // The "today" button is registered with an empty listener so it appears; its real
                // behaviour is attached after show() below.
                mDatePicker.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.today_caps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Do nothing here. We override the onClick in order to prevent dismissing the dialog
                    }
                });
                // The dialog must be shown before getButton can return the neutral button.
                // Replacing that button's View click listener bypasses the dialog's own
                // dismiss-on-click handling.
                mDatePicker.show();
                // Override the onClick listener to prevent the dialog from dismissing
                mDatePicker.getButton(DatePickerDialog.BUTTON_NEUTRAL).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only moves the picker to today's date. Nothing is saved until
                                // the user confirms, which calls onDateSet.
                                Calendar today = Calendar.getInstance();
                                mDatePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
                            }
                        }
                );
            }
        };

        // Both the date text and its surrounding layout open the same picker.
        mTextDueDate.setOnClickListener(dueDateClickListener);
        dueDateLayout.setOnClickListener(dueDateClickListener);

        // Clearing the due date also clears time, reminder and repeat and hides all four unset
        // buttons, because none of them is kept without a date. The changes listener then gets the
        // cleared state with the flag false.
        mDueDateUnsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTextDueDate.setText(mNoDD);
                mDueDate = null;
                mTextDueTime.setText(mNoDT);
                mTextReminder.setText(mNoRem);
                mDueTimeSet = false;
                mTextRepeat.setText(mNoRpt);
                mRepeatType = Note.RepeatType.DONT_REPEAT;
                mRepeatTypeCustom = Note.RepeatTypeCustom.DONT_REPEAT;
                mRepeatTypeCustomData.clear();
                mReminderType = Note.ReminderType.DONT_REMIND;
                mReminderTypeCustom = Note.ReminderTypeCustom.DONT_REMIND;
                mReminderInterval = 1;
                mDueDateUnsetButton.setVisibility(View.GONE);
                mDueTimeUnsetButton.setVisibility(View.GONE);
                mReminderUnsetButton.setVisibility(View.GONE);
                mRepeatUnsetButton.setVisibility(View.GONE);
                if (mChangesListener != null) {
                    mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                            mReminderType, mReminderTypeCustom, mReminderInterval, false);
                }
            }
        });

        // Time and reminder rows are looked up here, after the due date unset handler was created.
        // That handler reads these fields only when clicked, by which time they are set.
        mTextDueTime = view.findViewById(R.id.time);
        mTextReminder = view.findViewById(R.id.reminder);
        final View reminderLayout = view.findViewById(R.id.reminder_layout);
        mDueTimeUnsetButton = view.findViewById(R.id.unset_time);
        mReminderUnsetButton = view.findViewById(R.id.unset_reminder);
        mTextDueTime.setTextSize(textSize);
        mTextReminder.setTextSize(textSize);
        mNoDT = activity.getString(R.string.set_time);
        mNoRem = activity.getString(R.string.add_reminder);

        // Without a time, the reminder row shows its placeholder whatever mReminderType holds.
        if (!mDueTimeSet) {
            mTextDueTime.setText(mNoDT);
            mTextReminder.setText(mNoRem);
            mDueTimeUnsetButton.setVisibility(View.GONE);
            mReminderUnsetButton.setVisibility(View.GONE);
        } else {
            // Only with a time set is the reminder row filled from the stored reminder type;
            // DONT_REMIND still shows the placeholder.
            mTextDueTime.setText(DateTimeUtility.getTimeString(sharedPref, mDueDate));
            mDueTimeUnsetButton.setVisibility(View.VISIBLE);
            if (mReminderType == Note.ReminderType.DONT_REMIND) {
                mTextReminder.setText(mNoRem);
                mReminderUnsetButton.setVisibility(View.GONE);
            } else {
                mTextReminder.setText(DateTimeUtility.formatReminderType(mReminderType, mReminderTypeCustom, mReminderInterval, activity, false));
                mReminderUnsetButton.setVisibility(View.VISIBLE);
            }
        }

        // Opens a time picker that starts on the stored due time, or on the next full hour when no
        // time is set.
        final View.OnClickListener dueTimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mTimePicker != null && mTimePicker.isShowing()) {
                    return;
                }
                int hourOfDay, minute;
                if (mDueTimeSet) {
                    hourOfDay = mDueDate.get(Calendar.HOUR_OF_DAY);
                    minute = mDueDate.get(Calendar.MINUTE);
                } else {
                    Calendar nextHour = Calendar.getInstance();
                    // Next full hour with minute 0. For example, at 14:25 the picker starts at
                    // 15:00, and at 23:40 the hour 23 + 1 = 24 wraps to 0.
                    hourOfDay = nextHour.get(Calendar.HOUR_OF_DAY) + 1;
                    if (hourOfDay == 24) {
                        hourOfDay = 0;
                    }
                    minute = 0;
                }

                // The 24-hour preference defaults to false. This picker uses the activity
                // directly, without the Samsung wrapper used by the date picker.
                boolean pref24h = sharedPref.getBoolean("prefs_chk_24hr", false);
                mTimePicker = new TimePickerDialog(activity, ReminderDialog.this, hourOfDay, minute, pref24h);
                mTimePicker.show();
            }
        };

        mTextDueTime.setOnClickListener(dueTimeClickListener);
        // A tap on the reminder layout opens the time picker, while the reminder text itself gets
        // a separate listener below that opens RemindDialog.
        reminderLayout.setOnClickListener(dueTimeClickListener);

        // Opens RemindDialog with the current reminder settings. The item listener applies a
        // tapped type immediately, and the dismiss listener finalises custom settings and
        // refreshes the reminder text.
        mTextReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mRemindDialog != null && mRemindDialog.isShowing()) {
                    return;
                }
                mRemindDialog = new RemindDialog(getContext(), mReminderType, mReminderTypeCustom, mReminderInterval,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // A custom reminder is committed only on dismiss. If the dialog reports
                        // DONT_REMIND as the custom subtype, the previous subtype and interval are
                        // kept. Any other reminder type resets the custom fields to DONT_REMIND
                        // and interval 1.
                        if (mReminderType == Note.ReminderType.CUSTOM) {
                            final int reminderCustomInterval[] = new int[1];
                            Note.ReminderTypeCustom tempReminderCustom = mRemindDialog.getReminderTypeCustom(reminderCustomInterval);
                            if (tempReminderCustom != Note.ReminderTypeCustom.DONT_REMIND) {
                                mReminderTypeCustom = tempReminderCustom;
                                mReminderInterval = reminderCustomInterval[0];
                            }

                            if (mChangesListener != null)
                                mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                                        mReminderType, mReminderTypeCustom, mReminderInterval, true);

                        } else {
                            mReminderTypeCustom = Note.ReminderTypeCustom.DONT_REMIND;
                            mReminderInterval = 1;
                        }

                        // The reminder text is rebuilt on every dismiss. Nulling mRemindDialog
                        // lets the next tap build a fresh dialog.
                        mTextReminder.setText(DateTimeUtility.formatReminderType(mReminderType, mReminderTypeCustom, mReminderInterval, activity, false));
                        mRemindDialog = null;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Get selected reminder type
                        int ordinal = (int) view.getTag();
                        // Each item's tag holds a ReminderType ordinal, which is mapped back
                        // through values().
                        Note.ReminderType tempReminderType = Note.ReminderType.values()[ordinal];
                        // Tapping the type already selected does nothing, except CUSTOM, which
                        // always goes on so its custom section is shown again.
                        if (mReminderType == tempReminderType && tempReminderType != Note.ReminderType.CUSTOM) {
                            return;
                        }
                        mReminderType = tempReminderType;

                        // When no due date exists, mDueDate is set to the current moment.
                        // dateSelected becomes true only if a real reminder was chosen, and only
                        // then are the date text and its unset button updated.
                        boolean dateSelected = false;
                        if (mDueDate == null) {
                            if (mReminderType != Note.ReminderType.DONT_REMIND) {
                                dateSelected = true;
                            }
                            mDueDate = Calendar.getInstance();
                        }

                        if (dateSelected) {
                            final int[] dueDate = new int[]{mDueDate.get(Calendar.DATE), mDueDate.get(Calendar.MONTH), mDueDate.get(Calendar.YEAR)};
                            mTextDueDate.setText(DateTimeUtility.getDateString(activity, sharedPref, dueDate, new int[1], false));
                            mDueDateUnsetButton.setVisibility(View.VISIBLE);
                        }

                        // A reminder needs a time, so if none is set the next full hour is filled
                        // in. For example, at 09:12 the time becomes 10:00:00.000 and the time row
                        // and its unset button are updated.
                        if (!mDueTimeSet && mReminderType != Note.ReminderType.DONT_REMIND) {
                            Calendar nextHour = Calendar.getInstance();
                            int hourOfDay = nextHour.get(Calendar.HOUR_OF_DAY) + 1;
                            if (hourOfDay == 24) {
                                hourOfDay = 0;
                            }
                            mDueTimeSet = true;
                            mDueDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mDueDate.set(Calendar.MINUTE, 0);
                            mDueDate.set(Calendar.SECOND, 0);
                            mDueDate.set(Calendar.MILLISECOND, 0);
                            mTextDueTime.setText(DateTimeUtility.getTimeString(sharedPref, mDueDate));
                            mDueTimeUnsetButton.setVisibility(View.VISIBLE);
                        }

                        // The reminder unset button is visible exactly when a reminder other than
                        // DONT_REMIND is selected.
                        if (mReminderType != Note.ReminderType.DONT_REMIND) {
                            mReminderUnsetButton.setVisibility(View.VISIBLE);
                        } else {
                            mReminderUnsetButton.setVisibility(View.GONE);
                        }

                        // A CUSTOM choice normally notifies on dismiss instead, so here the
                        // changes listener is called only when the type is not CUSTOM or a date
                        // was just created. The flag is false only when the date was created by
                        // this tap.
                        if ((dateSelected || mReminderType != Note.ReminderType.CUSTOM) && mChangesListener != null)
                            mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                                    mReminderType, mReminderTypeCustom, mReminderInterval, !dateSelected);

                        // CUSTOM keeps the dialog open and loads the current subtype and interval
                        // into it. Any other type dismisses the dialog, which runs the dismiss
                        // listener above.
                        if (mReminderType == Note.ReminderType.CUSTOM) {
                            mRemindDialog.setCustom(mReminderTypeCustom, mReminderInterval);
                        } else {
                            mRemindDialog.dismiss();
                        }
                    }
                });
                mRemindDialog.show();
                // getButton returns the OK button only after show(), so it is hidden here; picks
                // are applied through the item listener.
                final Button okButton = mRemindDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setVisibility(View.GONE);
            }
        });

        // Clearing the time also clears the reminder, which needs a time, but keeps the date and
        // repeat. The old hour and minute stay in mDueDate, and mDueTimeSet false marks them as
        // unused.
        mDueTimeUnsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTextDueTime.setText(mNoDT);
                mTextReminder.setText(mNoRem);
                mDueTimeSet = false;
                mReminderType = Note.ReminderType.DONT_REMIND;
                mReminderTypeCustom = Note.ReminderTypeCustom.DONT_REMIND;
                mReminderInterval = 1;
                mDueTimeUnsetButton.setVisibility(View.GONE);
                mReminderUnsetButton.setVisibility(View.GONE);

                if (mChangesListener != null) {
                    mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                            mReminderType, mReminderTypeCustom, mReminderInterval, true);
                }
            }
        });

        // Clears only the reminder; date, time and repeat stay as they are.
        mReminderUnsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTextReminder.setText(mNoRem);
                mReminderType = Note.ReminderType.DONT_REMIND;
                mReminderTypeCustom = Note.ReminderTypeCustom.DONT_REMIND;
                mReminderInterval = 1;
                mReminderUnsetButton.setVisibility(View.GONE);

                if (mChangesListener != null) {
                    mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                            mReminderType, mReminderTypeCustom, mReminderInterval, true);
                }
            }
        });

        mTextRepeat = view.findViewById(R.id.repeat);
        final View repeatLayout = view.findViewById(R.id.repeat_layout);
        mRepeatUnsetButton = view.findViewById(R.id.unset_repeat);
        mTextRepeat.setTextSize(textSize);
        mNoRpt = activity.getString(R.string.set_repeat);

        // The initial repeat text is built from the note's day-month-year array.
        if (mRepeatType == Note.RepeatType.DONT_REPEAT) {
            mTextRepeat.setText(mNoRpt);
            mRepeatUnsetButton.setVisibility(View.GONE);
        } else {
            mTextRepeat.setText(DateTimeUtility.formatRepeatType(mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData, activity, dueDate, false, false, 0));
            mRepeatUnsetButton.setVisibility(View.VISIBLE);
        }

        final View.OnClickListener repeatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mRepeatDialog != null && mRepeatDialog.isShowing()) {
                    return;
                }
                // RepeatDialog gets mDueDate, which may be null here, and the shared data list.
                // Its three listeners mirror the reminder flow: OK dismisses, dismiss commits
                // custom repeats, and item taps apply a type.
                mRepeatDialog = new RepeatDialog(activity, mDueDate, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        if (mRepeatType == Note.RepeatType.CUSTOM) {
                            // RepeatDialog fills mRepeatTypeCustomData in place. A DONT_REPEAT
                            // result keeps the previous custom subtype.
                            Note.RepeatTypeCustom tempRepeatCustom = mRepeatDialog.getRepeatTypeCustom(mRepeatTypeCustomData);
                            if (tempRepeatCustom != Note.RepeatTypeCustom.DONT_REPEAT) {
                                mRepeatTypeCustom = tempRepeatCustom;
                            }
                            if (mChangesListener != null)
                                mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                                        mReminderType, mReminderTypeCustom, mReminderInterval, true);

                        } else {
                            // Any non-custom repeat type clears the custom subtype and the shared
                            // data list.
                            mRepeatTypeCustom = Note.RepeatTypeCustom.DONT_REPEAT;
                            mRepeatTypeCustomData.clear();
                        }

                        // The repeat text is formatted against the due date, or against today when
                        // there is none.
                        Calendar today;
                        if (mDueDate != null) {
                            today = mDueDate;
                        } else {
                            today = Calendar.getInstance();
                        }
                        // DAY_OF_MONTH is the same field as DATE; the array keeps the day, month,
                        // year order.
                        int[] dueDate = new int[]{today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR)};
                        mTextRepeat.setText(DateTimeUtility.formatRepeatType(mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                                activity, dueDate, false, false, 0));
                        mRepeatDialog = null;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Get selected repeat type
                        int ordinal = (int) view.getTag();
                        // Each item's tag holds a RepeatType ordinal. Reselecting the same type is
                        // ignored unless it is CUSTOM.
                        Note.RepeatType tempRepeatType = Note.RepeatType.values()[ordinal];
                        if (mRepeatType == tempRepeatType && tempRepeatType != Note.RepeatType.CUSTOM) {
                            return;
                        }
                        mRepeatType = tempRepeatType;

                        // Choosing a real repeat with no due date fills in today's date and shows
                        // it. mDueDate is filled from the current moment even for DONT_REPEAT, so
                        // it is non-null from here on.
                        boolean dateSelected = false;
                        if (mDueDate == null) {
                            if (mRepeatType != Note.RepeatType.DONT_REPEAT) {
                                dateSelected = true;
                            }
                            mDueDate = Calendar.getInstance();
                        }

                        if (dateSelected) {
                            int[] dueDate = new int[]{mDueDate.get(Calendar.DAY_OF_MONTH), mDueDate.get(Calendar.MONTH), mDueDate.get(Calendar.YEAR)};
                            mTextDueDate.setText(DateTimeUtility.getDateString(activity, sharedPref, dueDate, new int[1], false));
                            mDueDateUnsetButton.setVisibility(View.VISIBLE);
                        }

                        // The repeat unset button is visible exactly when a repeat other than
                        // DONT_REPEAT is selected.
                        if (mRepeatType != Note.RepeatType.DONT_REPEAT) {
                            mRepeatUnsetButton.setVisibility(View.VISIBLE);
                        } else {
                            mRepeatUnsetButton.setVisibility(View.GONE);
                        }

                        // As with reminders, a CUSTOM choice without a newly created date waits
                        // for dismiss before notifying.
                        if ((dateSelected || tempRepeatType != Note.RepeatType.CUSTOM) && mChangesListener != null) {
                            mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                                    mReminderType, mReminderTypeCustom, mReminderInterval, !dateSelected);
                        }

                        if (mRepeatType == Note.RepeatType.CUSTOM) {
                            // mDueDate is non-null at this point because the block above fills it
                            // when empty.
                            mRepeatDialog.setCustom(mDueDate, mRepeatTypeCustom, mRepeatTypeCustomData);
                        } else {
                            mRepeatDialog.dismiss();
                        }
                    }
                });
                mRepeatDialog.show();
                // getButton returns the OK button only after show(), so it is hidden here as well.
                final Button okButton = mRepeatDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setVisibility(View.GONE);
            }
        };

        mTextRepeat.setOnClickListener(repeatClickListener);
        repeatLayout.setOnClickListener(repeatClickListener);

        // Clears only the repeat and its custom data; date, time and reminder stay as they are.
        mRepeatUnsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTextRepeat.setText(mNoRpt);
                mRepeatType = Note.RepeatType.DONT_REPEAT;
                mRepeatTypeCustom = Note.RepeatTypeCustom.DONT_REPEAT;
                mRepeatTypeCustomData.clear();
                mRepeatUnsetButton.setVisibility(View.GONE);

                if (mChangesListener != null) {
                    mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                            mReminderType, mReminderTypeCustom, mReminderInterval, true);
                }
            }
        });
    }

    /**
     * Replaces the listener that the OK and unset buttons report to; passing null makes those
     * buttons report nothing.
     */
    public void setListener(@Nullable final OnReminderSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Returns the inflated root view that was set as the dialog's content.
     */
    public ViewGroup getMainView() {
        return mMainView;
    }

    /**
     * Called by the TimePickerDialog opened from the time row or the reminder layout.
     */
    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Clearing the reference lets the next tap open a new time picker.
        mTimePicker = null;
        boolean existingReminder = false;
        // With no date, the chosen time is placed today, or tomorrow if it is already past. For
        // example, at 22:10:30 choosing 08:00 gives today 08:00, which is before the saved now, so
        // one day is added. Choosing 22:10 also moves to tomorrow because its seconds are zeroed.
        if (mDueDate == null) {
            mDueDate = Calendar.getInstance();
            Calendar selectedTime = (Calendar) mDueDate.clone();
            mDueDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mDueDate.set(Calendar.MINUTE, minute);
            mDueDate.set(Calendar.SECOND, 0);
            mDueDate.set(Calendar.MILLISECOND, 0);
            if (mDueDate.before(selectedTime)) {
                mDueDate.add(Calendar.DATE, 1);
            }
            final int[] dueDate = new int[]{mDueDate.get(Calendar.DATE), mDueDate.get(Calendar.MONTH), mDueDate.get(Calendar.YEAR)};
            mTextDueDate.setText(DateTimeUtility.getDateString(getContext(), sharedPref, dueDate, new int[1], false));
        } else {
            mDueDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mDueDate.set(Calendar.MINUTE, minute);
            mDueDate.set(Calendar.SECOND, 0);
            mDueDate.set(Calendar.MILLISECOND, 0);
            existingReminder = true;
        }
        mDueTimeSet = true;
        mTextDueTime.setText(DateTimeUtility.getTimeString(sharedPref, mDueDate));
        // Both unset buttons are shown because a date and a time now exist.
        mDueDateUnsetButton.setVisibility(View.VISIBLE);
        mDueTimeUnsetButton.setVisibility(View.VISIBLE);

        // Setting a time while no reminder is selected turns on an ON_TIME reminder with interval
        // 1 and shows it.
        if (mReminderType == Note.ReminderType.DONT_REMIND) {
            mReminderType = Note.ReminderType.ON_TIME;
            mReminderTypeCustom = Note.ReminderTypeCustom.DONT_REMIND;
            mReminderInterval = 1;
            mTextReminder.setText(DateTimeUtility.formatReminderType(mReminderType, mReminderTypeCustom, mReminderInterval, getContext(), false));
            mReminderUnsetButton.setVisibility(View.VISIBLE);
        }

        if (mChangesListener != null)
            mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                    mReminderType, mReminderTypeCustom, mReminderInterval, existingReminder);
    }


    /**
     * Called by the DatePickerDialog when the user confirms a date; clearing mDatePicker lets the
     * next tap open a new picker.
     */
    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        mDatePicker = null;
        if (mDueDate == null) {
            // A new due date starts from the current moment, so its hour and minute are the clock
            // time, and mDueTimeSet is left unchanged.
            mDueDate = Calendar.getInstance();
        }
        final int[] dueDate = new int[]{dayOfMonth, month, year};
        mDueDate.set(Calendar.YEAR, year);
        mDueDate.set(Calendar.MONTH, month);
        mDueDate.set(Calendar.DATE, dayOfMonth);
        mTextDueDate.setText(DateTimeUtility.getDateString(getContext(), sharedPref, dueDate, new int[1], false));
        // The repeat text is rebuilt with the new date except for custom repeats whose subtype is
        // neither CUSTOM_MONTHLY nor CUSTOM_YEARLY.
        if (mRepeatType != Note.RepeatType.CUSTOM || mRepeatTypeCustom == Note.RepeatTypeCustom.CUSTOM_MONTHLY
                || mRepeatTypeCustom == Note.RepeatTypeCustom.CUSTOM_YEARLY) {
            mTextRepeat.setText(DateTimeUtility.formatRepeatType(mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                    getContext(), dueDate, false, false, 0));
        }
        mDueDateUnsetButton.setVisibility(View.VISIBLE);
        // The changes listener always receives false as the flag after a date is picked.
        if (mChangesListener != null)
            mChangesListener.reminderSelected(mDueDate, mDueTimeSet, mRepeatType, mRepeatTypeCustom, mRepeatTypeCustomData,
                    mReminderType, mReminderTypeCustom, mReminderInterval, false);
    }

}
