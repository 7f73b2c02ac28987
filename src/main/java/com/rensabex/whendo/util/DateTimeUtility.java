/*
 * Turns a note's stored due date, reminder and repeat settings into display text, and converts due
 * dates between an int triple, a comma string and a GMT millisecond value. Dates travel as int[3]
 * holding day of month, zero-based month and year, which is the order Calendar.set(year, month,
 * day) is fed from. processDuedate moves them to and from storage text, and getDateUTCAdjusted and
 * compareDates map them onto GMT midnights. The format methods read labels from the app's string
 * resources through the given Context, keep no state between calls and can be called in any order.
 * formatRepeatType and getDateString build a local Calendar at midnight of the due date before
 * formatting.
 */
package com.rensabex.whendo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Declared abstract with only static members, so it is used without an instance.
 */
public abstract class DateTimeUtility
{
    /**
     * Builds snooze text as the snooze string, the value and a unit word, joined by single spaces.
     * The unit is plural only when value is above 1, so value 1 with CUSTOM_MINS gives the minute
     * string, and 0 also gets the singular. A type matched by no case returns the empty string,
     * and a null type throws on the switch.
     */
    public static String formatSnoozeType(Note.ReminderTypeCustom type, int value, Context context)
    {
        String result = "";
        String snooze = context.getString(R.string.snooze);

        switch (type)
        {
            case CUSTOM_MINS:
                result = snooze + " " + value + " " + (value > 1 ? context.getString(R.string.minutes) : context.getString(R.string.minute));
                break;
            case CUSTOM_HR:
                result = snooze + " " + value + " " + (value > 1 ? context.getString(R.string.hours) : context.getString(R.string.hour));
                break;
            case CUSTOM_DAY:
                result = snooze + " " + value + " " + (value > 1 ? context.getString(R.string.days) : context.getString(R.string.day));
                break;
        }

        return result;
    }

    /**
     * Same shape as formatSnoozeType, but it starts with the remind string and ends with
     * before_due. For example, CUSTOM_HR with value 2 gives remind, 2, the hours string and
     * before_due.
     */
    public static String formatRemindType(Note.ReminderTypeCustom type, int value, Context context)
    {
        String result = "";
        String remind = context.getString(R.string.remind);

        switch (type)
        {
            case CUSTOM_MINS:
                result = remind + " " + value + " " + (value > 1 ? context.getString(R.string.minutes) : context.getString(R.string.minute)) + " " + context.getString(R.string.before_due);
                break;
            case CUSTOM_HR:
                result = remind + " " + value + " " + (value > 1 ? context.getString(R.string.hours) : context.getString(R.string.hour)) + " " + context.getString(R.string.before_due);
                break;
            case CUSTOM_DAY:
                result = remind + " " + value + " " + (value > 1 ? context.getString(R.string.days) : context.getString(R.string.day)) + " " + context.getString(R.string.before_due);
                break;
        }

        return result;
    }

