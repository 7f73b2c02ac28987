/*
 * Binds one note to the views of a home list row. initialize runs once per inflated row. It looks
 * up the child views, wires the mark and expand buttons to a shared click listener, saves the
 * theme's default text color and measures the expand button. populate then runs each time the row
 * shows a note. It reads font size, theme and day-of-week settings from the default shared
 * preferences on every call. Since a row can be reused for another note, populate sets both
 * branches of most view states, such as strike-through, visibility and click listeners, instead of
 * only turning them on.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.Calendar;

public class HomeViewItemHolder {

    private TextView label;
    private TextView label2;
    private TextView remindLabel1;
    private TextView remindLabel2;
    private TextView remindLabel3;
    private TextView remindLabel4;
    private TextView remind2Label1;
    private TextView remind2Label2;
    private ImageButton mark;
    private ImageButton expand;
    private TextView categoryLabel;
    private View indentView;
    private View colorView;
    private View remindLabel;
    private View remind2Label;
    /**
     * Text color for notes that are neither marked nor urgent, taken from the theme's
     * editTextColor, or the label's inflated color if the theme has none.
     */
    private int originalColor;
    private ImageView dragHandle;
    /**
     * Natural width in pixels of the expand button; populate adds it to the indent of rows without
     * children so their text lines up with rows that show the button.
     */
    private int indentWidth = 0;

    /**
     * Density-independent units, converted to pixels in populate; at density 2.0 this gives 20 px.
     */
    private static final int DEFAULT_PADDING = 10;


    /**
     * Must run before populate, since every view field populate touches is assigned here; the
     * indent view's listener is instead set per note in populate.
     */
    public void initialize(View v, View.OnClickListener listener, Context context) {

        mark = v.findViewById(R.id.home_list_item_marked);
        mark.setOnClickListener(listener);

        expand = v.findViewById(R.id.home_list_item_expand);
        expand.setOnClickListener(listener);

        label = v.findViewById(R.id.home_list_item_text);
        label2 = v.findViewById(R.id.home_list_item_text2);

        remindLabel = v.findViewById(R.id.home_list_item_remind_text);
        remindLabel1 = v.findViewById(R.id.home_list_item_remind_text1);
        remindLabel2 = v.findViewById(R.id.home_list_item_remind_text2);
        remindLabel3 = v.findViewById(R.id.home_list_item_remind_text3);
        remindLabel4 = v.findViewById(R.id.home_list_item_remind_text4);

        remind2Label = v.findViewById(R.id.home_list_item_remind2_text);
        remind2Label1 = v.findViewById(R.id.home_list_item_remind2_text1);
        remind2Label2 = v.findViewById(R.id.home_list_item_remind2_text2);

        categoryLabel = v.findViewById(R.id.home_list_item_category_text);

        indentView = v.findViewById(R.id.home_list_item_indent);

        colorView = v.findViewById(R.id.home_list_item_color);

        dragHandle = v.findViewById(R.id.id_list_item_drag);

        originalColor = label.getCurrentTextColor();
        TypedArray ta = context.getTheme().obtainStyledAttributes(
            new int[]{ android.R.attr.editTextColor });
        try {
            // getColor returns the fallback passed in when the attribute is undefined, so
            // originalColor keeps the label's own color in that case.
            originalColor = ta.getColor(0, originalColor);
        } finally {
            // Recycling in finally releases the TypedArray even if reading the color throws.
            ta.recycle();
        }

        // A zero measure spec is UNSPECIFIED, so the button reports its natural size before any
        // layout pass has run.
        expand.measure(0, 0);

        indentWidth = expand.getMeasuredWidth();
    }


    /**
     * pos is stored as a view tag so the shared listener can find the note; showMoreLabel replaces
     * the child count prefix with multilineNotesCnt; isList enables child counts, nested
     * indentation and the expand button.
     */
    public void populate(Note note, Context context, int pos, boolean showMoreLabel, int multilineNotesCnt,
                         boolean showDragHandle, boolean isList, boolean showCategory, boolean countNestedSubtasks, boolean adjustLeftIndentWidth, View.OnClickListener listener)
    {
        boolean urgent = (note.getUrgent());
        boolean marked = (note.getMarked());

        Resources res = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Any stored value other than "1" selects the larger set; single-argument setTextSize
        // takes scaled pixels.
        if (prefs.getString("prefs_list_font_size", "1").equals("1")) {
            label.setTextSize(16);
            label2.setTextSize(14);
            remindLabel1.setTextSize(14);
            remindLabel2.setTextSize(12);
            remindLabel3.setTextSize(12);
            remindLabel4.setTextSize(12);
            remind2Label1.setTextSize(12);
            remind2Label2.setTextSize(12);
            categoryLabel.setTextSize(12);
        } else {
            label.setTextSize(18);
            label2.setTextSize(15);
            remindLabel1.setTextSize(15);
            remindLabel2.setTextSize(13);
            remindLabel3.setTextSize(13);
            remindLabel4.setTextSize(13);
            remind2Label1.setTextSize(13);
            remind2Label2.setTextSize(13);
            categoryLabel.setTextSize(13);
        }

        int color;
        // Theme "1" and every other value choose between paired colors and icons throughout this
        // method.
        String theme = prefs.getString("prefs_list_theme", "1");
        // Marked takes priority over urgent, so a finished urgent note is drawn gray.
        if (marked) {
            if (theme.equals("1"))
                color = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
            else
                color = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);

        } else {
            if (urgent)
                color = ResourcesCompat.getColor(res, R.color.urgent, null);
            else
                color = originalColor;
        }

        label.setTextColor(color);
        label2.setTextColor(color);

        boolean hasChildren = false;
        // Fetched even outside list mode because indentation and expand-button visibility below
        // also depend on it.
        int childrenCount = note.getChildrenCount(countNestedSubtasks);
        if (isList) {
            // Show the child count only for collapsed notes that have children
            if (childrenCount > 0 && !note.getExpanded())
                hasChildren = true;
        }

        String title;
        String title2 = note.getNotesSingleLine();
        // With multilineNotesCnt 3 the title reads "(+3 <more string>) Title"; otherwise a
        // collapsed list note with 2 children reads "(+2) Title", and an expanded one shows just
        // the title.
        if (showMoreLabel) {
            // Prefix the title with the 'more' count
            title = "(+" + String.valueOf(multilineNotesCnt) + " " + context.getString(R.string.more) + ") " + note.getTitleMultiLine();
        } else {
            // Show full title and number of child notes, if applicable
            title = (hasChildren ? ("(+" + String.valueOf(childrenCount) + ") ") : "")
                + note.getTitleMultiLine();
        }
        label.setText(title);

        // Notes
        label2.setText(title2);

        if (marked) {
            label.setPaintFlags(label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            label2.setPaintFlags(label2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // XOR is applied only after checking the bit is set, so it clears rather than toggles;
            // without the check a reused unmarked row would gain strike-through.
            int flags = label.getPaintFlags();
            if ((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0)
                label.setPaintFlags(flags ^ Paint.STRIKE_THRU_TEXT_FLAG);
            flags = label2.getPaintFlags();
            if ((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0)
                label2.setPaintFlags(flags ^ Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // An empty notes string hides the second line so the row does not keep blank space.
        if (title2.length() == 0) {
            label2.setVisibility(View.GONE);
        } else {
            label2.setVisibility(View.VISIBLE);
        }

        // The category colors are the reverse of the marked colors, using the dark gray under
        // theme "1".
        if (showCategory) {
            if (theme.equals("1"))
                color = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
            else
                color = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
            categoryLabel.setTextColor(color);
            categoryLabel.setText(note.getCategory().getTitle());
            categoryLabel.setVisibility(View.VISIBLE);
        } else {
            categoryLabel.setVisibility(View.GONE);
        }

        // Without a due date both reminder rows are hidden and none of their labels are updated.
        if (note.getDueDateOrig() == null) {
            remindLabel.setVisibility(View.GONE);
            remind2Label.setVisibility(View.GONE);
        } else {
            boolean showDaysOfWeek = prefs.getBoolean("prefs_chk_show_days", false);
            remindLabel.setVisibility(View.VISIBLE);
            // A symbol prefix appears only for notes that repeat.
            remindLabel1.setText((note.getRepeatType() == Note.RepeatType.DONT_REPEAT) ? "" : "\uD83D\uDD01 ");
            // Single-element arrays act as out-parameters: getReminderTypeCustom fills
            // remindTypeCodeOverride[0] and getDateString fills days[0], read below for color and
            // the day text.
            int[] days = new int[1];
            int[] remindTypeCodeOverride = new int[1];
            Note.ReminderTypeCustom reminderTypeCustom = note.getReminderTypeCustom(remindTypeCodeOverride);
            remindLabel2.setText(DateTimeUtility.getDateString(context, prefs, note.getDueDate(), days,
                showDaysOfWeek));

            if (marked) {
                if (theme.equals("1")) {
                    color = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
                }
                else {
                    color = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
                }
            }
            else {
                // A positive day count is treated as overdue; marked notes skip this and stay
                // gray.
                if (days[0] > 0) {
                    // Overdue
                    color = ResourcesCompat.getColor(res, R.color.overdue, null);
                }
                else if (theme.equals("1")) {
                    color = ResourcesCompat.getColor(res, R.color.colorAccent, null);
                }
                else {
                    color = ResourcesCompat.getColor(res, R.color.colorAccentLight, null);
                }
            }
            // The same color is reused for the day-of-week row, so both rows match.
            remindLabel2.setTextColor(color);

            // The alarm symbol needs both a set time and an active reminder.
            remindLabel3.setText((note.isDueTimeSet() && note.getReminderType() != Note.ReminderType.DONT_REMIND) ? " \u23F0" : "");   // Clock Alarm symbol
            // With a reminder this shows the offset text followed by the time, without one ", "
            // followed by the time, and without a due time it is empty.
            remindLabel4.setText(note.isDueTimeSet() ?
                ((note.getReminderType() != Note.ReminderType.DONT_REMIND) ?
                    DateTimeUtility.getReminderOffsetString(note.getReminderType(), reminderTypeCustom, remindTypeCodeOverride[0]) : ", ") + DateTimeUtility.getTimeString(prefs, note.getDueTime()) : "");
            if (note.isDueTimeSet()) {
                Calendar cal = Calendar.getInstance();      // now
                int timeColor;
                if (marked) {
                    if (theme.equals("1")) {
                        timeColor = ResourcesCompat.getColor(res, R.color.text_light_gray, null);
                    }
                    else {
                        timeColor = ResourcesCompat.getColor(res, R.color.text_dark_gray, null);
                    }
                }
                else if (note.getDueTime().before(cal)) {
                    // Overdue
                    timeColor = ResourcesCompat.getColor(res, R.color.overdue, null);
                }
                else if (theme.equals("1")) {
                    timeColor = ResourcesCompat.getColor(res, R.color.colorAccent, null);
                }
                else {
                    timeColor = ResourcesCompat.getColor(res, R.color.colorAccentLight, null);
                }
                remindLabel4.setTextColor(timeColor);
            }
            if (showDaysOfWeek) {
                remind2Label.setVisibility(View.VISIBLE);
                // The day text is built from the same days[0] count that chose the overdue color.
                remind2Label1.setText(DateTimeUtility.getDaysString(context, days[0]));
                remind2Label1.setTextColor(color);

                Calendar cal = Calendar.getInstance();
                // The due date array is read as day, month, year and passed straight to
                // Calendar.set, so its month is taken as Calendar's zero-based month.
                int[] date = note.getDueDate();
                cal.set(Calendar.DST_OFFSET, 0);
                cal.set(date[2], date[1], date[0], 0, 0, 0);
                // The calendar is set to midnight of the due date; "EEE" formats it as the
                // abbreviated weekday name.
                cal.set(Calendar.MILLISECOND, 0);
                remind2Label2.setText(DateFormat.format("EEE", cal).toString());
                remind2Label2.setTextColor(color);
            } else {
                remind2Label.setVisibility(View.GONE);
            }
        }

        if (showDragHandle) {
            dragHandle.setVisibility(View.VISIBLE);
        } else {
            dragHandle.setVisibility(View.GONE);
        }

        // The shared listener reads this tag to find which row's checkbox was tapped.
        mark.setTag(R.id.id_tag_position, pos);
        if (theme.equals("1"))
            mark.setImageResource(marked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox);
        else
            mark.setImageResource(marked ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark);

        colorView.setBackgroundColor(note.getCategory().getColor());

        // With density 2.0 and note padding 15, nextPadding starts at 30 px; without
        // adjustLeftIndentWidth it becomes 30 + 20 = 50, and with it a childless note gets 30 +
        // indentWidth.
        float scale = context.getResources().getDisplayMetrics().density;
        int padding = (int)(DEFAULT_PADDING * scale);
        if (isList) {
            int nextPadding = (int)(scale * note.getPadding());
            if (adjustLeftIndentWidth) {
                if (childrenCount == 0) {
                    // Make sure line up is correct while cycling through expanded/collapsed
                    // tasks without children.  Mimic left indentation of expand/collapse
                    // button.
                    nextPadding += indentWidth;
                    padding = indentWidth;
                }
            } else {
                nextPadding += padding;
            }
            indentView.setLayoutParams(new LinearLayout.LayoutParams(nextPadding, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        else {
            indentView.setLayoutParams(new LinearLayout.LayoutParams(padding, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Clearing the indent view's listener matters because a reused row may still hold one from
        // a nested note with children.
        if (!isList || childrenCount == 0) {
            expand.setVisibility(View.GONE);
            indentView.setOnClickListener(null);
            indentView.setClickable(false);
        } else {
            expand.setVisibility(View.VISIBLE);
            expand.setTag(R.id.id_tag_position, pos);
            if (theme.equals("1"))
                expand.setImageResource(note.getExpanded() ? R.mipmap.collapse : R.mipmap.expand);
            else
                expand.setImageResource(note.getExpanded() ? R.mipmap.collapse_dark : R.mipmap.expand_dark);

            // Nested notes with children also pass their indent area to the listener, tagged with
            // the same position as the expand button.
            if (note.getPadding() > 0) {
                indentView.setTag(R.id.id_tag_position, pos);
                indentView.setOnClickListener(listener);
            } else {
                indentView.setOnClickListener(null);
                indentView.setClickable(false);
            }
        }
    }
}
