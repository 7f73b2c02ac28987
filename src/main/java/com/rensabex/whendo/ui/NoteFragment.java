/*
 * Edits one note from a category held by the shared DataProvider, with title and notes text boxes,
 * marked and urgent buttons, and a reminder summary button that opens an inline reminder editor.
 * The category index and position come in as fragment arguments. Each action looks the note up
 * again through mDataProvider, writes changes back through it, and reports to the host activity
 * through OnNoteResultListener. In batch mode the title box becomes a multi-line list, and each
 * non-empty line is saved as its own note that copies the edited note's urgent, reminder and
 * marked state. Leaving through onOk, onMove, onDelete, onCancel or onNoteViewScrolledAway saves,
 * moves or removes the note, and most of these paths remove a note whose boxes were left empty.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Category;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements View.OnClickListener itself so the marked, urgent and reminder buttons share one
 * onClick switch on the view id.
 */
public class NoteFragment extends Fragment implements View.OnClickListener {
    // arguments
    private static final String ARG_SECTION_NUMBER = "SecNo";
    /**
     * Argument and saved-state key for the category index; ARG_SECTION_NUMBER carries the note's
     * position within that category.
     */
    private static final String NOTE_CAT_EXTRA = "Category";

    // persist data
    private static final String NOTE_TEXT_TITLE = "NText";
    /**
     * Saved-state keys for the unsaved texts, the orientation at save time and the batch flag;
     * onViewStateRestored reads the texts back only after a rotation.
     */
    private static final String NOTE_TEXT_NOTES = "NText2";
    private static final String ORIENTATION = "Orient";
    private static final String BATCH_MODE = "Batch";

    private DataProvider mDataProvider;
    private EditText mNoteViewTitle = null;
    private EditText mNoteViewNotes = null;
    private View mNoteViewDivider = null;
    private ScrollView mNoteViewScroll = null;
    private ImageButton mMarked = null;
    private ImageButton mUrgent = null;
    private View mReminder = null;
    /**
     * Position and category of the edited note; both stay -1 when there is no arguments bundle,
     * which makes onViewStateRestored skip its note lookup.
     */
    private int mPosition = -1;
    private int mCategoryIndex = -1;
    /**
     * Configuration orientation captured in onCreateView and saved, so a restore can tell a
     * rotation apart from other recreations.
     */
    private int mOrientation = 0;
    /**
     * Container whose child 0, when present, is the reminder editor view taken from a
     * ReminderDialog; that child's visibility tells whether the editor is open.
     */
    private FrameLayout mReminderDialog = null;
    private View mReminderDialogDivider = null;
    /**
     * True when the prefs_list_theme preference is "1"; selects the light layout and the light
     * icon and color variants.
     */
    private boolean mLightTheme;
    /**
     * When true the title box holds one note per line, and the notes box and divider are hidden.
     */
    private boolean mBatchMode = false;

    // callbacks
    public interface OnNoteResultListener {
        void onItemMarked();

        void onItemScrolled(Note parent);

        void onFinish();

        /**
         * Receives the offset of the newly inserted blank note from the edited position, or 0 when
         * nothing was saved.
         */
        void onSaveAndNew(int positionChange);

        /**
         * Receives the count of non-empty title lines while batch mode is on, or -1 when batch
         * mode is off or reset.
         */
        void onBatchModeChanged(int linesCount);
    }

    /**
     * Host activity, set in onAttach; every result callback goes to it.
     */
    private OnNoteResultListener mCallback;