    /**
     * insert_space_and_bracket chooses between two label styles. True gives short option labels
     * with no remind prefix, and for CUSTOM the custom string followed by the amount in
     * parentheses. False gives sentence text that starts with the remind string. For example,
     * CUSTOM_DAY with value 3 gives custom plus " (3 days before)" when true, and remind plus " 3
     * days before" when false.
     */
    public static String formatReminderType(Note.ReminderType type, Note.ReminderTypeCustom custom_type, int value, Context context, boolean insert_space_and_bracket)
    {
        String result = "";
        String remind = context.getString(R.string.remind);

        switch (type)
        {
            case DONT_REMIND:
                // DONT_REMIND shows the don_t_remind label in bracket style and the add_reminder
                // prompt otherwise.
                result = context.getString(insert_space_and_bracket ? R.string.don_t_remind : R.string.add_reminder);
                break;
            case ON_TIME:
                result = insert_space_and_bracket ? context.getString(R.string.on_time_caps) : remind + " " + context.getString(R.string.on_time);
                break;
            case FIVE_MINS:
                // The fixed presets use the plural minutes string because their counts are above
                // 1, while ONE_HR and ONE_DAY below use the singular word.
                result = (insert_space_and_bracket ? "" : remind + " ") + "5 " +  context.getString(R.string.minutes) + " " + context.getString(R.string.before);
                break;
            case FIFTEEN_MINS:
                result = (insert_space_and_bracket ? "" : remind + " ") + "15 " +  context.getString(R.string.minutes) + " " + context.getString(R.string.before);
                break;
            case THIRTY_MINS:
                result = (insert_space_and_bracket ? "" : remind + " ") + "30 " +  context.getString(R.string.minutes) + " " + context.getString(R.string.before);
                break;
            case ONE_HR:
                result = (insert_space_and_bracket ? "" : remind + " ") + "1 " +  context.getString(R.string.hour) + " " + context.getString(R.string.before);
                break;
            case ONE_DAY:
                result = (insert_space_and_bracket ? "" : remind + " ") + "1 " +  context.getString(R.string.day) + " " + context.getString(R.string.before);
                break;
            case CUSTOM:
                // In bracket style the custom string is the prefix. Otherwise the inner switch
                // starts from empty and adds the remind prefix itself.
                result = insert_space_and_bracket ? context.getString(R.string.custom) : "";

                // custom_type is only read for CUSTOM, so other types may pass null. A null
                // custom_type together with CUSTOM throws here.
                switch (custom_type)
                {
                    case CUSTOM_MINS:
                        result = result + (insert_space_and_bracket ? " (" : remind + " ") + value + " " + (value > 1 ? context.getString(R.string.minutes) : context.getString(R.string.minute)) + " " + context.getString(R.string.before) + (insert_space_and_bracket ? ")" : "");
                        break;
                    case CUSTOM_HR:
                        result = result + (insert_space_and_bracket ? " (" : remind + " ") + value + " " + (value > 1 ? context.getString(R.string.hours) : context.getString(R.string.hour)) + " " + context.getString(R.string.before) + (insert_space_and_bracket ? ")" : "");
                        break;
                    case CUSTOM_DAY:
                        result = result + (insert_space_and_bracket ? " (" : remind + " ") + value + " " + (value > 1 ? context.getString(R.string.days) : context.getString(R.string.day)) + " " + context.getString(R.string.before) + (insert_space_and_bracket ? ")" : "");
                        break;
                }

                break;
        }

        return result;
    }

