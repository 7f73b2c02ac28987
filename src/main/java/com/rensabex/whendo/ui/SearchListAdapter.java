/*
 * Renders each Note in a search result list as a row whose text sizes and colors follow the user's
 * stored preferences. The constructor keeps an inflater and a minimum row height. getView inflates
 * a row only when none is recycled, caches its child views in a ViewHolder stored as the view's
 * tag, and on every call rewrites each attribute it may change, because rows are reused across
 * positions. Title colors depend on the marked and urgent flags. The due-date line appears only
 * when the note has an original due date, and a second line with a day count and weekday appears
 * only when the show-days preference is on.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.Calendar;
import java.util.List;

public class SearchListAdapter extends ArrayAdapter<Note> {
    private LayoutInflater mInflater;
    /**
     * Minimum height applied only to freshly inflated rows; recycled rows keep the height they
     * were given when inflated.
     */
    private int mListViewItemHeight;

    /**
     * Child views of one row, looked up once at inflation so later binds skip findViewById;
     * originalColor is the default title color restored for notes that are neither marked nor
     * urgent.
     */
    private static class ViewHolder {
        TextView label;
        TextView label2;
        View remindLabel;
        TextView remindLabel1;
        TextView remindLabel2;
        TextView remindLabel3;
        TextView remindLabel4;
        View remind2Label;
        TextView remind2Label1;
        TextView remind2Label2;
        TextView categoryLabel;
        View color;
        int originalColor;
    }

    public SearchListAdapter(Context context, int resource, List<Note> notes, int searchListItemHeight) {
        super(context, resource, notes);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListViewItemHeight = searchListItemHeight;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.search_list_item, parent, false);
            view.setMinimumHeight(mListViewItemHeight);

            holder = new ViewHolder();
            holder.label = view.findViewById(R.id.search_list_item_text);
            holder.label2 = view.findViewById(R.id.search_list_item_text2);
            holder.remindLabel = view.findViewById(R.id.search_list_item_remind_text);
            holder.remindLabel1 = view.findViewById(R.id.search_list_item_remind_text1);
            holder.remindLabel2 = view.findViewById(R.id.search_list_item_remind_text2);
            holder.remindLabel3 = view.findViewById(R.id.search_list_item_remind_text3);
            holder.remindLabel4 = view.findViewById(R.id.search_list_item_remind_text4);
            holder.remind2Label = view.findViewById(R.id.search_list_item_remind2_text);
            holder.remind2Label1 = view.findViewById(R.id.search_list_item_remind2_text1);
            holder.remind2Label2 = view.findViewById(R.id.search_list_item_remind2_text2);
            holder.categoryLabel = view.findViewById(R.id.search_list_item_category_text);
            holder.color = view.findViewById(R.id.search_list_item_color);

            // Starts from the label's inflated text color, then replaces it with the theme's
            // editTextColor when the theme defines one; getColor returns the fallback otherwise,
            // and the finally block recycles the TypedArray even if the lookup throws.
            holder.originalColor = holder.label.getCurrentTextColor();

            TypedArray ta = getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.editTextColor});
            try {
                int newColor = ta.getColor(0, holder.originalColor);
                holder.originalColor = newColor;
            } finally {
                ta.recycle();
            }

            // The tag is the only link from a recycled view back to its holder, and the else
            // branch below depends on it.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Note note = getItem(position);
        boolean urgent = note.getUrgent() ? true : false;
        boolean marked = note.getMarked() ? true : false;

        Resources res = getContext().getResources();

        boolean is24hr = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        is24hr = settings.getString("prefs_list_font_size", "1").equals("1");
        if (is24hr) {
            holder.label.setTextSize(16);
            holder.label2.setTextSize(14);
            holder.remindLabel1.setTextSize(14);
            holder.remindLabel2.setTextSize(12);
            holder.remindLabel3.setTextSize(12);
            holder.remindLabel4.setTextSize(12);
            holder.remind2Label1.setTextSize(12);
            holder.remind2Label2.setTextSize(12);
            holder.categoryLabel.setTextSize(12);
        } else {
            holder.label.setTextSize(18);
            holder.label2.setTextSize(15);
            holder.remindLabel1.setTextSize(15);
            holder.remindLabel2.setTextSize(13);
            holder.remindLabel3.setTextSize(13);
            holder.remindLabel4.setTextSize(13);
            holder.remind2Label1.setTextSize(13);
            holder.remind2Label2.setTextSize(13);
            holder.categoryLabel.setTextSize(13);
        }

        // Theme value "1" is the default. Marked notes get a gray that depends on the theme,
        // otherwise urgent notes get the urgent color, otherwise the original color; marked wins
        // when both flags are set.
        boolean listTheme = settings.getString("prefs_list_theme", "1").equals("1");
        int newColor;
        if (marked) {
            if (listTheme) {
                newColor = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
            } else {
                newColor = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
            }
        } else if (urgent) {
            newColor = ResourcesCompat.getColor(res, R.color.urgent, null);
        } else {
            newColor = holder.originalColor;
        }

        holder.label.setTextColor(newColor);
        holder.label2.setTextColor(newColor);

        String line2 = note.getNotesSingleLine();

        holder.label.setText(note.getTitleMultiLine());
        holder.label2.setText(line2);

        // Strike-through is added for marked notes and removed otherwise. Removal checks the bit
        // first because XOR toggles it: for a row whose flags lack the bit, XOR would switch
        // strike-through on.
        if (marked) {
            holder.label.setPaintFlags(holder.label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label2.setPaintFlags(holder.label2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            int flags = holder.label.getPaintFlags();
            if ((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                holder.label.setPaintFlags(flags ^ Paint.STRIKE_THRU_TEXT_FLAG);
            }
            flags = holder.label2.getPaintFlags();
            if ((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0) {
                holder.label2.setPaintFlags(flags ^ Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        // An empty single-line notes string hides the second line so the row collapses; VISIBLE
        // must be restored because the row may be recycled from one that was hidden.
        if (line2.length() == 0) {
            holder.label2.setVisibility(View.GONE);
        } else {
            holder.label2.setVisibility(View.VISIBLE);
        }

        // The category label uses the opposite gray of the marked title color for the same theme
        // value.
        if (listTheme) {
            newColor = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
        } else {
            newColor = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
        }
        holder.categoryLabel.setTextColor(newColor);
        holder.categoryLabel.setText(note.getCategory().getTitle());

        // Without an original due date both reminder lines are hidden and none of the date
        // formatting below runs.
        if (note.getDueDateOrig() == null) {
            holder.remindLabel.setVisibility(View.GONE);
            holder.remind2Label.setVisibility(View.GONE);
        } else {
            boolean displayDays = settings.getBoolean("prefs_chk_show_days", false);
            holder.remindLabel.setVisibility(View.VISIBLE);

            // A symbol prefix marks repeating notes; the empty string clears text left on a
            // recycled row.
            holder.remindLabel1.setText((note.getRepeatType() == Note.RepeatType.DONT_REPEAT) ? "" : "\uD83D\uDD01 ");

            // One-element out-parameters. getDateString fills daysLeft[0], and
            // getReminderTypeCustom fills reminderValue[0] for getReminderOffsetString.
            int[] daysLeft = new int[1];
            int[] reminderValue = new int[1];
            Note.ReminderTypeCustom reminderTypeCustom = note.getReminderTypeCustom(reminderValue);
            holder.remindLabel2.setText(DateTimeUtility.getDateString(getContext(), settings, note.getDueDate(), daysLeft, displayDays));

            // Date color: marked notes are gray; otherwise a positive daysLeft from getDateString
            // selects the overdue color, and zero or a negative value uses the accent matching the
            // theme.
            if (marked) {
                if (listTheme) {
                    newColor = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
                } else {
                    newColor = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
                }
            } else if (daysLeft[0] > 0) {
                newColor = ResourcesCompat.getColor(res, R.color.overdue, null);
            } else if (listTheme) {
                newColor = ResourcesCompat.getColor(res, R.color.colorAccent, null);
            } else {
                newColor = ResourcesCompat.getColor(res, R.color.colorAccentLight, null);
            }
            holder.remindLabel2.setTextColor(newColor);
            // Kept because newColor is reused for the time label below, while the day-count and
            // weekday labels must match the date color.
            int dateColor = newColor;
            // The alarm symbol shows only when a due time exists and a reminder type other than
            // DONT_REMIND is set.
            holder.remindLabel3.setText(note.isDueTimeSet()
                    && note.getReminderType() != Note.ReminderType.DONT_REMIND
                    ? " \u23f0" : "");
            // With a due time, the text is the reminder offset string (or ", " when not reminding)
            // followed by the formatted time; without a due time it is empty.
            holder.remindLabel4.setText(note.isDueTimeSet()
                    ? ((note.getReminderType() != Note.ReminderType.DONT_REMIND)
                    ? DateTimeUtility.getReminderOffsetString(note.getReminderType(), reminderTypeCustom, reminderValue[0])
                    : ", ") + DateTimeUtility.getTimeString(settings, note.getDueTime())
                    : "");

            // The time color compares the full due time with the current instant, so a time
            // already passed gets the overdue color regardless of daysLeft. With no due time, the
            // label keeps its previous color but shows no text.
            if (note.isDueTimeSet()) {
                Calendar c = Calendar.getInstance();
                if (marked) {
                    if (listTheme) {
                        newColor = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
                    } else {
                        newColor = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
                    }
                } else if (note.getDueTime().before(c)) {
                    newColor = ResourcesCompat.getColor(res, R.color.overdue, null);
                } else if (listTheme) {
                    newColor = ResourcesCompat.getColor(res, R.color.colorAccent, null);
                } else {
                    newColor = ResourcesCompat.getColor(res, R.color.colorAccentLight, null);
                }

                holder.remindLabel4.setTextColor(newColor);
            }

            if (listTheme) {
                holder.remindLabel1.setTextColor(ResourcesCompat.getColor(res, R.color.unicode_dark_gray, null));
                holder.remindLabel3.setTextColor(ResourcesCompat.getColor(res, R.color.unicode_dark_gray, null));
            } else {
                holder.remindLabel1.setTextColor(ResourcesCompat.getColor(res, R.color.unicode_light_gray, null));
                holder.remindLabel3.setTextColor(ResourcesCompat.getColor(res, R.color.unicode_light_gray, null));
            }

            if (displayDays) {
                holder.remind2Label.setVisibility(View.VISIBLE);
                holder.remind2Label1.setText(DateTimeUtility.getDaysString(getContext(), daysLeft[0]));
                holder.remind2Label1.setTextColor(dateColor);
                // Builds a Calendar at midnight of the due date only to format its short weekday
                // name. Calendar.set takes year, month and day, so the array is read as d[2] year,
                // d[1] Calendar's zero-based month and d[0] day; clearing milliseconds removes
                // those left over from getInstance.
                Calendar c = Calendar.getInstance();
                int[] d = note.getDueDate();
                c.set(Calendar.DST_OFFSET, 0);
                c.set(d[2], d[1], d[0], 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                CharSequence dow = DateFormat.format("EEE", c);
                holder.remind2Label2.setText(dow.toString());
                holder.remind2Label2.setTextColor(dateColor);
            } else {
                holder.remind2Label.setVisibility(View.GONE);
            }
        }

        // The category color strip is set on every bind, whether or not the note has a due date.
        holder.color.setBackgroundColor(note.getCategory().getColor());

        return view;
    }
}
