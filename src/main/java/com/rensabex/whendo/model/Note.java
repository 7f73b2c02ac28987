/*
 * Models one to-do item in a tree of items, holding its text, an optional due date and time, a
 * repeat rule, a reminder offset, done and urgent flags, and its place in the tree. The due date
 * lives in a {day, zero-based month, year} array, while a Calendar carries the same date plus the
 * time once a time is set. Repeat and reminder settings are kept as enums plus a few custom
 * numbers, and they turn into dash-separated strings and back through getRepeatTypeAndMask,
 * setRepeatTypeAndMask, getReminderTypeString and setReminderType. Marking a repeating item done
 * does not leave it done: nextDueDate moves its date forward and the marking methods then reopen
 * its subtree and ancestors. Tree operations recurse through mChildren downward or mParent upward,
 * often collecting ids or notes into collections the caller supplies.
 */
package com.rensabex.whendo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.rensabex.whendo.R;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Note {

    private long mId;

    private String mTitle;
    private String mNotes;

    private String mExtraTitle;
    private String mExtraNotes;
    /**
     * Due date as {day of month, Calendar month counted from 0, year}, or null when none.
     * setDueDate stores the caller's array itself, so the in-place writes made by nextDueDate are
     * seen by whoever else holds that array.
     */
    private int[] mDueDate;
    /**
     * Day of month that a monthly-by-date rule aims for; 0 means not fixed yet, and
     * getRepeatTypeAndMask then fills it from the due date. nextDueDate uses it so that a 31st
     * which had to fall back to Feb 28 returns to the 31st in later months.
     */
    private int mDueDateDay;
    /**
     * True when the due date falls on day 29 to 31, the fifth week, so monthly-by-weekday rules
     * move to the last such weekday of each month.
     */
    private boolean mLastWeek;
    /**
     * Full due date and time, meaningful only while mDueTimeSet is true; getDueDate then derives
     * the date from it rather than from mDueDate.
     */
    private Calendar mDueTime;
    private boolean mDueTimeSet;

    private RepeatType mRepeat;
    private RepeatTypeCustom mRepeatCustom;
    /**
     * Bit 0 is Monday through bit 6 Sunday; for example, Monday and Wednesday give 1 + 4 = 5.
     */
    private int mCustomRepeatWeeklyMask;
    private int mCustomRepeatInterval;
    /**
     * 1 means repeat on the same weekday and week of the month; any other value repeats on the
     * same day of the month.
     */
    private int mCustomRepeatMonthlyType;

    private ReminderType mReminderType;
    private ReminderTypeCustom mReminderTypeCustom;
    private int mCustomReminderInterval;

    /**
     * Minutes added to the computed reminder time; reset to 0 whenever the due date advances or
     * the time is cleared.
     */
    private int mSnooze;
    private int mTimestamp;

    private Category mCategory;

    private Note mParent;
    private boolean mMarked;
    private boolean mUrgent;

    private boolean mExpanded;
    private List<Note> mChildren;
    private int mDepthLevel;
    /**
     * Padding per depth level used by getPadding; depth 2 yields 50.
     */
    private static final int INDENT_PADDING = 25;

    public enum RepeatType {
        DONT_REPEAT,
        DAILY,
        EVERY_WEEKDAY,
        WEEKLY_DAYOFWEEK,
        MONTHLY_DAYOFWEEK,
        MONTHLY_DATE,
        YEARLY_DATE,
        CUSTOM
    }

    /**
     * The *_INTERVAL kinds set the next date to today plus the interval in nextDueDate, while the
     * other kinds step forward from the existing due date.
     */
    public enum RepeatTypeCustom {
        DONT_REPEAT,
        CUSTOM_DAILY,
        CUSTOM_WEEKLY,
        CUSTOM_MONTHLY,
        CUSTOM_YEARLY,
        CUSTOM_DAILY_INTERVAL,
        CUSTOM_WEEKLY_INTERVAL,
        CUSTOM_MONTHLY_INTERVAL,
        CUSTOM_YEARLY_INTERVAL
    }

    /**
     * Each value other than DONT_REMIND, ON_TIME and CUSTOM stands for a fixed offset before the
     * due time, applied in calculateReminderTime; ON_TIME applies none.
     */
    public enum ReminderType {
        DONT_REMIND,
        ON_TIME,
        FIVE_MINS,
        FIFTEEN_MINS,
        THIRTY_MINS,
        ONE_HR,
        ONE_DAY,
        CUSTOM
    }

    /**
     * Unit for CUSTOM reminders; the count is held in mCustomReminderInterval.
     */
    public enum ReminderTypeCustom {
        DONT_REMIND,
        CUSTOM_MINS,
        CUSTOM_HR,
        CUSTOM_DAY
    }

    /**
     * Title and notes are stored as given; getText and getSingleLine call methods on them, so they
     * must be non-null there. Both extra texts start empty.
     */
    public Note(String title, String notes) {
        mTitle = title;
        mNotes = notes;
        mExtraTitle = "";
        mExtraNotes = "";
        init();
    }

    /**
     * Null extra texts become empty strings, unlike title and notes, which are not checked.
     */
    public Note(String title, String notes, String extraTitle, String extraNotes) {
        mTitle = title;
        mNotes = notes;
        mExtraTitle = (extraTitle == null) ? "" : extraTitle;
        mExtraNotes = (extraNotes == null) ? "" : extraNotes;
        init();
    }

    /**
     * Resets every scheduling, marking and tree field to its default and installs a fresh, empty
     * child list, leaving the four text fields untouched. Intervals default to 1 so the stepping
     * loops in nextDueDate always move forward.
     */
    public void init() {
        mDueDate = null;
        mDueDateDay = 0;
        mLastWeek = false;
        mDueTime = null;
        mDueTimeSet = false;
        mSnooze = 0;
        mTimestamp = 0;
        mRepeat = RepeatType.DONT_REPEAT;
        mRepeatCustom = RepeatTypeCustom.DONT_REPEAT;
        mReminderType = ReminderType.DONT_REMIND;
        mReminderTypeCustom = ReminderTypeCustom.DONT_REMIND;
        mCategory = null;
        mParent = null;
        mMarked = false;
        mUrgent = false;
        mExpanded = true;
        mChildren = new ArrayList<>();
        mDepthLevel = 0;
        mId = 0;

        mCustomRepeatWeeklyMask = 0;
        mCustomRepeatInterval = 1;
        mCustomRepeatMonthlyType = 1;

        mCustomReminderInterval = 1;
    }

    public void setSnooze(int snooze) {mSnooze = snooze; }
    public int getSnooze() {return mSnooze; }

    public void setTimestamp(int timestamp) {mTimestamp = timestamp; }
    public int getTimestamp() {return mTimestamp; }

    public int getCustomRepeatMonthlyType() {return mCustomRepeatMonthlyType; }
    public int getDueDateDay() {return mDueDateDay; }
    public boolean getIsLastWeek() {return mLastWeek; }

    public String getExtraTitle() { return mExtraTitle; }
    public void setExtraTitle(String extraTitle) { mExtraTitle = extraTitle; }

    public String getExtraNotes() { return mExtraNotes; }
    public void setExtraNotes(String extraNotes) { mExtraNotes = extraNotes; }

    public long getId() { return mId; }
    public void  setId(long id) { mId = id; }

    public Category getCategory() { return mCategory; }
    public void setCategory(Category category) { mCategory = category; }

    /**
     * The single-line getters flatten line breaks to spaces through getSingleLine; the multi-line
     * getters return the stored text unchanged.
     */
    public String getTitleMultiLine() { return mTitle; }
    public String getTitleSingleLine() { return getSingleLine(mTitle); }
    public void setTitle(String title) { mTitle = title; }

    public String getNotesMultiLine() { return mNotes; }
    public String getNotesSingleLine() { return getSingleLine(mNotes); }
    public void setNotes(String notes) { mNotes = notes; }

    /**
     * Joins lines with single spaces: "a\nb\n" splits into ["a","b"] because split drops trailing
     * empty strings, giving "a b". A string of only newlines splits into an empty array, hence the
     * second check. A null argument throws NullPointerException at the length call.
     */
    public static String getSingleLine(String str) {

        if (str.length() == 0) {
            return "";
        }

        String[] strArr = str.split("\n");

        if (strArr.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < strArr.length - 1; j++) {
            sb.append(strArr[j]).append(" ");
        }

        sb.append(strArr[strArr.length - 1]);

        return sb.toString();
    }

    /**
     * Returns the stored array itself, even when a time is set.
     */
    public int[] getDueDateOrig() { return mDueDate; }
    /**
     * With a time set, the date comes from mDueTime in a new array on each call, so writing into
     * the result does not change the note; otherwise the stored array is returned directly.
     */
    public int[] getDueDate() {
        if (!mDueTimeSet)
            return mDueDate;

        return new int[] {mDueTime.get(Calendar.DAY_OF_MONTH), mDueTime.get(Calendar.MONTH), mDueTime.get(Calendar.YEAR)};
    }

    public Calendar getDueTime() { return mDueTime; }

    /**
     * Setting a time copies the instant into a new Calendar. Clearing it also drops snooze and the
     * reminder, since reminders are computed from the due time. The dueDate array is kept by
     * reference, not copied.
     */
    public void setDueDate(int[] dueDate, boolean timeSet, long timeInMillis) {

        if (timeSet) {
            mDueTime = Calendar.getInstance();
            mDueTime.setTimeInMillis(timeInMillis);
        } else {
            mSnooze = 0;
            mDueTime = null;

            mReminderType = ReminderType.DONT_REMIND;
            mReminderTypeCustom = ReminderTypeCustom.DONT_REMIND;
            mCustomReminderInterval = 1;
        }

        mDueDate = dueDate;
        mDueTimeSet = timeSet;
    }

    /**
     * Same as the millisecond overload, except that the given Calendar is kept by reference, so
     * later changes to it, including the set call in nextDueDate, are shared with the caller.
     */
    public void setDueDate(int[] dueDate, boolean timeSet, Calendar dueTime) {

        if (timeSet) {
            mDueTime = dueTime;
        } else {
            mSnooze = 0;
            mDueTime = null;

            mReminderType = ReminderType.DONT_REMIND;
            mReminderTypeCustom = ReminderTypeCustom.DONT_REMIND;
            mCustomReminderInterval = 1;
        }

        mDueDate = dueDate;
        mDueTimeSet = timeSet;
    }

    public boolean isDueTimeSet() { return mDueTimeSet; }

    public RepeatType getRepeatType() { return mRepeat; }
    public ReminderType getReminderType() { return mReminderType; }

    /**
     * Fills the caller's list with custom parameters in the order setRepeatType accepts them: the
     * interval, then a seven-entry Monday-first boolean array for CUSTOM_WEEKLY or the monthly
     * type for CUSTOM_MONTHLY. The list is cleared first and stays empty unless the repeat type is
     * CUSTOM; the custom kind is returned either way.
     */
    public RepeatTypeCustom getRepeatTypeCustom(List<Object> custom) {

        custom.clear();

        if (mRepeat == RepeatType.CUSTOM) {

            custom.add(mCustomRepeatInterval);

            switch (mRepeatCustom) {
                case CUSTOM_WEEKLY:
                    boolean[] repeatWeekly = new boolean[7];

                    for (int i = 0; i < repeatWeekly.length; i++) {
                        // Example: mask 5 gives true for Monday (bit 0) and Wednesday (bit 2) and
                        // false elsewhere.
                        repeatWeekly[i] = ((1 << i) & mCustomRepeatWeeklyMask) > 0;
                    }

                    custom.add(repeatWeekly);
                    break;

                case CUSTOM_MONTHLY:
                    custom.add(mCustomRepeatMonthlyType);
                    break;

                default:
                    break;
            }
        }

        return mRepeatCustom;
    }

    /**
     * Writes the custom reminder count into reminderInterval[0], so the array needs at least one
     * slot; the value is 1 unless the reminder type is CUSTOM.
     */
    public ReminderTypeCustom getReminderTypeCustom(int[] reminderInterval) {

        reminderInterval[0] = 1;

        if (mReminderType == ReminderType.CUSTOM)
            reminderInterval[0] = mCustomReminderInterval;

        return mReminderTypeCustom;
    }

    /**
     * Replaces the whole repeat rule: all custom numbers and monthly anchors are reset first, then
     * refilled from customParam, whose shape must match the output of getRepeatTypeCustom. The due
     * date is read before anything changes and is indexed for the monthly kinds, so it must be set
     * before those kinds are chosen. List items are cast to Integer and boolean[], so other types
     * throw ClassCastException.
     */
    public void setRepeatType(RepeatType repeatType, RepeatTypeCustom customType, List<Object> customParam) {

        int[] dueDate = getDueDate();

        mRepeat = repeatType;
        mRepeatCustom = customType;

        mCustomRepeatWeeklyMask = 0;
        mCustomRepeatInterval = 1;
        mCustomRepeatMonthlyType = 1;

        mLastWeek = false;
        mDueDateDay = 0;

        if (mRepeat == RepeatType.CUSTOM) { // repeat custom

            switch (mRepeatCustom) {
                case CUSTOM_WEEKLY: // repeat weekly
                    // With any other list size, the weekly kind stays selected with interval 1 and
                    // an empty mask.
                    if (customParam.size() == 2) {

                        boolean[] repeatWeekly = (boolean[]) customParam.get(1);
                        mCustomRepeatInterval = (int) customParam.get(0);

                        for (int j = 0; j < repeatWeekly.length; j++) {

                            int mask = 1 << j;

                            if (repeatWeekly[j])
                                mCustomRepeatWeeklyMask |= mask;
                        }

                        if (mCustomRepeatWeeklyMask == 0) {
                            // 0 found, repeat does not make any sense, turn it off
                            mRepeat = RepeatType.DONT_REPEAT;
                            mRepeatCustom = RepeatTypeCustom.DONT_REPEAT;
                            mCustomRepeatInterval = 1;
                        }
                    }
                    break;

                case CUSTOM_MONTHLY:
                    if (customParam.size() == 2) {
                        mCustomRepeatMonthlyType = (int) customParam.get(1);
                        mCustomRepeatInterval = (int) customParam.get(0);

                        // Type 1 anchors on the weekday within the month. (day - 1) / 7 gives the
                        // zero-based week: day 29 gives 28 / 7 = 4, the fifth week, which is
                        // stored as last week, while day 22 gives 3 and is not.
                        if (mCustomRepeatMonthlyType == 1) {
                            Calendar instance = Calendar.getInstance();
                            instance.set(dueDate[2], dueDate[1], dueDate[0], 0, 0, 0);
                            instance.set(Calendar.MILLISECOND, 0);

                            int weekInstance = (instance.get(Calendar.DAY_OF_MONTH) - 1) / 7;

                            if (weekInstance == 4)
                                mLastWeek = true;
                        } else {
                            // Other monthly types anchor on the day of month, such as 31, which
                            // nextDueDate later clamps for shorter months.
                            mDueDateDay = dueDate[0];
                        }
                    }
                    break;

                case CUSTOM_DAILY:
                case CUSTOM_YEARLY:
                case CUSTOM_DAILY_INTERVAL:
                case CUSTOM_WEEKLY_INTERVAL:
                case CUSTOM_MONTHLY_INTERVAL:
                case CUSTOM_YEARLY_INTERVAL:
                    // These kinds take only the interval, passed as a one-item list.
                    if (customParam.size() == 1) {
                        mCustomRepeatInterval = (Integer) customParam.get(0);
                    }
                    break;

                default:
                    break;
            }
        } else if (mRepeat == RepeatType.MONTHLY_DAYOFWEEK) {
            Calendar instance = Calendar.getInstance();
            instance.set(dueDate[2], dueDate[1], dueDate[0], 0, 0, 0);
            instance.set(Calendar.MILLISECOND, 0);

            int weekInstance = (instance.get(Calendar.DAY_OF_MONTH) - 1) / 7;

            if (weekInstance == 4)
                mLastWeek = true;
        } else if (mRepeat == RepeatType.MONTHLY_DATE) {
            mDueDateDay = dueDate[0];
        }

    }

    /**
     * Stores the three reminder values as given without checks; the interval matters only for
     * CUSTOM.
     */
    public void setReminderType(ReminderType reminderType, ReminderTypeCustom reminderTypeCustom, int customReminderInterval) {
        mReminderType = reminderType;
        mReminderTypeCustom = reminderTypeCustom;
        mCustomReminderInterval = customReminderInterval;
    }

    /**
     * Returns null when no time is set or reminders are off. Otherwise it returns a copy of the
     * due time moved back by the offset and forward by the snooze: due at 10:00 with FIFTEEN_MINS
     * and a 10-minute snooze gives 09:55. Cloning keeps mDueTime itself unchanged.
     */
    public Calendar getReminderTime() {

        Calendar calendar = null;

        if (mDueTimeSet && (mReminderType != ReminderType.DONT_REMIND)) {

            calendar = (Calendar) mDueTime.clone();

            calculateReminderTime(calendar, mReminderType, mReminderTypeCustom, mCustomReminderInterval, mSnooze);
        }

        return calendar;
    }

    /**
     * Same as getReminderTime but ignores mSnooze, giving the reminder as first scheduled.
     */
    public Calendar getReminderTimeWithoutSnooze() {
        Calendar calendar = null;

        if (mDueTimeSet && (mReminderType != ReminderType.DONT_REMIND)) {

            calendar = (Calendar) mDueTime.clone();

            calculateReminderTime(calendar, mReminderType, mReminderTypeCustom, mCustomReminderInterval, 0);
        }

        return calendar;
    }

    /**
     * Parses the format from getReminderTypeString, such as "FIVE_MINS" or
     * "CUSTOM-CUSTOM_MINS-45", and shifts the calendar in place. Returns false and leaves the
     * calendar untouched only for DONT_REMIND; an unknown name throws IllegalArgumentException
     * from valueOf. A CUSTOM string without exactly three parts keeps the DONT_REMIND unit and so
     * applies only the snooze.
     */
    public static boolean calculateReminderTime(Calendar calendar, String reminder, int snooze) {

        String[] reminderArr = reminder.split("-");
        ReminderType type = ReminderType.valueOf(reminderArr[0]);
        ReminderTypeCustom typeCustom = ReminderTypeCustom.DONT_REMIND;
        int interval = 1;

        if ((type == ReminderType.CUSTOM) && (reminderArr.length == 3)) {
            typeCustom = ReminderTypeCustom.valueOf(reminderArr[1]);
            interval = Integer.parseInt(reminderArr[2]);
        } else if (type == ReminderType.DONT_REMIND) {
            return false;
        }

        calculateReminderTime(calendar, type, typeCustom, interval, snooze);

        return true;
    }

    /**
     * Moves the calendar back by the reminder offset, then forward by the snooze minutes. The
     * custom branches add the snooze themselves and return, so the shared line at the end runs for
     * fixed offsets, ON_TIME and a CUSTOM type whose unit is DONT_REMIND; every path adds the
     * snooze once. Example: CUSTOM_HR with interval 2 and snooze 0 gives two hours before the due
     * time.
     */
    private static void calculateReminderTime(Calendar calendar, ReminderType reminderType, ReminderTypeCustom reminderTypeCustom, int customReminderInterval, int snooze) {

        switch (reminderType) {
            case FIVE_MINS:
                calendar.add(Calendar.MINUTE, -5);
                break;

            case FIFTEEN_MINS:
                calendar.add(Calendar.MINUTE, -15);
                break;

            case THIRTY_MINS:
                calendar.add(Calendar.MINUTE, -30);
                break;

            case ONE_HR:
                calendar.add(Calendar.HOUR, -1);
                break;

            case ONE_DAY:
                calendar.add(Calendar.DATE, -1);
                break;

            case CUSTOM:
                switch (reminderTypeCustom) {
                    case CUSTOM_MINS:
                        calendar.add(Calendar.MINUTE, -customReminderInterval);
                        calendar.add(Calendar.MINUTE, snooze);
                        return;

                    case CUSTOM_HR:
                        calendar.add(Calendar.HOUR, -customReminderInterval);
                        calendar.add(Calendar.MINUTE, snooze);
                        return;

                    case CUSTOM_DAY:
                        calendar.add(Calendar.DATE, -customReminderInterval);
                        calendar.add(Calendar.MINUTE, snooze);
                        return;

                    default:
                        break;
                }

                break;

            default:
                break;
        }

        calendar.add(Calendar.MINUTE, snooze);
    }

    /**
     * Encodes the repeat rule as dash-separated fields that setRepeatTypeAndMask reads back. The
     * repeat name comes first. CUSTOM adds the custom name and interval, plus the weekly mask or
     * the monthly type with its anchor; MONTHLY_DAYOFWEEK adds a last-week flag; MONTHLY_DATE adds
     * the day. For example, every second week on Monday and Wednesday is
     * "CUSTOM-CUSTOM_WEEKLY-2-5". Enum names use only underscores, so splitting on dashes is
     * unambiguous.
     */
    public String getRepeatTypeAndMask() {

        int[] dueDate = getDueDate();
        String repeatTypeMask = mRepeat.name();

        if (mRepeat == RepeatType.CUSTOM) { // repeat custom

            if (mRepeatCustom == RepeatTypeCustom.CUSTOM_WEEKLY) { // repeat weekly

                repeatTypeMask += "-" + mRepeatCustom.name() + "-" + mCustomRepeatInterval + "-" + mCustomRepeatWeeklyMask;

            } else if (mRepeatCustom == RepeatTypeCustom.CUSTOM_MONTHLY) { // repeat monthly

                // Custom monthly adds the type and then its anchor: "-1" or "-0" for the last-week
                // flag under type 1, or else the day of month. Every month in the last week gives
                // "CUSTOM-CUSTOM_MONTHLY-1-1-1".
                String tmp = "-" + mCustomRepeatMonthlyType;
                if (mCustomRepeatMonthlyType == 1) { // add "-1" to denote last week of month
                    tmp += (mLastWeek ? "-1" : "-0");
                } else if (mDueDateDay != 0) {
                    tmp += "-" + mDueDateDay;
                } else {
                    // When no day was fixed yet, the due day is written and also cached in
                    // mDueDateDay, so this getter can change state; the due date must be non-null
                    // here.
                    tmp += "-" + dueDate[0];
                    mDueDateDay = dueDate[0];
                }

                repeatTypeMask += "-" + mRepeatCustom.name() + "-" + mCustomRepeatInterval + tmp;

            } else {
                repeatTypeMask += "-" + mRepeatCustom.name() + "-" + mCustomRepeatInterval;
            }
        } else if (mRepeat == RepeatType.MONTHLY_DAYOFWEEK) { // repeating monthly day of week
            repeatTypeMask += (mLastWeek ? "-1" : "-0");
        } else if (mRepeat == RepeatType.MONTHLY_DATE) { // repeat date
            if (mDueDateDay != 0) {
                repeatTypeMask += "-" + mDueDateDay;
            } else {
                // Same fallback as in the custom monthly branch.
                repeatTypeMask += "-" + dueDate[0];
                mDueDateDay = dueDate[0];
            }
        }

        return repeatTypeMask;
    }

    public String getReminderTypeString() {
        return getReminderTypeString(mReminderType, mReminderTypeCustom, mCustomReminderInterval);
    }

    /**
     * Format read by setReminderType and the static calculateReminderTime: the name alone, or for
     * CUSTOM "CUSTOM-<unit>-<count>", such as "CUSTOM-CUSTOM_HR-2".
     */
    public static String getReminderTypeString(ReminderType reminderType, ReminderTypeCustom reminderTypeCustom, int customReminderInterval) {

        String reminderTypeString = reminderType.name();

        if (reminderType == ReminderType.CUSTOM) {
            reminderTypeString += "-" + reminderTypeCustom.name() + "-" + customReminderInterval;
        }

        return reminderTypeString;
    }

    /**
     * Inverse of getRepeatTypeAndMask: all custom numbers and anchors are reset first, then set
     * from the fields present. Missing trailing fields keep their defaults, and a monthly rule
     * without its anchor falls back to the current due date, which must then be set. An unknown
     * leading name throws IllegalArgumentException.
     */
    public void setRepeatTypeAndMask(String repeatTypeMask) {

        int[] dueDate = getDueDate();

        mCustomRepeatWeeklyMask = 0;
        mCustomRepeatInterval = 1;
        mCustomRepeatMonthlyType = 1;
        mLastWeek = false;
        mDueDateDay = 0;

        String[] reminderArr = repeatTypeMask.split("-");

        // A string led by the custom weekly name carries only the mask, such as "CUSTOM_WEEKLY-5".
        // It becomes a CUSTOM weekly rule with interval 1, and any other field count turns
        // repeating off.
        if (reminderArr[0].equals(RepeatTypeCustom.CUSTOM_WEEKLY.name())) { // format "CUSTOM_WEEKLY-mask"

            if (reminderArr.length == 2) {
                mRepeat = RepeatType.CUSTOM;
                mRepeatCustom = RepeatTypeCustom.CUSTOM_WEEKLY;
                mCustomRepeatWeeklyMask = Integer.parseInt(reminderArr[1]);
            } else {
                mRepeat = RepeatType.DONT_REPEAT;
                mRepeatCustom = RepeatTypeCustom.DONT_REPEAT;
            }

        } else {

            mRepeat = RepeatType.valueOf(reminderArr[0]);
            mRepeatCustom = RepeatTypeCustom.DONT_REPEAT;

            // CUSTOM needs at least the custom name and the interval; "CUSTOM-CUSTOM_DAILY" alone
            // leaves the custom kind at DONT_REPEAT.
            if ((mRepeat == RepeatType.CUSTOM) && (reminderArr.length > 2)) {

                mRepeatCustom = RepeatTypeCustom.valueOf(reminderArr[1]);
                mCustomRepeatInterval = Integer.parseInt(reminderArr[2]);

                if (reminderArr.length > 3) {
                    if (mRepeatCustom == RepeatTypeCustom.CUSTOM_WEEKLY) {
                        mCustomRepeatWeeklyMask = Integer.parseInt(reminderArr[3]);
                    } else if (mRepeatCustom == RepeatTypeCustom.CUSTOM_MONTHLY) {
                        mCustomRepeatMonthlyType = Integer.parseInt(reminderArr[3]);

                        if (reminderArr.length == 5) { // last-week flag or day of month is stored
                            if (mCustomRepeatMonthlyType == 1) {
                                mLastWeek = Integer.parseInt(reminderArr[4]) == 1;
                            } else {
                                mDueDateDay = Integer.parseInt(reminderArr[4]);
                            }
                        }
                    }
                }
            } else if (mRepeat == RepeatType.MONTHLY_DAYOFWEEK) { // type of monthly day of week
                if (reminderArr.length == 2) {
                    mLastWeek = Integer.parseInt(reminderArr[1]) == 1;
                } else {
                    // With no flag stored, the last-week flag is recomputed from the due date by
                    // the same fifth-week test that setRepeatType uses.
                    Calendar instance = Calendar.getInstance();
                    instance.set(dueDate[2], dueDate[1], dueDate[0], 0, 0, 0);
                    instance.set(Calendar.MILLISECOND, 0);

                    int weekInstance = (instance.get(Calendar.DAY_OF_MONTH) - 1) / 7;

                    if (weekInstance == 4)
                        mLastWeek = true;
                }
            } else if (mRepeat == RepeatType.MONTHLY_DATE) { // repeat date
                if (reminderArr.length == 2) {
                    mDueDateDay = Integer.parseInt(reminderArr[1]);
                } else {
                    mDueDateDay = dueDate[0];
                }
            }
        }
    }

    /**
     * Inverse of getReminderTypeString. The unit and count are taken only when a CUSTOM string has
     * exactly three fields; otherwise they fall back to DONT_REMIND and 1.
     */
    public void setReminderType(String reminderType) {
        mCustomReminderInterval = 1;

        String[] reminderArr = reminderType.split("-");
        mReminderType = ReminderType.valueOf(reminderArr[0]);
        mReminderTypeCustom = ReminderTypeCustom.DONT_REMIND;

        if ((mReminderType == ReminderType.CUSTOM) && (reminderArr.length == 3)) {
            mReminderTypeCustom = ReminderTypeCustom.valueOf(reminderArr[1]);
            mCustomReminderInterval = Integer.parseInt(reminderArr[2]);
        }
    }

    /**
     * Advances every repeating note in this subtree against one shared "now", collects those that
     * moved into marked, then keeps only the topmost ones. The caller's list is appended to, not
     * cleared, so entries already in it take part in the pruning.
     */
    public void nextDueDateRecursive(List<Note> marked) {

        Calendar now = Calendar.getInstance();

        nextDueDateRecursive(now, marked);

        // Walks backwards, so removing index j shifts only entries already checked. An entry is
        // dropped when any ancestor, not just its parent, is listed: with A above B above C all
        // listed, B and C go and A stays.
        for (int j = marked.size() - 1; j >= 0; j--) {

            Note subNote = marked.get(j);

            do {
                subNote = subNote.getParent();

                if (subNote == null)
                    break;

                if (marked.contains(subNote)) {
                    marked.remove(j);
                    break;
                }
            } while (true);
        }
    }

    /**
     * Pre-order: this note is tested before its children, so parents come before their descendants
     * in the list.
     */
    private void nextDueDateRecursive(Calendar now, List<Note> changed) {

        if (nextDueDate(now))
            changed.add(this);

        for (Note childNote : mChildren)
            childNote.nextDueDateRecursive(now, changed);
    }

    /**
     * Advances this note alone against the current time and discards whether it changed.
     */
    public void nextDueDate() {
        nextDueDate(Calendar.getInstance());
    }

    /**
     * Moves a repeating note to its next occurrence that is not before today. The new date is
     * written into the stored date array and, when a time is set, into the date of mDueTime,
     * keeping the time of day; snooze is cleared. Each loop steps at least once, so a date already
     * in the future still moves one period. Returns false only for DONT_REPEAT, and mDueDate must
     * be non-null because it is written through.
     */
    private boolean nextDueDate(Calendar currentCalendar) {

        if (mRepeat == RepeatType.DONT_REPEAT)
            return false;


        boolean tmp = false;
        int[] dueDate = getDueDate();

        // Both this and the due date sit at midnight, so a step landing on today ends the loops:
        // today is a valid next date, yesterday is not.
        Calendar now = (Calendar) currentCalendar.clone();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        Calendar dueDateInstance = Calendar.getInstance();
        dueDateInstance.set(dueDate[2], dueDate[1], dueDate[0], 0, 0, 0);
        dueDateInstance.set(Calendar.MILLISECOND, 0);

        switch (mRepeat) {
            case DAILY:
                do {
                    dueDateInstance.add(Calendar.DATE, 1);
                } while (dueDateInstance.before(now));
                break;

            case WEEKLY_DAYOFWEEK:
                do {
                    dueDateInstance.add(Calendar.DATE, 7);
                } while (dueDateInstance.before(now));
                break;

            // The weekday and its week in the month are read before the month step and reapplied
            // after it; -1 asks Calendar for the last such weekday. A third Tuesday stays the
            // third Tuesday, while a fifth Friday, or any date with mLastWeek set, becomes the
            // last Friday of the next month.
            case MONTHLY_DAYOFWEEK:
                do {
                    int weekOfMonth = dueDateInstance.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                    if (weekOfMonth == 5 || mLastWeek)
                        weekOfMonth = -1;
                    int dayOfWeek = dueDateInstance.get(Calendar.DAY_OF_WEEK);

                    dueDateInstance.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
                    dueDateInstance.clear(Calendar.DAY_OF_WEEK);

                    dueDateInstance.add(Calendar.MONTH, 1);
                    dueDateInstance.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    dueDateInstance.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
                } while (dueDateInstance.before(now));
                break;

            // Adding a month to Jan 31 gives Feb 28 in a non-leap year. Day 28 differs from an
            // mDueDateDay of 31, so the inner loop tries 31, 30 and 29 in February, each rolling
            // into March through Calendar's lenient set, until 28 holds. From Feb 28 the next step
            // gives Mar 28, the loop tries 31 first and keeps it, and the anchor day returns. This
            // relies on mDueDateDay being between 1 and 31.
            case MONTHLY_DATE:
                do {
                    dueDateInstance.add(Calendar.MONTH, 1);

                    int year = dueDateInstance.get(Calendar.YEAR);
                    int month = dueDateInstance.get(Calendar.MONTH);
                    int day = dueDateInstance.get(Calendar.DAY_OF_MONTH);
                    int dueDateDay = mDueDateDay;

                    if (day != dueDateDay) {

                        // Step back from the due day until it is a valid day of this month
                        dueDateDay++;
                        do {
                            dueDateDay--;
                            dueDateInstance.set(Calendar.YEAR, year);
                            dueDateInstance.set(Calendar.MONTH, month);
                            dueDateInstance.set(Calendar.DAY_OF_MONTH, dueDateDay);
                        } while (dueDateInstance.get(Calendar.DAY_OF_MONTH) != dueDateDay);
                    }

                } while (dueDateInstance.before(now));
                break;

            case YEARLY_DATE:
                do {
                    dueDateInstance.add(Calendar.YEAR, 1);
                } while (dueDateInstance.before(now));
                break;

            // Steps a day at a time past Saturdays and Sundays, so a Friday due date moves to
            // Monday.
            case EVERY_WEEKDAY:
                int dayOfWeek;
                do {
                    dueDateInstance.add(Calendar.DATE, 1);
                    dayOfWeek = dueDateInstance.get(Calendar.DAY_OF_WEEK);
                } while (dueDateInstance.before(now) || dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY);
                break;

            case CUSTOM:

                switch (mRepeatCustom) {

                    case CUSTOM_DAILY:
                        do {
                            dueDateInstance.add(Calendar.DATE, mCustomRepeatInterval);
                        } while (dueDateInstance.before(now));
                        break;

                    // Turns the Monday-first mask into Calendar weekday constants, which run from
                    // Sunday = 1 to Saturday = 7, and sorts them for binarySearch. The search loop
                    // ends only on a day in this set, so the mask needs at least one bit.
                    case CUSTOM_WEEKLY:

                        List<Integer> calendarDaysOfWeek = new ArrayList<>();

                        for (int bitCount = 0; bitCount < 7; bitCount++) {
                            int bitMask = (1 << bitCount);

                            if ((bitMask & mCustomRepeatWeeklyMask) > 0) {
                                switch (bitCount) {
                                    case 0:
                                        calendarDaysOfWeek.add(Calendar.MONDAY);
                                        break;

                                    case 1:
                                        calendarDaysOfWeek.add(Calendar.TUESDAY);
                                        break;

                                    case 2:
                                        calendarDaysOfWeek.add(Calendar.WEDNESDAY);
                                        break;

                                    case 3:
                                        calendarDaysOfWeek.add(Calendar.THURSDAY);
                                        break;

                                    case 4:
                                        calendarDaysOfWeek.add(Calendar.FRIDAY);
                                        break;

                                    case 5:
                                        calendarDaysOfWeek.add(Calendar.SATURDAY);
                                        break;

                                    case 6:
                                        calendarDaysOfWeek.add(Calendar.SUNDAY);
                                        break;
                                }
                            }
                        }

                        Integer[] rangedDaysOfWeek = calendarDaysOfWeek.toArray(new Integer[0]);
                        Arrays.sort(rangedDaysOfWeek);

                        // Weeks run Monday to Sunday here, and each step starting from a Sunday
                        // first skips interval - 1 whole weeks. With interval 2, Monday and
                        // Wednesday, and a Wednesday due date, the steps reach Thursday through
                        // Sunday. From that Sunday one week is added, and the next day is the
                        // Monday two weeks after the first week's Monday.
                        do {
                            // Reached end of week, so should move to next week
                            if (mCustomRepeatInterval > 1) {
                                int calWeekDay = dueDateInstance.get(Calendar.DAY_OF_WEEK);

                                if (calWeekDay == Calendar.SUNDAY) {
                                    for (int j = 1; j < mCustomRepeatInterval; j++) {
                                        dueDateInstance.add(Calendar.DATE, 7);
                                    }
                                }
                            }

                            dueDateInstance.add(Calendar.DATE, 1);
                            dayOfWeek = dueDateInstance.get(Calendar.DAY_OF_WEEK);
                        } while (dueDateInstance.before(now) || (Arrays.binarySearch(rangedDaysOfWeek, dayOfWeek) < 0));
                        break;

                    case CUSTOM_MONTHLY:
                        // Type 1 repeats the weekday-in-month logic of MONTHLY_DAYOFWEEK but steps
                        // mCustomRepeatInterval months at a time; the else branch is the
                        // MONTHLY_DATE clamping with the same interval.
                        if (mCustomRepeatMonthlyType == 1) {
                            do {
                                int weekOfMonth = dueDateInstance.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                                if (weekOfMonth == 5 || mLastWeek)
                                    weekOfMonth = -1;
                                int dayOfWeek2 = dueDateInstance.get(Calendar.DAY_OF_WEEK);

                                dueDateInstance.clear(Calendar.DAY_OF_WEEK_IN_MONTH);
                                dueDateInstance.clear(Calendar.DAY_OF_WEEK);

                                dueDateInstance.add(Calendar.MONTH, mCustomRepeatInterval);
                                dueDateInstance.set(Calendar.DAY_OF_WEEK, dayOfWeek2);
                                dueDateInstance.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
                            } while (dueDateInstance.before(now));
                        } else {

                            do {
                                dueDateInstance.add(Calendar.MONTH, mCustomRepeatInterval);

                                int year = dueDateInstance.get(Calendar.YEAR);
                                int month = dueDateInstance.get(Calendar.MONTH);
                                int day = dueDateInstance.get(Calendar.DAY_OF_MONTH);
                                int dueDateDay = mDueDateDay;

                                if (day != dueDateDay) {

                                    // Step back from the due day until it is a valid day of this month
                                    dueDateDay++;
                                    do {
                                        dueDateDay--;
                                        dueDateInstance.set(Calendar.YEAR, year);
                                        dueDateInstance.set(Calendar.MONTH, month);
                                        dueDateInstance.set(Calendar.DAY_OF_MONTH, dueDateDay);
                                    } while (dueDateInstance.get(Calendar.DAY_OF_MONTH) != dueDateDay);
                                }
                            } while (dueDateInstance.before(now));
                        }
                        break;


                    case CUSTOM_YEARLY:
                        do {
                            dueDateInstance.add(Calendar.YEAR, mCustomRepeatInterval);
                        } while (dueDateInstance.before(now));
                        break;

                    // The interval kinds ignore the old due date and count from today: every 3
                    // days, due on the 1st and finished on the 10th, gives the 13th. tmp makes the
                    // code below copy this date instead of dueDateInstance.
                    case CUSTOM_DAILY_INTERVAL:
                        now.add(Calendar.DATE, mCustomRepeatInterval);
                        tmp = true;
                        break;

                    case CUSTOM_WEEKLY_INTERVAL:
                        now.add(Calendar.DATE, 7 * mCustomRepeatInterval);
                        tmp = true;
                        break;

                    case CUSTOM_MONTHLY_INTERVAL:
                        now.add(Calendar.MONTH, mCustomRepeatInterval);
                        tmp = true;
                        break;

                    case CUSTOM_YEARLY_INTERVAL:
                        now.add(Calendar.YEAR, mCustomRepeatInterval);
                        tmp = true;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        if (tmp) {
            mDueDate[0] = now.get(Calendar.DAY_OF_MONTH);
            mDueDate[1] = now.get(Calendar.MONTH);
            mDueDate[2] = now.get(Calendar.YEAR);
        } else {
            mDueDate[0] = dueDateInstance.get(Calendar.DAY_OF_MONTH);
            mDueDate[1] = dueDateInstance.get(Calendar.MONTH);
            mDueDate[2] = dueDateInstance.get(Calendar.YEAR);
        }

        if (mDueTimeSet) {
            // This three-argument set changes only the year, month and day, so the due time's hour
            // and minute are kept.
            mDueTime.set(mDueDate[2], mDueDate[1], mDueDate[0]);
        }

        // The snooze belonged to the previous occurrence's reminder.
        mSnooze = 0;

        return true;
    }

    public boolean getMarked() {
        return mMarked;
    }

    /**
     * Same per-note logic as the first half of toggleMarked, carried down the tree with the target
     * state of the note that was toggled rather than each child's own flag. hideReminder[0]
     * records that a repeating note advanced; hideReminder[1] records that a still-future reminder
     * of a finished note was cancelled.
     */
    private void setMarked(boolean setMarked, Calendar now, boolean[] hideReminder, List<Note> changed) {

        // A repeating note is never left marked: marking advances its date instead, and unmarking
        // does nothing to it.
        if (mRepeat != RepeatType.DONT_REPEAT) {
            if (setMarked) {
                changed.add(this);
                mMarked = false;
                nextDueDate(now);
                hideReminder[0] = true;
            }
        } else {
            mMarked = setMarked;

            if (setMarked && mDueTimeSet) {

                Calendar reminderToDisable = getReminderTime();

                if (reminderToDisable != null) {

                    // Only a reminder still ahead of now needs hiding; the reminder settings are
                    // cleared either way.
                    if (reminderToDisable.after(now)) {
                        hideReminder[1] = true;
                    }

                    // Turning off reminder if marked as done
                    mSnooze = 0;
                    mReminderType = ReminderType.DONT_REMIND;
                    mReminderTypeCustom = ReminderTypeCustom.DONT_REMIND;
                    mCustomReminderInterval = 1;
                }
            }
        }

        for (Note childNote : mChildren)
            childNote.setMarked(setMarked, now, hideReminder, changed);
    }

    /**
     * Reports whether marking this subtree done would cancel a reminder still in the future: true
     * if this note or any descendant is non-repeating, has a time, and has a reminder after now.
     * Stops at the first such note.
     */
    public boolean shouldReminderDisable(Calendar now) {

        if (mDueTimeSet && (mRepeat == RepeatType.DONT_REPEAT)) {

            Calendar reminderToDisable = getReminderTime();

            if ((reminderToDisable != null) && reminderToDisable.after(now)) {
                return true;
            }
        }

        for (Note childNote : mChildren) {
            if (childNote.shouldReminderDisable(now))
                return true;
        }

        return false;
    }

    /**
     * Flips this note's done flag, carries the new state through its subtree and returns it.
     * hideReminder needs two slots, and only true is ever written into it; changed collects the
     * repeating notes that advanced. Unmarking reopens all ancestors. Marking prunes changed to
     * its topmost notes and reopens each one's subtree and ancestors, since a tree holding an open
     * repeating note cannot stay done. So marking a parent with a repeating child returns true yet
     * leaves the parent unmarked.
     */
    public boolean toggleMarked(boolean[] hideReminder, List<Note> changed) {

        boolean setMarked = !mMarked;
        // One instant shared by the whole subtree, so every note is compared against the same
        // time.
        Calendar now = Calendar.getInstance();

        if (mRepeat != RepeatType.DONT_REPEAT) {
            if (setMarked) {
                changed.add(this);
                mMarked = false;
                nextDueDate(now);
                hideReminder[0] = true;
            }
        } else {
            mMarked = setMarked;

            if (setMarked && mDueTimeSet) {

                Calendar reminderToDisable = getReminderTime();

                if (reminderToDisable != null) {

                    if (reminderToDisable.after(now)) {
                        hideReminder[1] = true;
                    }

                    // Turning off reminder if marked as done
                    mSnooze = 0;
                    mReminderType = ReminderType.DONT_REMIND;
                    mReminderTypeCustom = ReminderTypeCustom.DONT_REMIND;
                    mCustomReminderInterval = 1;
                }
            }
        }

        for (Note childNote : mChildren)
            childNote.setMarked(setMarked, now, hideReminder, changed);

        if (!setMarked) {
            if (mParent != null)
                mParent.unMarkParent();

        } else {

            // remove recurring notes whose ancestor is already in the list
            for (int j = changed.size() - 1; j >= 0; j--) {

                Note subNote = changed.get(j);

                do {
                    subNote = subNote.getParent();

                    if (subNote == null)
                        break;

                    if (changed.contains(subNote)) {
                        changed.remove(j);
                        break;
                    }
                } while (true);
            }

            // Each remaining repeating note reopens the descendants this call had just marked, and
            // every ancestor up to the root.
            for (Note recurringNote : changed) {
                recurringNote.unMarkChildTree();
                recurringNote.unMarkParent();
            }
        }

        return setMarked;
    }

    /**
     * Clears the flag on this note and on every ancestor up to the root.
     */
    public void unMarkParent() {
        mMarked = false;

        if (mParent != null) {
            mParent.unMarkParent();
        }
    }

    /**
     * Clears the flag on this note and on all its descendants.
     */
    private void unMarkChildTree() {
        mMarked = false;

        for (Note note : mChildren) {
            note.unMarkChildTree();
        }
    }

    /**
     * Clears the flag here and throughout the subtree, but the return value reports only whether
     * this note itself had been marked.
     */
    public boolean unMarkChildren() {

        boolean childrenWereMarked = false;

        if (mMarked) {
            mMarked = false;
            childrenWereMarked = true;
        }

        for (Note note : mChildren) {
            note.unMarkChildTree();
        }

        return childrenWereMarked;
    }

    public boolean getUrgent() {
        return mUrgent;
    }

    public void toggleUrgent() {
        mUrgent = !mUrgent;
    }

    /**
     * Sets both flags directly, with no cascade, date advance or reminder change.
     */
    public void setMarkedAndUrgent(boolean marked, boolean urgent) {
        mMarked = marked;
        mUrgent = urgent;
    }

    public Note getParent() {
        return mParent;
    }

    /**
     * Records the link and recomputes depths for this subtree only; it does not add this note to
     * the parent's child list. A root gets depth 0 through updateDepthLevel(-1).
     */
    public void setParent(Note parent) {
        mParent = parent;

        if (parent != null)
            updateDepthLevel(mParent.getDepthLevel());
        else
            updateDepthLevel(-1);
    }

    public List<Note> getChildren() {
        return mChildren;
    }

    /**
     * Counts all descendants, not just direct children. When includeMarked is false, a marked note
     * is not counted but its descendants still are: a marked child with two unmarked grandchildren
     * counts 2.
     */
    public int getChildrenCount(boolean includeMarked) {

        int count = 0;

        for (Note note : mChildren) {
            if (includeMarked || !note.getMarked())
                ++count;
            count += note.getChildrenCount(includeMarked);
        }

        return count;
    }

    /**
     * Like getChildrenCount, but descends only into expanded children, which counts the rows shown
     * beneath this note; this note's own expanded flag is not checked.
     */
    public int getChildrenCountIndented(boolean includeMarked) {

        int count = 0;

        for (Note note : mChildren) {
            if (includeMarked || !note.getMarked())
                ++count;
            if (note.getExpanded())
                count += note.getChildrenCountIndented(includeMarked);
        }

        return count;
    }

    public void setExpanded(boolean expand) {
        mExpanded = expand;
    }

    public boolean getExpanded() {
        return mExpanded;
    }

    public void toggleExpanded() {
        mExpanded = !mExpanded;
    }

    public int getPadding() {
        return (mDepthLevel * INDENT_PADDING);
    }

    public int getDepthLevel() {
        return mDepthLevel;
    }

    public void setDepthLevel(int depthLevel) {
        mDepthLevel = depthLevel;
    }

    /**
     * Sets the depth to the given level plus one and repeats down the subtree, so a child under a
     * depth-1 parent gets 2 and its children get 3.
     */
    public void updateDepthLevel(int depthLevel) {

        mDepthLevel = depthLevel + 1;

        for (Note note : mChildren)
            note.updateDepthLevel(mDepthLevel);
    }

    /**
     * Applies the test that makes getReminderTime return a non-null time to this note and each
     * descendant, stopping at the first hit.
     */
    public boolean isChildrenInclusiveReminderSet() {

        if (mDueTimeSet && (mReminderType != ReminderType.DONT_REMIND))
            return true;

        for (Note childNote : mChildren) {
            if (childNote.isChildrenInclusiveReminderSet()) {
                return true;
            }
        }

        return false;
    }

    public boolean isChildrenInclusiveRecurring() {

        if (mRepeat != RepeatType.DONT_REPEAT)
            return true;

        for (Note childNote : mChildren) {
            if (childNote.isChildrenInclusiveRecurring()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps each repeating note in the subtree, this one included, to {due date array, time-set
     * flag, due time Calendar}. Keys are ids, so notes sharing an id, such as those still at the
     * default 0, overwrite each other.
     */
    public void appendChildrenInclusiveRecurring(HashMap<Long, Object[]> recurring) {

        if (mRepeat != RepeatType.DONT_REPEAT)
            recurring.put(mId, new Object[] {getDueDate(), mDueTimeSet, mDueTime});

        for (Note childNote : mChildren) {
            childNote.appendChildrenInclusiveRecurring(recurring);
        }
    }

    /**
     * Same, but starts at the children, so this note is left out.
     */
    public void appendChildrenExclusiveRecurring(HashMap<Long, Object[]> recurring) {
        for (Note childNote : mChildren) {
            childNote.appendChildrenInclusiveRecurring(recurring);
        }
    }

    /**
     * Adds the ids of non-repeating notes in the subtree, this one included, in pre-order.
     */
    public void appendChildrenIdsInclusiveNonrecurring(List<Long> idsExclFormat) {

        if (mRepeat == RepeatType.DONT_REPEAT)
            idsExclFormat.add(mId);

        for (Note childNote : mChildren) {
            childNote.appendChildrenIdsInclusiveNonrecurring(idsExclFormat);
        }
    }

    public void appendChildrenIdsExclusiveNonrecurring(List<Long> idsExclFormat) {
        for (Note childNote : mChildren) {
            childNote.appendChildrenIdsInclusiveNonrecurring(idsExclFormat);
        }
    }

    /**
     * Set version; it keeps no order, and each note appears at most once.
     */
    public void appendChildrenInclusiveNonrecurring(HashSet<Note> notes) {

        if (mRepeat == RepeatType.DONT_REPEAT)
            notes.add(this);

        for (Note childNote : mChildren) {
            childNote.appendChildrenInclusiveNonrecurring(notes);
        }
    }

    public void appendChildrenExclusiveNonrecurring(HashSet<Note> notes) {
        for (Note childNote : mChildren) {
            childNote.appendChildrenInclusiveNonrecurring(notes);
        }
    }

    /**
     * Writes quoted, comma-separated ids in pre-order, this note first: note 1 with children 2 and
     * 3 gives '1','2','3'. A comma goes before each child, so nested calls need no other separator
     * handling.
     */
    public void appendChildrenIdsInclusive(StringBuilder idsExclFormat) {
        idsExclFormat.append("'").append(mId).append("'");

        for (Note childNote : mChildren) {
            idsExclFormat.append(",");
            childNote.appendChildrenIdsInclusive(idsExclFormat);
        }
    }

    public void appendChildrenIdsInclusive(List<Long> idsExclFormat) {
        idsExclFormat.add(mId);

        for (Note childNote : mChildren) {
            childNote.appendChildrenIdsInclusive(idsExclFormat);
        }
    }

    /**
     * Children only, with commas only between entries. It returns false and writes nothing when
     * there are no children, and a caller appending to a non-empty builder must add its own comma.
     */
    public boolean appendChildrenIdsExclusive(StringBuilder idsExclFormat) {

        int count = 0;
        for (Note childNote : mChildren) {
            if (count++ > 0) {
                idsExclFormat.append(",");
            }
            childNote.appendChildrenIdsInclusive(idsExclFormat);
        }
        return count > 0;
    }

    /**
     * List form; returns whether there are any direct children.
     */
    public boolean appendChildrenIdsExclusive(List<Long> idsExclFormat) {

        int count = 0;
        for (Note childNote : mChildren) {
            ++count;
            childNote.appendChildrenIdsInclusive(idsExclFormat);
        }
        return count > 0;
    }

    /**
     * Walks up to the root: note 3 under 2 under 1 gives '3','2','1'.
     */
    public void appendParentIdsInclusive(StringBuilder idsExclFormat) {
        idsExclFormat.append("'").append(mId).append("'");

        if (mParent != null) {
            idsExclFormat.append(",");
            mParent.appendParentIdsInclusive(idsExclFormat);
        }
    }

    /**
     * Ancestors only; a root writes nothing and returns false.
     */
    public boolean appendParentIdsExclusive(StringBuilder idsExclFormat) {
        if (mParent != null) {
            mParent.appendParentIdsInclusive(idsExclFormat);
            return true;
        }
        return false;
    }

    public void appendParentIdsInclusive(List<Long> idsExclFormat) {
        idsExclFormat.add(mId);

        if (mParent != null) {
            mParent.appendParentIdsInclusive(idsExclFormat);
        }
    }

    public boolean appendParentIdsExclusive(List<Long> idsExclFormat) {
        if (mParent != null) {
            mParent.appendParentIdsInclusive(idsExclFormat);
            return true;
        }
        return false;
    }

    /**
     * Adds this note and all its ancestors to the set.
     */
    public void appendParentsInclusive(HashSet<Note> notesExclFormat) {
        notesExclFormat.add(this);

        if (mParent != null) {
            mParent.appendParentsInclusive(notesExclFormat);
        }
    }

    public boolean appendParentsExclusive(HashSet<Note> notesExclFormat) {
        if (mParent != null) {
            mParent.appendParentsInclusive(notesExclFormat);
            return true;
        }
        return false;
    }

    /**
     * Builds a plain-text block: title and notes each on their own line when non-empty. If a due
     * date exists, one more line follows with the date text, then a comma with the reminder offset
     * and time when a time is set, and a comma with the repeating label for repeating notes. The
     * null test uses the stored array, but the date text uses getDueDate, which prefers mDueTime
     * when a time is set. The out-array passed to getDateString is not read afterwards.
     */
    public String getText(Context context, SharedPreferences themePrf, boolean includeParentInfo) {

        int[] dueDate = mDueDate;

        String text;

        if (dueDate != null) {
            int[] dueDateEmpty = new int[1];

            text = (mTitle.isEmpty() ? "" : mTitle + "\n") +
                    (mNotes.isEmpty() ? "" : mNotes + "\n") +
                    DateTimeUtility.getDateString(context, themePrf, getDueDate(), dueDateEmpty, includeParentInfo) +
                    (mDueTimeSet ? ", " + DateTimeUtility.getReminderOffsetString(mReminderType, mReminderTypeCustom, mCustomReminderInterval) +
                            DateTimeUtility.getTimeString(themePrf, mDueTime) : "") +
                    (mRepeat != RepeatType.DONT_REPEAT ? ", " + context.getString(R.string.repeating) : "") +
                    "\n";
        } else {
            text = (mTitle.isEmpty() ? "" : mTitle + "\n") +
                    (mNotes.isEmpty() ? "" : mNotes + "\n");
        }

        return text;
    }
}