    /**
     * Returns empty when there is no due date, because several cases derive their text from it.
     * only_type drops the custom prefix and the parentheses, leaving bare wording.
     * custom_type_values holds Integer and boolean[] entries whose layout depends on custom_type,
     * as noted per case. A list of the wrong size leaves only the custom prefix, or empty text
     * when only_type is set.
     */
    public static String formatRepeatType(Note.RepeatType type, Note.RepeatTypeCustom custom_type, List<Object> custom_type_values, Context context, int[] duedate, boolean only_type, boolean monthlyByDEI, int repeatMonthlyByWeekOption)
    {
        String result = "";

        if (duedate == null)
        {
            return "";
        }

        Calendar duedate_cal = Calendar.getInstance();
        // duedate is {day, zero-based month, year}. The time fields are zeroed so the formatted
        // weekday and date come from the due day alone.
        duedate_cal.set(duedate[2], duedate[1], duedate[0], 0, 0, 0);
        duedate_cal.set(Calendar.MILLISECOND, 0);

        switch (type)
        {
            case DONT_REPEAT:
                // DONT_REPEAT reads as the don_t_repeat label when only the type is wanted, and as
                // the set_repeat prompt otherwise.
                result = context.getString(only_type ? R.string.don_t_repeat : R.string.set_repeat);
                break;
            case DAILY:
                result = context.getString(R.string.daily);
                break;
            case EVERY_WEEKDAY:
                result = context.getString(R.string.every_weekday_mon_fri);
                break;
            case WEEKLY_DAYOFWEEK:
                // EEE gives the short weekday name of the due date in the default locale; for
                // example, a Tuesday due date appends that locale's short Tuesday name and a
                // closing parenthesis.
                result = context.getString(R.string.weekly_every) + DateFormat.format("EEE", duedate_cal).toString() + ")";
                break;
            case MONTHLY_DAYOFWEEK:
                // The nth-weekday wording comes from getDayOfWeekInMonth, where monthlyByDEI can
                // turn a fourth-week day into last.
                result = context.getString(R.string.monthly_every) + getDayOfWeekInMonth(context, duedate_cal, monthlyByDEI) + ")";
                break;
            case MONTHLY_DATE:
            {
                int monthdate = duedate_cal.get(Calendar.DAY_OF_MONTH);
                // With monthlyByDEI set, a non-zero repeatMonthlyByWeekOption overrides the due
                // day. For example, due on day 10 with option 15 shows 15, while option 0 keeps
                // 10.
                if ((monthlyByDEI) && (repeatMonthlyByWeekOption != 0))
                {
                    monthdate = repeatMonthlyByWeekOption;
                }

                result = context.getString(R.string.monthly_on_day) + (monthdate) + ")";
                break;
            }
            case YEARLY_DATE:
                // The yearly anchor is the due date's two-digit day and short month name.
                result = context.getString(R.string.yearly_on) + DateFormat.format("dd MMM", duedate_cal).toString() + ")";
                break;
            case CUSTOM:
                // The custom prefix is left out when only_type is set, and each sub-case then also
                // leaves out its parentheses.
                result = only_type ? "" : context.getString(R.string.custom);

                switch (custom_type)
                {
                    case CUSTOM_DAILY:
                        //0 = daily interval
                        if (custom_type_values.size() == 1)
                        {
                            int interval = (Integer)custom_type_values.get(0);
                            // An interval of 1 or less shows the every string and the singular day
                            // word with no number. Interval 3 shows every, 3 and the days string.
                            result = result + (only_type ? "" : " (") + context.getString(R.string.every) + " " + (interval > 1 ? interval + " " + context.getString(R.string.days) : context.getString(R.string.day)) + (only_type ? "" : ")");
                        }
                        break;
                    case CUSTOM_WEEKLY:
                        //0 = weekly interval
                        //1 = elements 0 - 6 are boolean values representing the day of week. Element 0 represents Monday.  Element 6 represents Sunday.
                        if (custom_type_values.size() == 2)
                        {
                            // Element 1 must be a boolean[] with at least seven entries and
                            // element 0 an Integer. Other types throw ClassCastException on these
                            // casts.
                            boolean[] days = (boolean[])custom_type_values.get(1);
                            int interval =  (Integer)custom_type_values.get(0);

                            boolean day_selected = false;
                            // getShortWeekdays is indexed by Calendar's day constants, where
                            // SUNDAY is 1. The Monday-first days array is therefore mapped by
                            // constant name rather than by position, with names from the default
                            // locale.
                            String[] day_of_week_arr = DateFormatSymbols.getInstance().getShortWeekdays();
                            StringBuilder sb = new StringBuilder(context.getString(R.string.every) + " " + (interval > 1 ? interval + " " + context.getString(R.string.weeks) : context.getString(R.string.week)) + " " + context.getString(R.string.on) + " ");

                            // Each selected day adds its name and a ", " separator. Days are
                            // emitted Monday to Sunday whatever the locale's first day of the
                            // week.
                            if (days[0])
                            {
                                sb.append(day_of_week_arr[Calendar.MONDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            if (days[1])
                            {
                                sb.append(day_of_week_arr[Calendar.TUESDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            if (days[2])
                            {
                                sb.append(day_of_week_arr[Calendar.WEDNESDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            if (days[3])
                            {
                                sb.append(day_of_week_arr[Calendar.THURSDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            if (days[4])
                            {
                                sb.append(day_of_week_arr[Calendar.FRIDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            if (days[5])
                            {
                                sb.append(day_of_week_arr[Calendar.SATURDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            if (days[6])
                            {
                                sb.append(day_of_week_arr[Calendar.SUNDAY]);
                                sb.append(", ");
                                day_selected = true;
                            }

                            //create the string without the trailing ", "
                            if (day_selected)
                            {
                                // Dropping the last two characters removes the final ", ". For
                                // example, interval 2 with Monday and Wednesday gives every, "2"
                                // with the weeks string, on, then "Mon, Wed" in an English locale.
                                // With no day selected, nothing is appended.
                                result = result + (only_type ? "" : " (") + sb.substring(0, sb.length() - 2) + (only_type ? "" : ")");
                            }
                        }

                        break;
                    case CUSTOM_MONTHLY:
                        //0 = monthly interval
                        //1 = 0 - 1 values specifying date (0) or day of week (1)
                        if (custom_type_values.size() == 2)
                        {
                            // date_type 1 selects the nth-weekday wording from
                            // getDayOfWeekInMonth, and any other value uses the day-of-month
                            // wording.
                            int date_type = (Integer)custom_type_values.get(1);
                            int interval = (Integer)custom_type_values.get(0);

                            if (date_type == 1)
                            {
                                result = result + (only_type ? "" : " (") + context.getString(R.string.every) + " " + (interval > 1 ? interval + " " + context.getString(R.string.months) : context.getString(R.string.month)) + " " + context.getString(R.string.on) + " " + getDayOfWeekInMonth(context, duedate_cal, monthlyByDEI) + (only_type ? "" : ")");
                            }
                            else
                            {
                                // Same override as MONTHLY_DATE: a non-zero
                                // repeatMonthlyByWeekOption replaces the due day only when
                                // monthlyByDEI is set.
                                int monthdate = duedate_cal.get(Calendar.DAY_OF_MONTH);
                                if ((monthlyByDEI) && (repeatMonthlyByWeekOption != 0))
                                {
                                    monthdate = repeatMonthlyByWeekOption;
                                }

                                result = result + (only_type ? "" : " (") + context.getString(R.string.every) + " " + (interval > 1 ? interval + " " + context.getString(R.string.months) : context.getString(R.string.month)) + " " + context.getString(R.string.on) + " " + context.getString(R.string.day) + " " + (monthdate) + (only_type ? "" : ")");
                            }
                        }
                        break;
                    case CUSTOM_YEARLY:
                        //0 = yearly interval
                        if (custom_type_values.size() == 1)
                        {
                            int interval = (Integer)custom_type_values.get(0);

                            // Like the other every-based cases, an interval of 1 shows only the
                            // singular year word, followed by the due date as dd MMM.
                            result = result + (only_type ? "" : " (") + context.getString(R.string.every) + " " + (interval > 1 ? interval + " " + context.getString(R.string.years) : context.getString(R.string.year)) + " " + context.getString(R.string.on) + " " + context.getString(R.string.day) + " " + DateFormat.format("dd MMM", duedate_cal).toString() + (only_type ? "" : ")");
                        }
                        break;
                    case CUSTOM_DAILY_INTERVAL:
                        //0 = daily interval
                        if (custom_type_values.size() == 1)
                        {
                            int interval = (Integer)custom_type_values.get(0);
                            // The after-completion variants always show the number, even for an
                            // interval of 1, unlike the every-based cases above, which leave it
                            // out.
                            result = result + (only_type ? "" : " (") + (interval) + " " + (interval > 1 ? context.getString(R.string.days) : context.getString(R.string.day)) + " " + context.getString(R.string.after_completion) + (only_type ? "" : ")");
                        }
                        break;
                    case CUSTOM_WEEKLY_INTERVAL:
                        //0 = weekly interval
                        if (custom_type_values.size() == 1)
                        {
                            int interval = (Integer)custom_type_values.get(0);
                            result = result + (only_type ? "" : " (") + (interval) + " " + (interval > 1 ? context.getString(R.string.weeks) : context.getString(R.string.week)) + " " + context.getString(R.string.after_completion) + (only_type ? "" : ")");
                        }
                        break;
                    case CUSTOM_MONTHLY_INTERVAL:
                        //0 = monthly interval
                        if (custom_type_values.size() == 1)
                        {
                            int interval = (Integer)custom_type_values.get(0);
                            result = result + (only_type ? "" : " (") + (interval) + " " + (interval > 1 ? context.getString(R.string.months) : context.getString(R.string.month)) + " " + context.getString(R.string.after_completion) + (only_type ? "" : ")");
                        }
                        break;
                    case CUSTOM_YEARLY_INTERVAL:
                        //0 = yearly interval
                        if (custom_type_values.size() == 1)
                        {
                            int interval = (Integer)custom_type_values.get(0);
                            result = result + (only_type ? "" : " (") + (interval) + " " + (interval > 1 ? context.getString(R.string.years) : context.getString(R.string.year)) + " " + context.getString(R.string.after_completion) + (only_type ? "" : ")");
                        }
                        break;
                }

                break;
        }

        return result;
    }

    /**
     * Names the day as an ordinal weekday of its month using only the day number. (day - 1) / 7
     * gives 0 for days 1-7, 1 for 8-14, 2 for 15-21, 3 for 22-28 and 4 for 29-31. Day 15, for
     * instance, gives 14 / 7 = 2, which maps to the third string followed by the short weekday
     * name. Index 4 is always last, and index 3 reads as last only when monthlyByDEI is set. A
     * null calendar returns empty.
     */
    public static String getDayOfWeekInMonth(Context context, Calendar cal, boolean monthlyByDEI)
    {
        String result = "";

        if (cal == null)
        {
            return "";
        }

        int week_of_month = (cal.get(Calendar.DAY_OF_MONTH) - 1) / 7;  //0 = first week, 1 = second week, etc

        switch (week_of_month)
        {
            case 4:
                result = context.getString(R.string.last);
                break;
            case 3:
                result = monthlyByDEI ? context.getString(R.string.last) : context.getString(R.string.fourth);
                break;
            case 2:
                result = context.getString(R.string.third);
                break;
            case 1:
                result = context.getString(R.string.second);
                break;
            case 0:
                result = context.getString(R.string.first);
                break;
        }

        // Days of month 1 to 31 keep the index between 0 and 4, so one case always sets the
        // ordinal before the weekday is appended.
        result = result + " " + DateFormat.format("EEE", cal).toString();

        return result;
    }

    /**
     * Returns yesterday, today or tomorrow for due dates within one day of today, and a full
     * formatted date otherwise or when show_all_date is set. duedate_cal_date is an output:
     * element 0 receives today minus the due date in whole days, positive for past dates, so it
     * needs at least one element. The date format preference picks the field order: "1" is day
     * first, "2" is month first, and anything else is year first.
     */
    public static String getDateString(Context context, SharedPreferences pref, int[] duedate, int[] duedate_cal_date, boolean show_all_date)
    {
        if (duedate == null) { return ""; }

        String date_string;

        String date_format = pref.getString("prefs_list_date_format", "1");

        //set today's date to 12:00am
        Calendar todays_cal = Calendar.getInstance();
        // Setting DST_OFFSET to 0 on both calendars keeps a daylight-saving change between the two
        // days from adding or removing an hour in their difference.
        todays_cal.set(Calendar.DST_OFFSET, 0);
        todays_cal.set(Calendar.HOUR_OF_DAY, 0);
        todays_cal.set(Calendar.MINUTE, 0);
        todays_cal.set(Calendar.SECOND, 0);
        todays_cal.set(Calendar.MILLISECOND, 0);

        //set due date to 12:00am
        Calendar duedate_cal = Calendar.getInstance();
        duedate_cal.set(Calendar.DST_OFFSET, 0);
        duedate_cal.set(duedate[2], duedate[1], duedate[0], 0, 0, 0);
        duedate_cal.set(Calendar.MILLISECOND, 0);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long diff = todays_cal.getTimeInMillis() - duedate_cal.getTimeInMillis();

        // Integer division truncates toward zero. A due date two days before today gives 2, and
        // one day after today gives -1.
        duedate_cal_date[0] = (int)(diff / daysInMilli);

        //dates within one day of today are shown relative to today unless all dates are requested
        if (!((Math.abs(duedate_cal_date[0]) > 1) || (show_all_date)))
        {
            if (duedate_cal_date[0] == 1)
            {
                date_string = context.getString(R.string.yesterday);
            }
            else
            {
                // A count of 0 means the due date is today.
                date_string = duedate_cal_date[0] == -1 ? context.getString(R.string.tomorrow) : context.getString(R.string.today);
            }
        }
        else
        {
            if (date_format.equals("1"))
            {
                date_string = DateFormat.format("EEE, dd MMM, yyyy", duedate_cal).toString();
            }
            else if (date_format.equals("2"))
            {
                date_string = DateFormat.format("EEE, MMM dd, yyyy", duedate_cal).toString();
            }
            else
            {
                date_string = DateFormat.format("EEE, yyyy, MMM dd", duedate_cal).toString();
            }
        }

        return date_string;
    }

    /**
     * The 24-hour preference picks HH:mm, otherwise hh:mm with the AM/PM marker. The 24-hour path
     * formats the calendar's instant with SimpleDateFormat in the default time zone, while the
     * 12-hour path reads the calendar's own fields. A null calendar returns empty.
     */
    public static String getTimeString(SharedPreferences pref, Calendar reminder_cal)
    {
        if (reminder_cal == null)
        {
            return "";
        }

        String time_string;
        boolean time_24hr_format = pref.getBoolean("prefs_chk_24hr", false);

        if (time_24hr_format)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            time_string = sdf.format(reminder_cal.getTime());
        }
        else
        {
            time_string = DateFormat.format("hh:mm aa", reminder_cal).toString();
        }

        return time_string;
    }

    /**
     * Gives compact negative offsets for list display: ONE_HR gives (-1h), and CUSTOM_MINS with
     * value 45 gives (-45m). DONT_REMIND and ON_TIME match no case and give the empty string, and
     * value is only read for CUSTOM.
     */
    public static String getReminderOffsetString(Note.ReminderType type, Note.ReminderTypeCustom custom_type, int value)
    {
        String result = "";

        switch (type)
        {
            case FIVE_MINS:
                result = "(-5m)";
                break;
            case FIFTEEN_MINS:
                result = "(-15m)";
                break;
            case THIRTY_MINS:
                result = "(-30m)";
                break;
            case ONE_HR:
                result = "(-1h)";
                break;
            case ONE_DAY:
                result = "(-1d)";
                break;
            case CUSTOM:
                switch (custom_type)
                {
                    case CUSTOM_MINS:
                        result = "(-" + value + "m)";
                        break;
                    case CUSTOM_HR:
                        result = "(-" + value + "h)";
                        break;
                    case CUSTOM_DAY:
                        result = "(-" + value + "d)";
                        break;
                }

                break;
        }

        return result;
    }

    /**
     * difference uses getDateString's sign, positive for past dates. Beyond one day it shows a
     * signed count: 3 gives "-3" and -4 gives "+4", each followed by the days string. 1, -1 and 0
     * map to yesterday, tomorrow and today.
     */
    public static String getDaysString(Context context, int difference)
    {
        String result;

        if (Math.abs(difference) > 1)
        {
            result = (difference > 0 ? "-" : "+") + (Math.abs(difference)) + " " + context.getString(R.string.days);
        }
        else
        {
            result = difference == 1 ? context.getString(R.string.yesterday) : (difference == -1 ? context.getString(R.string.tomorrow) : context.getString(R.string.today));
        }

        return result;
    }

    /**
     * Maps {day, zero-based month, year} to milliseconds at midnight GMT of that date, so the
     * value does not depend on the device time zone. The long overload below reverses it.
     */
    public static long getDateUTCAdjusted(int[] selectedDate)
    {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(tz);
        cal.set(selectedDate[2], selectedDate[1], selectedDate[0], 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Reads the fields back in GMT, so a value from the int[] overload returns the same triple.
     */
    public static int[] getDateUTCAdjusted(long selectedDate)
    {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar dueCal = Calendar.getInstance(tz);
        dueCal.setTimeInMillis(selectedDate);
        int[] duedate = new int[3];
        duedate[2] = dueCal.get(Calendar.YEAR);
        duedate[1] = dueCal.get(Calendar.MONTH);
        duedate[0] = dueCal.get(Calendar.DAY_OF_MONTH);
        return duedate;
    }

    public static boolean compareDates(long duedate, int[] duedate2)
    {
        //duedate is interpreted in GMT; returns true if the dates differ
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(duedate);
        int[] caldate = new int[3];
        caldate[2] = cal.get(Calendar.YEAR);
        caldate[1] = cal.get(Calendar.MONTH);
        caldate[0] = cal.get(Calendar.DAY_OF_MONTH);
        // duedate2 uses the same {day, zero-based month, year} layout that
        // getDateUTCAdjusted(long) produces.
        return (duedate2[2] != caldate[2]) || (duedate2[1] != caldate[1]) || (duedate2[0] != caldate[0]);
    }


    /**
     * Parses stored "day,month,year" text back to the triple. An empty string yields null,
     * matching processDuedate(int[]), which writes null as empty. Text with fewer than three
     * numeric parts throws, for example "5,2" with ArrayIndexOutOfBoundsException.
     */
    public static int[] processDuedate(String duedateStr)
    {
        int[] duedate = null;

        if (!duedateStr.isEmpty())
        {
            duedate = new int[3];
            String[] str = duedateStr.split(",");
            duedate[0] = Integer.parseInt(str[0]);
            duedate[1] = Integer.parseInt(str[1]);
            duedate[2] = Integer.parseInt(str[2]);
        }

        return duedate;
    }

    /**
     * Joins the triple with commas in element order, so {5, 2, 30} gives "5,2,30", and null gives
     * the empty string.
     */
    public static String processDuedate(int[] duedate)
    {
        String duedateStr = "";

        if (duedate != null)
        {
            duedateStr = duedate[0] + "," + duedate[1] + "," + duedate[2];
        }

        return duedateStr;
    }
}