    /**
     * Stores the category index and note position as arguments so they survive recreation of the
     * fragment.
     */
    public static NoteFragment newInstance(int catIndex, int position) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, position);
        args.putInt(NOTE_CAT_EXTRA, catIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can choose between the new-note and the
        // existing-note menu.
        setHasOptionsMenu(true);

        mDataProvider = DataProvider.getInstance();

        // Missing keys default to 0; without any bundle both indexes stay -1.
        Bundle data = getArguments();
        if (data != null) {
            mPosition = data.getInt(ARG_SECTION_NUMBER, 0);
            mCategoryIndex = data.getInt(NOTE_CAT_EXTRA, 0);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Activity should implement OnNoteResultListener

        FragmentActivity activity = getActivity();
        // Rejects a host that cannot receive results, so later mCallback calls need no type
        // checks.
        if (!(activity instanceof OnNoteResultListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNoteResultListener");
        }

        mCallback = (OnNoteResultListener) activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // whether we are in portrait or landscape orientation
        mOrientation = getResources().getConfiguration().orientation;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both preferences treat "1" as the default: light theme and smaller text sizes.
        mLightTheme = (pref.getString("prefs_list_theme", "1").equals("1"));
        String fontPref = pref.getString("prefs_list_font_size", "1");
        View rootView = inflater.inflate(mLightTheme ? R.layout.fragment_note : R.layout.fragment_note_dark, container, false);

        // Fills the boxes from the stored note; onViewStateRestored may later replace them with
        // extra or saved text.
        Category category = mDataProvider.getCategory(mCategoryIndex);
        Note parentNote = category.getNote(mPosition);

        mNoteViewTitle = (EditText) rootView.findViewById(R.id.noteTextTitle);
        mNoteViewTitle.setText(parentNote.getTitleMultiLine());

        mNoteViewNotes = (EditText) rootView.findViewById(R.id.noteTextNotes);
        mNoteViewNotes.setText(parentNote.getNotesMultiLine());

        // Font preference "1" gives 16 and 15 for title and notes, and any other value gives 18
        // and 17.
        if (fontPref.equals("1")) {
            mNoteViewTitle.setTextSize(16);
            mNoteViewNotes.setTextSize(15);
        } else {
            mNoteViewTitle.setTextSize(18);
            mNoteViewNotes.setTextSize(17);
        }

        // track number of lines in title
        mNoteViewTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recounts lines only in batch mode, and only for an edit that can change the
                // non-empty line count. That means a deletion (count < before), an insert of two
                // or more characters such as a paste (count > before + 1), or a single character
                // typed at the very start, typed as a newline, or typed right after a newline. The
                // start == 0 test also keeps s.charAt(start - 1) from reading index -1. Typing a
                // letter in the middle of a line skips the recount.
                if (mBatchMode) {
                    // batch mode
                    // check if text was removed, several chars were added, or one char was added at a line start
                    if (count < before || count > before + 1 ||
                            ((count) == 1 && (start == 0 || s.charAt(start) == '\n' || s.charAt(start-1) == '\n'))) {
                        // line count may have changed
                        mCallback.onBatchModeChanged(getLinesCount(s.toString()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // batch mode done above
            }
        });

        mNoteViewDivider = rootView.findViewById(R.id.noteTextDivider);

        mNoteViewScroll = (ScrollView) rootView.findViewById(R.id.noteScroll);

        // dummy view below the notes text box - focus the active text box on click
        View dummyView = rootView.findViewById(R.id.noteTextNotesDummy);
        // A tap on the area below the boxes puts the cursor at the end of the visible box, focuses
        // it and asks for the soft keyboard. That box is notes normally, and title in batch mode
        // because notes is hidden then.
        dummyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBatchMode) {
                    mNoteViewNotes.setSelection(mNoteViewNotes.getText().length()); // keep cursor at end
                    mNoteViewNotes.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mNoteViewNotes, 0);
                } else {
                    mNoteViewTitle.setSelection(mNoteViewTitle.getText().length()); // keep cursor at end
                    mNoteViewTitle.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mNoteViewTitle, 0);
                }
            }
        });

        // All three buttons go to this fragment's onClick.
        mMarked = (ImageButton)rootView.findViewById(R.id.note_item_marked);
        mUrgent = (ImageButton)rootView.findViewById(R.id.note_item_urgent);
        mReminder = (View)rootView.findViewById(R.id.note_item_reminder);
        mMarked.setOnClickListener(this);
        mUrgent.setOnClickListener(this);
        mReminder.setOnClickListener(this);
        // Container and divider for the inline reminder editor; populateReminderDialog fills the
        // container on first open.
        mReminderDialog = rootView.findViewById(R.id.due_date_reminder_container);
        mReminderDialogDivider = rootView.findViewById(R.id.due_date_divider);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // onViewStateRestored compares this orientation with the current one to detect a rotation,
        // and uses the indexes to confirm the bundle belongs to the same note.
        outState.putInt(ORIENTATION, mOrientation);    // save orientation mode
        outState.putInt(ARG_SECTION_NUMBER, mPosition);
        outState.putInt(NOTE_CAT_EXTRA, mCategoryIndex);
        outState.putBoolean(BATCH_MODE, mBatchMode);

        // save the texts
        if (mNoteViewTitle != null) {
            // The null checks cover a save made while the view fields are still null.
            outState.putString(NOTE_TEXT_TITLE, mNoteViewTitle.getText().toString());
        }
        if (mNoteViewNotes != null) {
            outState.putString(NOTE_TEXT_NOTES, mNoteViewNotes.getText().toString());
        }
    }

    /**
     * Builds a ReminderDialog for the note with getReminderChangeListener as its callback, then
     * moves the first child of its main view into mReminderDialog so the editor shows inline. The
     * child is detached from its old parent first, because Android refuses to add a view that
     * already has a parent. Does nothing when the layout has no reminder container.
     */
    private void populateReminderDialog(Note parentNote) {
        if (mReminderDialog != null) {
            mReminderDialogDivider.setVisibility(View.VISIBLE);
            ReminderDialog r = new ReminderDialog(getActivity(), parentNote, null, getReminderChangeListener());
            ViewGroup viewGroup = (ViewGroup) r.getMainView();
            View currentView = viewGroup.getChildAt(0);
            viewGroup.removeViewAt(0);

            mReminderDialog.addView(currentView);
        }
    }

    // called after onCreateView()
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Starts from the stored note text; when both stored title and notes are empty, the note
        // counts as new and its extra title and notes are used instead. After a rotation with
        // matching indexes, the unsaved texts come back from the bundle and batch mode is
        // re-applied for a new item. A focus and keyboard request follows when the resulting title
        // is empty, and the boxes are written last.
        super.onViewStateRestored(savedInstanceState);

        // used on rotation and when process is killed

        String extraTitle = "";
        String extraNote = "";
        boolean newItem = false;

        if (mCategoryIndex > -1 && mPosition > -1) {
            Note note = mDataProvider.getCategory(mCategoryIndex).getNote(mPosition);
            setCheckButtons(note);
            setReminderButton(note);

            extraTitle = note.getTitleMultiLine();
            extraNote = note.getNotesMultiLine();

            if (extraTitle.length() == 0 && extraNote.length() == 0) {
                newItem = true;
                extraTitle = note.getExtraTitle();
                extraNote = note.getExtraNotes();
            }
        }

        if (savedInstanceState != null) {
            int oldOrientation = savedInstanceState.getInt(ORIENTATION, 0);
            // Only an orientation change restores unsaved text; any other recreation keeps the
            // stored or extra text chosen above.
            if (oldOrientation != getResources().getConfiguration().orientation) {
                // rotation change

                int catIndex = savedInstanceState.getInt(NOTE_CAT_EXTRA, 0);
                int position =  savedInstanceState.getInt(ARG_SECTION_NUMBER, 0);

                // check validity
                if (mCategoryIndex == catIndex && mPosition == position) {
                    // batch mode changed?
                    boolean batchMode = savedInstanceState.getBoolean(BATCH_MODE, false);
                    // A fresh instance starts with mBatchMode false, so a saved true turns batch
                    // mode back on here; toggleBatchMode hides the notes box and returns the line
                    // count reported to the host.
                    if (batchMode != mBatchMode && newItem) {
                        int lineCount = toggleBatchMode();   // update button state
                        mCallback.onBatchModeChanged(lineCount);
                    }

                    // Falls back to the text chosen above when a key is missing.
                    extraTitle = savedInstanceState.getString(NOTE_TEXT_TITLE, extraTitle);
                    extraNote = savedInstanceState.getString(NOTE_TEXT_NOTES, extraNote);
                }
            }
        }

        // show keyboard
        if (extraTitle.length() == 0) {
            // The keyboard request is made only if requestFocus succeeded, and it is posted 100 ms
            // later rather than made at once.
            if (mNoteViewTitle.requestFocus()) {
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mNoteViewTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(mNoteViewTitle, 0);
                    }
                }, 100);
            }
        }

        // Written after any batch toggle, so in batch mode the title listener can report the line
        // count of the restored text.
        mNoteViewTitle.setText(extraTitle);
        mNoteViewNotes.setText(extraNote);
    }

    /**
     * Fills the reminder summary button. With a due date it shows the date, then an alarm mark,
     * the reminder offset and the time when a time is set, then a repeat mark and the formatted
     * repeat rule. Without a due date it shows the placeholder labels in gray.
     */
    private void setReminderButton(Note parentNote) {
        Context c = mReminder.getContext();
        Resources r = c.getResources();

        TextView txtMonth, txtYear, txtTime, txtRepeatType, txtRepeatInterval;
        // Null means no due date; addBatchNotes reads the array as day at index 0, month at 1 and
        // year at 2.
        int month[] = parentNote.getDueDate();

        if (month != null) {
            int color, dueDays[] = new int[1];
            txtMonth = (TextView)mReminder.findViewById(R.id.note_item_reminder_date1);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);

            // These one-element arrays and the list below are out-parameters that the Note getters
            // fill next to their return values.
            int intervals[] = new int[1];
            Note.ReminderTypeCustom customType = parentNote.getReminderTypeCustom(intervals);

            txtMonth.setText(DateTimeUtility.getDateString(c, pref, month, dueDays, false));
            // getDateString reports the day count through dueDays; a positive value switches the
            // date to the overdue color.
            if (dueDays[0] > 0) {
                color = ResourcesCompat.getColor(r, R.color.overdue, null);
            } else {
                if (mLightTheme) {
                    color = ResourcesCompat.getColor(r, R.color.colorAccent, null);
                } else {
                    color = ResourcesCompat.getColor(r, R.color.colorAccentLight, null);
                }
            }
            txtMonth.setTextColor(color);

            txtYear = (TextView)mReminder.findViewById(R.id.note_item_reminder_date2);
            // The alarm mark appears only when a time is set and the reminder type is not
            // DONT_REMIND.
            txtYear.setText(parentNote.isDueTimeSet() && parentNote.getReminderType() != Note.ReminderType.DONT_REMIND ?
                    " ⏰" : "");

            txtTime = (TextView)mReminder.findViewById(R.id.note_item_reminder_date3);
            // With a time set, the text is the reminder offset (or ", " when not reminding)
            // followed by the formatted time, so DONT_REMIND gives ", " plus the time string.
            // Without a time the text is empty.
            txtTime.setText(parentNote.isDueTimeSet() ?
                    (parentNote.getReminderType() != Note.ReminderType.DONT_REMIND ?
                            DateTimeUtility.getReminderOffsetString(parentNote.getReminderType(), customType, intervals[0]) : ", ") +
                            DateTimeUtility.getTimeString(pref, parentNote.getDueTime()) : "");

            if (parentNote.isDueTimeSet()) {
                // set text color for time too
                int timeColor;
                Calendar now = Calendar.getInstance();

                // The time turns to the overdue color once the due time is before now, separately
                // from the date's color.
                if (parentNote.getDueTime().before(now)) timeColor = ResourcesCompat.getColor(r, R.color.overdue, null);
                else {
                    if (mLightTheme) {
                        timeColor = ResourcesCompat.getColor(r, R.color.colorAccent, null);
                    } else {
                        timeColor = ResourcesCompat.getColor(r, R.color.colorAccentLight, null);
                    }
                }
                txtTime.setTextColor(timeColor);
            }

            // type
            txtRepeatType = (TextView)mReminder.findViewById(R.id.note_item_reminder_alert1);
            txtRepeatType.setText(parentNote.getRepeatType() != Note.RepeatType.DONT_REPEAT ? "\uD83D\uDD01" : "");

            Note.RepeatType repeatType = parentNote.getRepeatType();
            ArrayList<Object> weekdaysArray = new ArrayList<>();

            Note.RepeatTypeCustom customRepeatType = parentNote.getRepeatTypeCustom(weekdaysArray);
            boolean isCustomLastDay = false;
            int lastDay = 0;

            // Day-of-week monthly repeats (plain, or custom monthly type 1) set the last-day flag
            // only when getIsLastWeek is true. Date-based monthly repeats (plain, or custom
            // monthly type 2) always set it and pass the due day as lastDay. Both values go to
            // formatRepeatType.
            if ((repeatType == Note.RepeatType.MONTHLY_DAYOFWEEK ||
                    (customRepeatType == Note.RepeatTypeCustom.CUSTOM_MONTHLY && parentNote.getCustomRepeatMonthlyType() == 1))
                    && parentNote.getIsLastWeek()) {
                isCustomLastDay = true;
            } else if (repeatType == Note.RepeatType.MONTHLY_DATE || (customRepeatType == Note.RepeatTypeCustom.CUSTOM_MONTHLY &&
                    parentNote.getCustomRepeatMonthlyType() == 2)) {
                isCustomLastDay = true;
                lastDay = parentNote.getDueDateDay();
            }

            // repeat interval
            txtRepeatInterval = (TextView)mReminder.findViewById(R.id.note_item_reminder_alert2);
            txtRepeatInterval.setText(DateTimeUtility.formatRepeatType(repeatType, customRepeatType, weekdaysArray,
                    c, month, true, isCustomLastDay, lastDay));
            // The repeat text reuses the date's color, so it turns overdue together with the date.
            txtRepeatInterval.setTextColor(color);

        } else {
            // empty
            txtMonth = (TextView)mReminder.findViewById(R.id.note_item_reminder_date1);
            // The same views are reused, so every label and color set in the due-date branch is
            // overwritten here.
            txtMonth.setText(c.getString(R.string.duedate_reminder));
            if (mLightTheme) {
                txtMonth.setTextColor(ResourcesCompat.getColor(r, R.color.text_dark_gray, null));
            } else {
                txtMonth.setTextColor(ResourcesCompat.getColor(r, R.color.text_lighter_gray, null));
            }

            txtYear = (TextView)mReminder.findViewById(R.id.note_item_reminder_date2);
            txtYear.setText("");

            txtTime = (TextView)mReminder.findViewById(R.id.note_item_reminder_date3);
            txtTime.setText("");

            txtRepeatType = (TextView)mReminder.findViewById(R.id.note_item_reminder_alert1);
            txtRepeatType.setText("");

            // repeat
            txtRepeatInterval = (TextView)mReminder.findViewById(R.id.note_item_reminder_alert2);
            txtRepeatInterval.setText(c.getString(R.string.repeat));
            if (mLightTheme) {
                txtRepeatInterval.setTextColor(ResourcesCompat.getColor(r, R.color.text_dark_gray, null));
            } else {
                txtRepeatInterval.setTextColor(ResourcesCompat.getColor(r, R.color.text_lighter_gray, null));
            }
        }
    }

    /**
     * Sets the checkbox and urgent icons from the note's flags and the theme; in the light theme a
     * marked note shows the disabled urgent variants.
     */
    private void setCheckButtons(Note parentNote) {
        boolean marked = parentNote.getMarked();
        boolean urgent = parentNote.getUrgent();

        if (mLightTheme) {
            mMarked.setImageResource(marked ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox);
            mUrgent.setImageResource(marked ? (urgent ? R.mipmap.ic_urgent_checked_disabled : R.mipmap.ic_urgent_disabled) :
                    (urgent ? R.mipmap.ic_urgent_checked : R.mipmap.ic_urgent));
        } else {
            mMarked.setImageResource(marked ? R.mipmap.ic_checkbox_checked_dark : R.mipmap.ic_checkbox_dark);
            mUrgent.setImageResource(marked ? (urgent ? R.mipmap.ic_urgent_checked_disabled_dark : R.mipmap.ic_urgent) :
                    (urgent ? R.mipmap.ic_urgent_checked : R.mipmap.ic_urgent_disabled));
        }
    }

    /**
     * Refreshes the buttons from the note being edited; a null argument always refreshes,
     * otherwise only the same Note object as the edited one does.
     */
    public void setButtons(Note parentNote) {
        // update buttons
        Category category = mDataProvider.getCategory(mCategoryIndex);
        Note note = category.getNote(mPosition);

        if (parentNote == null || parentNote == note) {
            setCheckButtons(note);
            setReminderButton(note);
        }
    }

    /**
     * Returns the number of non-empty title lines when batch mode turns on, or -1 when it turns
     * off, matching the onBatchModeChanged convention.
     */
    public int toggleBatchMode() {
        // toggle batch mode
        mBatchMode = !mBatchMode;

        if (mBatchMode) {
            mNoteViewNotes.setVisibility(View.GONE);
            mNoteViewDivider.setVisibility(View.GONE);
            mNoteViewTitle.setHint(R.string.batch_hint);
            String text = mNoteViewTitle.getText().toString();
            return getLinesCount(text);
        } else {
            mNoteViewNotes.setVisibility(View.VISIBLE);
            mNoteViewDivider.setVisibility(View.VISIBLE);
            mNoteViewTitle.setHint(R.string.title);
            return -1;
        }
    }

    /**
     * Counts non-empty lines split on '\n'. split drops trailing empty strings and the loop skips
     * inner blank ones, so "a\n\nb\n" gives 2 and "" gives 0; a text of only newlines splits into
     * an empty array.
     */
    public int getLinesCount(String textNotes) {
        if (textNotes.isEmpty()) return 0;

        String lines[] = textNotes.split("\n");
        int count = 0;

        if (lines.length != 0) {
            for (String l : lines) {
                if (!l.isEmpty()) ++count;
            }
        }
        return count;
    }

    /**
     * Splits the same way as getLinesCount but returns the non-empty lines in text order; each
     * becomes one note.
     */
    private List<String> getBatchNotes(String textNotes) {
        List<String> batchNotes = new ArrayList<>();
        if (!textNotes.isEmpty()) {
            String[] lines = textNotes.split("\n");

            if (lines.length != 0) {
                for (String l : lines) {
                    if (!l.isEmpty()) batchNotes.add(l);
                }
            }
        }
        return batchNotes;
    }

    public boolean isBatchMode() {
        return mBatchMode;
    }

    /**
     * Called when the editor is left by scrolling. With prefs_list_scroll_view "1" the edits are
     * kept: empty boxes remove the note, batch text becomes several notes, and other text updates
     * the note. With any other value the edits are dropped: a new note is removed, and an existing
     * one gets its stored text back in the boxes. Returns true when removeNote reports a removal
     * or batch notes reach past the edited position; positionChange[0] is written only in the
     * batch path.
     */
    public boolean onNoteViewScrolledAway(int[] positionChange) {
        // keep currently edited value
        closeKeyBoard();

        // newItem is decided from the stored note before anything is saved, so it tells whether
        // the note had content before this edit.
        Category category = mDataProvider.getCategory(mCategoryIndex);
        Note note = category.getNote(mPosition);
        String title = note.getTitleMultiLine();
        String notes = note.getNotesMultiLine();

        // was a new item added or updated
        // and return if parent scrolled away
        boolean newItem = (title.length() == 0 && notes.length() == 0);
        boolean scrolledAway = false;

        String scroll_pref = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("prefs_list_scroll_view", "1");
        if (scroll_pref.equals("1")) {
            // remove if empty
            if (mNoteViewTitle.getText().length() == 0 && mNoteViewNotes.getText().length() == 0) {
                scrolledAway = mDataProvider.removeNote(mCategoryIndex, mPosition);
            } else {
                if (mBatchMode) {
                    // batch mode
                    List<String> batchNotes = getBatchNotes(mNoteViewTitle.getText().toString());

                    if (batchNotes.size() == 0) {
                        scrolledAway = mDataProvider.removeNote(mCategoryIndex, mPosition);
                    } else {
                        int newItemPosition = addBatchNotes(batchNotes);
                        // This is the distance from the edited note to the last batch note. For
                        // example, editing position 3 with three lines, a return of 5 gives
                        // positionChange[0] = 2 and scrolledAway true. A single line returns 3,
                        // giving 0 and false.
                        int finalPosition = newItemPosition - mPosition;
                        positionChange[0] = finalPosition;
                        scrolledAway = (finalPosition > 0);

                        // If the note did not move away, an unmarked note at a position above 0 is
                        // reported to the host with its parent.
                        if (!scrolledAway && mPosition > 0 && !note.getMarked()) {
                            mCallback.onItemScrolled(note.getParent());
                        }
                    }
                } else {
                    // update
                    mDataProvider.setNote(mCategoryIndex, mPosition, mNoteViewTitle.getText().toString(),
                            mNoteViewNotes.getText().toString(), newItem && mPosition > 0);

                    // UI update
                    if (newItem && mPosition > 0) {
                        // new item added
                        if (!note.getMarked()) {
                            mCallback.onItemScrolled(note.getParent());
                        }
                    }
                }
            }
        } else {
            // other preference values
            if (newItem) {
                scrolledAway = mDataProvider.removeNote(mCategoryIndex, mPosition);
            } else {
                // update UI (required!)
                mNoteViewTitle.setText(title);
                // Nothing is written to the data provider in this branch, so the boxes go back to
                // the stored text and the unsaved edits are discarded.
                mNoteViewNotes.setText(notes);
            }
        }

        // call on finish
        if (!scrolledAway && mBatchMode) {  // reset batch mode
            // Batch mode is turned off unless the note scrolled away, and the host is always sent
            // -1 so its line count is cleared.
            toggleBatchMode();
        }
        mCallback.onBatchModeChanged(-1);   // always update state - nullify lines count
        // The reminder editor is hidden and removed, so the next open builds it again for
        // whichever note is shown.
        mReminderDialogDivider.setVisibility(View.GONE);
        if (mReminderDialog.getChildCount() > 0) {
            mReminderDialog.removeViewAt(0); // remove reminder dialog view
        }

        return scrolledAway;
    }

    /**
     * Saves the note and moves it to newCategoryIndex, or removes it when both boxes are empty or
     * the batch text has no non-empty line. The source category is then re-sorted by order before
     * the host is told to finish.
     */
    public void onMove(int newCategoryIndex) {
        closeKeyBoard();

        // remove if empty
        if (mNoteViewTitle.getText().length() == 0 && mNoteViewNotes.getText().length() == 0) {
            mDataProvider.removeNote(mCategoryIndex, mPosition);
        } else {
            if (!mBatchMode) {
                mDataProvider.setAndMoveNote(mCategoryIndex, mPosition, mNoteViewTitle.getText().toString(),
                        mNoteViewNotes.getText().toString(), newCategoryIndex);
            } else {
                // batch mode
                List<String> batchNotes = getBatchNotes(mNoteViewTitle.getText().toString());

                if (batchNotes.size() == 0) {
                    mDataProvider.removeNote(mCategoryIndex, mPosition);
                } else {
                    // Every batch line ends up in the new category.
                    addAndMoveBatchNotes(batchNotes, newCategoryIndex);
                }
            }
        }

        mDataProvider.reSortIfRequired(mCategoryIndex, Category.SortBy.ORDER);

        // call on finish
        mCallback.onFinish();
    }

    /**
     * With newButton false, the note is saved, removed or split into batch notes, the category is
     * re-sorted, and the host finishes. With newButton true (save and new), nothing is removed. An
     * empty editor just refocuses the title; otherwise the note or batch notes are saved, a blank
     * note is inserted after the last saved one, and its offset from the edited position goes to
     * onSaveAndNew.
     */
    public void onOk(boolean newButton) {
        if (!newButton) {
            closeKeyBoard();

            // remove if empty
            if (mNoteViewTitle.getText().length() == 0 && mNoteViewNotes.getText().length() == 0) {
                mDataProvider.removeNote(mCategoryIndex, mPosition);
            } else {
                if (!mBatchMode) {
                    // isNewNote reads the stored note, so the flag is true only for a note that
                    // was empty before this save and sits at a position greater than 0.
                    mDataProvider.setNote(mCategoryIndex, mPosition, mNoteViewTitle.getText().toString(),
                            mNoteViewNotes.getText().toString(), isNewNote() && mPosition > 0);
                } else {
                    // batch mode
                    List<String> batchNotes = getBatchNotes(mNoteViewTitle.getText().toString());

                    if (batchNotes.size() == 0) {
                        mDataProvider.removeNote(mCategoryIndex, mPosition);
                    } else {
                        addBatchNotes(batchNotes);
                    }
                }
            }

            mDataProvider.reSortIfRequired(mCategoryIndex, Category.SortBy.ORDER);

            // call on finish
            mCallback.onFinish();
        } else {
            // save and new - same as add button (never remove)

            // only refocus the title if the edited text is empty
            int positionChange = 0;
            if (mNoteViewTitle.getText().length() == 0 && mNoteViewNotes.getText().length() == 0) {
                mNoteViewTitle.setText("");
                mNoteViewTitle.requestFocus();

                // show keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNoteViewTitle, 0);
            } else {
                if (!mBatchMode) {
                    mDataProvider.setNote(mCategoryIndex, mPosition, mNoteViewTitle.getText().toString(),
                            mNoteViewNotes.getText().toString(), mPosition > 0);

                    // The position left in this array after insertNewNote is compared with
                    // mPosition; if it holds 4 after editing 3, the change is 1.
                    int[] newItemPosition = new int[] { mPosition };

                    mDataProvider.insertNewNote(mCategoryIndex, newItemPosition, "");
                    positionChange = newItemPosition[0] - mPosition;
                } else {
                    // batch mode
                    List<String> batchNotes = getBatchNotes(mNoteViewTitle.getText().toString());

                    // The text held only newlines: both boxes are cleared and the title refocused,
                    // and positionChange stays 0.
                    if (batchNotes.size() == 0) {
                        mNoteViewTitle.setText("");
                        mNoteViewNotes.setText("");
                        mNoteViewTitle.requestFocus();

                        // show keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mNoteViewTitle, 0);
                    } else {
                        // The blank note is placed relative to the last batch note's position
                        // rather than the edited one.
                        int[] newItemPosition = new int[] { addBatchNotes(batchNotes) };

                        mDataProvider.insertNewNote(mCategoryIndex, newItemPosition, "");
                        positionChange = newItemPosition[0] - mPosition;
                    }
                }
            }

            mCallback.onSaveAndNew(positionChange);
        }
    }

    /**
     * Removes the edited note whatever its text, then re-sorts and finishes.
     */
    public void onDelete() {
        closeKeyBoard();
        mDataProvider.removeNote(mCategoryIndex, mPosition);
        mDataProvider.reSortIfRequired(mCategoryIndex, Category.SortBy.ORDER);

        // call on finish
        mCallback.onFinish();
    }

    /**
     * Removes the note only when the stored title and notes are empty; for any other note, text
     * typed since opening is not saved.
     */
    public void onCancel() {
        closeKeyBoard();

        // delete if a new item
        if (isNewNote()) {
            mDataProvider.removeNote(mCategoryIndex, mPosition);
        }

        mDataProvider.reSortIfRequired(mCategoryIndex, Category.SortBy.ORDER);
        // call on finish
        mCallback.onFinish();
    }

    /**
     * Writes the first line into the edited note, then inserts each further line as a new note
     * after the previous one. Each new note copies the edited note's urgent flag, reminder and
     * marked state. Returns the position of the last note written, or mPosition for a single line
     * or an empty list.
     */
    private int addBatchNotes(List<String> batchNotes) {
        // this method is only called if there are atleast one note in list
        if (batchNotes.size() == 0) {
            return mPosition;
        }

        mDataProvider.setNote(mCategoryIndex, mPosition, batchNotes.get(0), "", mPosition > 0);

        // copy current values to rest of notes
        Note copyNote = mDataProvider.getCategory(mCategoryIndex).getNote(mPosition);

        // Holds the insertion point; each insert starts from the previous note's position so the
        // notes keep text order.
        int[] newItemPosition = new int[] { mPosition };

        // first element is set to current, add the rest after it
        for (int i = 1; i < batchNotes.size(); ++i) {
            mDataProvider.insertNewNote(mCategoryIndex, newItemPosition, "");
            mDataProvider.setNote(mCategoryIndex, newItemPosition[0], batchNotes.get(i), "", false);
            if (copyNote.getUrgent()) {
                mDataProvider.setNoteUrgent(mCategoryIndex, newItemPosition[0]);
            }

            int dueDate[] = copyNote.getDueDate();
            if (dueDate != null) {
                // Without a due time, the copy gets a calendar at the current time of day with
                // year, month and day taken from the due date array.
                Calendar cal = copyNote.getDueTime();
                if (cal == null) {
                    // create a new calendar (time of day = now)
                    cal = Calendar.getInstance();
                    int year = dueDate[2];
                    int month = dueDate[1];
                    int day = dueDate[0];
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DATE, day);
                }

                // set reminder
                boolean isDueTimeSet = copyNote.isDueTimeSet();
                // The getters fill weekdays and intervals as out-parameters so the full repeat and
                // reminder rule can be applied to the new note.
                Note.RepeatType repeatType = copyNote.getRepeatType();
                ArrayList<Object> weekdays = new ArrayList<>();
                Note.RepeatTypeCustom repeatTypeCustom = copyNote.getRepeatTypeCustom(weekdays);
                Note.ReminderType reminderType = copyNote.getReminderType();
                int intervals[] = new int[1];
                Note.ReminderTypeCustom reminderTypeCustom = copyNote.getReminderTypeCustom(intervals);

                mDataProvider.setNoteReminder(mCategoryIndex, newItemPosition[0], isDueTimeSet, cal, repeatType,
                        repeatTypeCustom, weekdays, reminderType, reminderTypeCustom, intervals[0], false);
            }

            if (copyNote.getMarked()) {
                mDataProvider.setNoteMarked(mCategoryIndex, newItemPosition[0], null, false);
            }
        }

        return newItemPosition[0];
    }

    /**
     * Batch version of setAndMoveNote. The last line goes into the edited note, which is moved to
     * newCategory, and copyNote is then read from index 0 there. The remaining lines are added at
     * index 0 from the second-last back to the first, so [a, b, c] ends as a, b, c at the top.
     * Each one copies the moved note's urgent, reminder and marked state.
     */
    private void addAndMoveBatchNotes(List<String> batchNotes, int newCategory) {
        // this method is only called if there are atleast one note in list
        if (batchNotes.size() == 0) {
            return;
        }

        // set at cursor
        mDataProvider.setAndMoveNote(mCategoryIndex, mPosition, batchNotes.get(batchNotes.size() - 1),
                "", newCategory);

        // copy current values to rest of notes
        Note copyNote = mDataProvider.getCategory(newCategory).getNote(0);  // added at top of category

        // add rest in reverse order at the top - last element to current
        for (int i = batchNotes.size() - 2; i >= 0; --i) {
            // Every new note is addressed at index 0 right after addNewNote, so the code depends
            // on addNewNote placing it at the top.
            mDataProvider.addNewNote(newCategory, "");
            mDataProvider.setNote(newCategory, 0, batchNotes.get(i), "", false);
            if (copyNote.getUrgent()) {
                mDataProvider.setNoteUrgent(newCategory, 0);
            }

            int dueDate[] = copyNote.getDueDate();
            if (dueDate != null) {
                Calendar cal = copyNote.getDueTime();
                if (cal == null) {
                    // create a new calendar (time of day = now)
                    cal = Calendar.getInstance();
                    int year = dueDate[2];
                    int month = dueDate[1];
                    int day = dueDate[0];
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DATE, day);
                }

                // set reminder
                boolean isDueTimeSet = copyNote.isDueTimeSet();
                Note.RepeatType repeatType = copyNote.getRepeatType();
                ArrayList<Object> weekdays = new ArrayList<>();
                Note.RepeatTypeCustom repeatTypeCustom = copyNote.getRepeatTypeCustom(weekdays);
                Note.ReminderType reminderType = copyNote.getReminderType();
                int intervals[] = new int[1];
                Note.ReminderTypeCustom reminderTypeCustom = copyNote.getReminderTypeCustom(intervals);

                mDataProvider.setNoteReminder(newCategory, 0, isDueTimeSet, cal, repeatType,
                        repeatTypeCustom, weekdays, reminderType, reminderTypeCustom, intervals[0], false);
            }

            if (copyNote.getMarked()) {
                mDataProvider.setNoteMarked(newCategory, 0, null, false);
            }
        }
    }

    /**
     * A note counts as new when its stored title and notes are both empty, whatever is typed in
     * the boxes.
     */
    private boolean isNewNote() {
        Category category = mDataProvider.getCategory(mCategoryIndex);
        Note note = category.getNote(mPosition);
        String title = note.getTitleMultiLine();
        String notes = note.getNotesMultiLine();
        return (title.length() == 0 && notes.length() == 0);
    }

    /**
     * Clears items added earlier before inflating. New notes get the note_new menu, whose item at
     * index 2 is retitled single_add while batch mode is on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (isNewNote()) {
            inflater.inflate(R.menu.note_new, menu);
            if (mBatchMode) {
                menu.getItem(2).setTitle(R.string.single_add);
            }
        } else {
            inflater.inflate(R.menu.note, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Looks the note up on every click; the same Note object is passed to the refresh methods
     * after the data provider changes it.
     */
    @Override
    public void onClick(View v) {
        final Category category = mDataProvider.getCategory(mCategoryIndex);
        final Note parentNote = category.getNote(mPosition);

        switch (v.getId()) {
            case R.id.note_item_marked: {
                // After the marked state changes, the editor is removed rather than hidden, and
                // the keyboard is hidden with focus cleared only if the editor was visible.
                mDataProvider.setNoteMarked(mCategoryIndex, mPosition, null, false);
                setCheckButtons(parentNote);
                setReminderButton(parentNote);

                mCallback.onItemMarked();

                // close reminder dialog if open - when marked
                mReminderDialogDivider.setVisibility(View.GONE);
                View currentView = mReminderDialog.getChildAt(0);
                if (currentView != null) {
                    boolean opened = (currentView.getVisibility() == View.VISIBLE);
                    mReminderDialog.removeViewAt(0);    // remove view
                    if (opened) {
                        // hide keyboard
                        closeKeyBoard(true);
                    }
                }

                break;
            }
            // If an editor exists, a click toggles its visibility, and opening it for a marked
            // note is refused with a toast. If none exists, the editor is built unless the note is
            // marked. Opening and closing both hide the keyboard and clear focus.
            case R.id.note_item_reminder: {
                // if not open then open reminder set dialog, else close it
                View currentView = mReminderDialog.getChildAt(0);

                if (currentView != null) {
                    if (currentView.getVisibility() == View.VISIBLE) {
                        mReminderDialogDivider.setVisibility(View.GONE);
                        currentView.setVisibility(View.GONE);

                        // hide keyboard
                        closeKeyBoard(true);
                    } else {
                        // if marked then do not set reminder dialog
                        if (!parentNote.getMarked()) {
                            mReminderDialogDivider.setVisibility(View.VISIBLE);
                            currentView.setVisibility(View.VISIBLE);
                            // hide keyboard
                            closeKeyBoard(true);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.note_marked), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (parentNote.getMarked()) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.note_marked), Toast.LENGTH_LONG).show();
                    } else {
                        // hide keyboard
                        closeKeyBoard(true);
                        populateReminderDialog(parentNote);
                    }
                }
                break;
            }
            case R.id.note_item_urgent: {
                // Urgency does not affect the reminder summary, so only the check buttons are
                // refreshed.
                mDataProvider.setNoteUrgent(mCategoryIndex, mPosition);
                setCheckButtons(parentNote);
                break;
            }
        }
    }

    /**
     * Callback for the inline editor: stores the chosen reminder on the edited note and redraws
     * the summary button from it.
     */
    private ReminderDialog.OnReminderSelectedListener getReminderChangeListener() {
        return new ReminderDialog.OnReminderSelectedListener() {
            @Override
            public void reminderSelected(Calendar cal, boolean dueTimeSet, Note.RepeatType repeatType,
                                         Note.RepeatTypeCustom customRepeatID, List<Object> weekdays,
                                         Note.ReminderType reminderType, Note.ReminderTypeCustom customReminderID,
                                         int selectedInterval, boolean silent) {

                Category category = mDataProvider.getCategory(mCategoryIndex);
                Note parentNote = category.getNote(mPosition);

                mDataProvider.setNoteReminder(mCategoryIndex, mPosition, dueTimeSet, cal,
                        repeatType, customRepeatID, weekdays, reminderType, customReminderID, selectedInterval, silent);

                // update set reminder button with updated value
                setReminderButton(parentNote);
            }
        };
    }

    /**
     * Opens the editor without the marked check that onClick applies: it reveals a hidden editor
     * or builds one when none exists.
     */
    public void showReminderDialog() {
        // do not verify marked here
        if (mReminderDialog != null) {
            View currentView = mReminderDialog.getChildAt(0);

            if (currentView != null) {
                if (currentView.getVisibility() == View.GONE) {
                    mReminderDialogDivider.setVisibility(View.VISIBLE);
                    currentView.setVisibility(View.VISIBLE);
                }
            } else {
                Category category = mDataProvider.getCategory(mCategoryIndex);
                Note parentNote = category.getNote(mPosition);

                populateReminderDialog(parentNote);
            }
        }
    }

    /**
     * True only when the editor exists and is visible.
     */
    public boolean isReminderDialogShown() {
        boolean opened = false;
        if (mReminderDialog != null) {
            View currentView = mReminderDialog.getChildAt(0);
            if (currentView != null && currentView.getVisibility() == View.VISIBLE) {
                opened = true;
            }
        }

        return opened;
    }

    public EditText getNotesTextViewTitle() {
        return mNoteViewTitle;
    }

    public EditText getNotesTextViewNotes() {
        return mNoteViewNotes;
    }

    public ScrollView getNotesTextViewScroll() {
        return mNoteViewScroll;
    }

    private void closeKeyBoard() {
        closeKeyBoard(false);
    }

    /**
     * Hides the keyboard for whichever box has focus, checking title first; with clearFocus the
     * focus is dropped as well. Does nothing when neither box has focus.
     */
    private void closeKeyBoard(boolean clearFocus) {
        if (mNoteViewTitle.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNoteViewTitle.getWindowToken(), 0);

            if (clearFocus) {
                mNoteViewTitle.clearFocus();
            }
        } else if (mNoteViewNotes.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNoteViewNotes.getWindowToken(), 0);

            if (clearFocus) {
                mNoteViewNotes.clearFocus();
            }
        }
    }
}
