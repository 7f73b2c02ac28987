/*
 * Holds a titled, coloured group of notes in two lists: a manual-order list, which
 * recreateNotesOrdered rebuilds as a depth-first walk of the note tree, and mNotes, which is
 * re-sorted by due date, urgency or title when the sort mode is not ORDER. Index-based accessors
 * such as getNote, getCount, getNotePosition, removeNote(int) and getNoteIndex read whichever list
 * matches mSortBy, so a position only means something under the sort mode it was taken in.
 * Mutators other than addNote and removeNote(Note) update both lists and set each note's category
 * back-reference. The rest flattens the tree into display lists and builds plain-text exports,
 * either per category with hierarchical numbering or across categories grouped into due-date
 * sections whose layout depends on user preferences.
 */
package com.rensabex.whendo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.rensabex.whendo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Category {
	/**
	 * ORDER selects the manual list mNotesCurrentOrder; every other value selects mNotes, which
	 * reSortIfRequired orders by due date, urgency or title.
	 */
	public enum SortBy {
		ORDER, DUEDATE, URGENT, ALPHABETIC
	}

	private long mId;
	private String mTitle;
	private int mColor;
	private NoteBook mNoteBook;
	/**
	 * mNotes may be the very list handed to the constructor, so outside changes to that list show
	 * up here; mNotesCurrentOrder is always a list this class created.
	 */
	private List<Note> mNotes, mNotesCurrentOrder;
	private boolean mExpanded;
	private SortBy mSortBy;

	/**
	 * A null Notes gives an empty list; each given note is copied into the manual-order list in
	 * the same order and pointed back at this category. The category starts in ORDER mode,
	 * expanded, with id 0 and no notebook.
	 */
	public Category(List<Note> Notes, String Title, int Color) {
		if (Notes != null) {
			mNotes = Notes;
		} else {
			mNotes = new ArrayList<Note>();
		}
		mNotesCurrentOrder = new ArrayList<Note>();
		for (Note Note1 : mNotes) {
			mNotesCurrentOrder.add(Note1);
			Note1.setCategory(this);
		}
		mTitle = Title;
		mColor = Color;
		mNoteBook = null;
		mSortBy = SortBy.ORDER;
		mId = 0;
		mExpanded = true;
	}

	public void setExpanded(boolean Expanded) {
		mExpanded = Expanded;
	}

	public boolean getExpanded() {
		return mExpanded;
	}

	public void toggleExpanded() {
		mExpanded = !mExpanded;
	}

	public long getId() {
		return mId;
	}

	public void setId(long Id) {
		mId = Id;
	}

	/**
	 * Inserts into the manual-order list only. An Index past the end is silently ignored, while a
	 * negative one still reaches ArrayList.add and throws.
	 */
	public void addNote(Note Note, int Index) {
		if (Index > mNotesCurrentOrder.size()) {
			return;
		}
		mNotesCurrentOrder.add(Index, Note);
		Note.setCategory(this);
	}

	/**
	 * Removes from the manual-order list only and reports whether the note was there; mNotes keeps
	 * it.
	 */
	public boolean removeNote(Note Note) {
		return mNotesCurrentOrder.remove(Note);
	}

	/**
	 * New notes have empty fields except the title and go to the top of both lists.
	 */
	public void addNewNote(String Title) {
		Note Note = new Note("", "", Title, "");
		mNotesCurrentOrder.add(0, Note);
		mNotes.add(0, Note);
		Note.setCategory(this);
	}

	/**
	 * The same Position is used in both lists, so it must be within the size of each or
	 * ArrayList.add throws.
	 */
	public Note insertNewNote(int Position, String Title) {
		Note Note = new Note("", "", Title, "");
		mNotesCurrentOrder.add(Position, Note);
		mNotes.add(Position, Note);
		Note.setCategory(this);
		return Note;
	}

	/**
	 * Position is read against the list for the current sort mode, and the note found there is
	 * then removed from the other list by equality. Passing -1 or a position past the end returns
	 * null with nothing removed.
	 */
	public Note removeNote(int Position) {
		Note Note = null;
		if (Position == -1) {
			return null;
		}
		if (mSortBy == SortBy.ORDER) {
			if (mNotesCurrentOrder.size() > Position) {
				Note = mNotesCurrentOrder.remove(Position);
				mNotes.remove(Note);
			}
		} else {
			if (mNotes.size() > Position) {
				Note = mNotes.remove(Position);
				mNotesCurrentOrder.remove(Note);
			}
		}
		return Note;
	}

	/**
	 * Returns -1 when the note is not in the list for the current mode, the same value
	 * removeNote(int) treats as no position.
	 */
	public int getNotePosition(Note Note) {
		if (mSortBy == SortBy.ORDER) {
			return mNotesCurrentOrder.indexOf(Note);
		} else {
			return mNotes.indexOf(Note);
		}
	}

	/**
	 * Negative or out-of-range indexes return null instead of throwing.
	 */
	public Note getNote(int Index) {
		if (Index > -1) {
			if (mSortBy == SortBy.ORDER) {
				if (mNotesCurrentOrder.size() > Index) {
					return mNotesCurrentOrder.get(Index);
				}
			} else {
				if (mNotes.size() > Index) {
					return mNotes.get(Index);
				}
			}
		}
		return null;
	}

	public int getCount() {
		if (mSortBy == SortBy.ORDER) {
			return mNotesCurrentOrder.size();
		} else {
			return mNotes.size();
		}
	}

	/**
	 * Expects Notes already sorted by due date with undated notes at the end, so late notes sit
	 * first; they are moved to after the last dated note and before the undated ones. Example: [A
	 * late, B late, C today, D next week, E undated] breaks at E with index 4, removes A and B,
	 * then inserts them at 4 - 2 = 2, giving [C, D, A, B, E].
	 */
	public static void putOverDueAtBottom(List<Note> Notes) {
		List<Note> NotesToMove = new ArrayList<Note>();
		// Both calendars drop the DST offset and are pinned to midnight so their difference is a
		// whole number of days; duedate holds day, month and year at 0, 1 and 2, matching the
		// argument order of Calendar.set(year, month, date, ...).
		Calendar CalTodayAt0000H = Calendar.getInstance();
		CalTodayAt0000H.set(Calendar.DST_OFFSET, 0);
		CalTodayAt0000H.set(Calendar.HOUR_OF_DAY, 0);
		CalTodayAt0000H.set(Calendar.MINUTE, 0);
		CalTodayAt0000H.set(Calendar.SECOND, 0);
		CalTodayAt0000H.set(Calendar.MILLISECOND, 0);
		// index ends as the number of dated notes before the first undated one, which is where the
		// moved block has to end.
		int index = 0, movable_index = 0;
		boolean Past = false;
		for (Note Note1 : Notes) {
			int[] duedate = Note1.getDueDate();
			if (duedate == null) { // in a sorted list, all subsequent ones
									// would be blank
				break;
			} else {
				// Once a note that is not late is seen, Past stops further checks, since in a
				// sorted list no later note can be late.
				if (!Past) {
					Calendar CalNoteDueBy0000H = Calendar.getInstance();
					CalNoteDueBy0000H.set(Calendar.DST_OFFSET, 0);
					CalNoteDueBy0000H.set(duedate[2], duedate[1], duedate[0],
							0, 0, 0);
					CalNoteDueBy0000H.set(Calendar.MILLISECOND, 0);
					// A day is 86,400,000 ms; a note due two days ago gives 2, one due today 0 and
					// one due tomorrow -1.
					int NumberOfDaysLate = (int) ((CalTodayAt0000H
							.getTimeInMillis() - CalNoteDueBy0000H
							.getTimeInMillis()) / (1000 * 60 * 60 * 24));

					if (NumberOfDaysLate > 0) {
						NotesToMove.add(Note1);
					} else {
						Past = true;
					}
				}
			}
			index++;
		}
		if (NotesToMove.size() > 0) {
			Notes.removeAll(NotesToMove);
			Notes.addAll(index - NotesToMove.size(), NotesToMove);
		}
	}

	/**
	 * Merges the manual-order lists of all categories, dropping marked notes unless AllNotes, and
	 * sorts the result by due date. Arrays.sort on objects is stable, so ties stay in category
	 * order.
	 */
	public static List<Note> getDueNotes(List<Category> Categories,
			boolean AllNotes) {
		List<Note> NotesDue = new ArrayList<Note>();

		for (Category Cat : Categories) {
			if (AllNotes) {
				NotesDue.addAll(Cat.getNotesOrdered());
			} else {
				NotesDue.addAll(Cat.getUnMarkedNotesOrdered());
			}
		}

		// Passing DUEDATE as both modes forces the due-date comparator on this new list.
		reSortIfRequired(SortBy.DUEDATE, SortBy.DUEDATE, NotesDue);

		return NotesDue;
	}

	/**
	 * The ...Ordered filters read the manual-order list and the ...Sorted ones read mNotes; each
	 * returns a new list, so changing it leaves the category's lists alone.
	 */
	public List<Note> getUnMarkedNotesOrdered() {
		List<Note> notesIndented = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (!Note1.getMarked()) {
				notesIndented.add(Note1);
			}
		}
		return notesIndented;
	}

	public List<Note> getMarkedNotesOrdered() {
		List<Note> notesIndented = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (Note1.getMarked()) {
				notesIndented.add(Note1);
			}
		}
		return notesIndented;
	}

	public List<Note> getUnMarkedNotesSorted() {
		List<Note> notesIndented = new ArrayList<Note>();
		for (Note Note1 : mNotes) {
			if (!Note1.getMarked()) {
				notesIndented.add(Note1);
			}
		}
		return notesIndented;
	}

	public List<Note> getMarkedNotesSorted() {
		List<Note> notesIndented = new ArrayList<Note>();
		for (Note Note1 : mNotes) {
			if (Note1.getMarked()) {
				notesIndented.add(Note1);
			}
		}
		return notesIndented;
	}

	/**
	 * Returns the live list for the current mode, not a copy, so callers that change it change
	 * this category.
	 */
	public List<Note> getNotes() {
		if (mSortBy == SortBy.ORDER) {
			return mNotesCurrentOrder;
		} else {
			return mNotes;
		}
	}

	public List<Note> getNotesOrdered() {
		return mNotesCurrentOrder;
	}

	/**
	 * Rebuilds the manual-order list from Notes as a depth-first walk: each note is followed by
	 * all its descendants, whether expanded or not.
	 */
	public void recreateNotesOrdered(List<Note> Notes) {
		mNotesCurrentOrder.clear();
		traverseNotesOrdered(Notes);
	}

	private void traverseNotesOrdered(List<Note> Notes) {
		for (Note Note1 : Notes) {
			mNotesCurrentOrder.add(Note1);
			traverseNotesOrdered(Note1.getChildren());
		}
	}

	/**
	 * Top-level notes are those with no parent; marked ones are kept only when AllNotes is true.
	 */
	public List<Note> getLevelZeroNotes(boolean AllNotes) {
		List<Note> notesIndented = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (Note1.getParent() == null) {
				if (AllNotes || !Note1.getMarked()) {
					notesIndented.add(Note1);
				}
			}
		}
		return notesIndented;
	}

	/**
	 * Produces the visible rows with, at every level, unmarked siblings ahead of marked ones and
	 * each expanded note's visible subtree right after it.
	 */
	public List<Note> getNotesIndentedCompletedAtBottom() {
		List<Note> notesIndented = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (Note1.getParent() == null) {
				notesIndented.add(Note1);
			}
		}

		if (notesIndented.size() > 0) {
			List<Note> notesIndentedTemp = new ArrayList<Note>();
			traverseIndentedNotesCompletedAtBottom(notesIndented,
					notesIndentedTemp, 0);
			return notesIndentedTemp;
		} else {
			return notesIndented;
		}
	}

	private void traverseIndentedNotesCompletedAtBottom(List<Note> childNotes,
			List<Note> indentedNotes, int position) {
		// unmarked notes go in at position, marked ones are kept after them
		int navigationalPos = 0;

		// Because marked siblings are placed at an offset from position, inserting an unmarked
		// sibling at position pushes the whole marked block down with it. Example: siblings [M, U]
		// without children put M at 0 + 0, then U at 0, giving [U, M].
		for (Note Note1 : childNotes) {
			if (!Note1.getMarked()) {
				indentedNotes.add(position, Note1);

				position++;
				if (Note1.getExpanded()) {
					traverseIndentedNotesCompletedAtBottom(Note1.getChildren(),
							indentedNotes, position);
					// This skip relies on getChildrenCountIndented(true) matching the number of
					// rows the recursive call just inserted.
					position += Note1.getChildrenCountIndented(true);
				}
			} else {
				indentedNotes.add(position + navigationalPos, Note1);

				navigationalPos++;
				if (Note1.getExpanded()) {
					traverseIndentedNotesCompletedAtBottom(Note1.getChildren(),
							indentedNotes, position + navigationalPos);
					navigationalPos += Note1.getChildrenCountIndented(true);
				}
			}
		}
	}

	/**
	 * Starts from top-level notes in manual order and flattens them through traverseIndentedNotes;
	 * with none, the empty filtered list itself is returned.
	 */
	public List<Note> getNotesIndented(boolean AllNotes) {
		List<Note> NawTraversalNotes = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (Note1.getParent() == null) { // level 0 notes
				if (AllNotes || !Note1.getMarked()) {
					NawTraversalNotes.add(Note1);
				}
			}
		}

		if (NawTraversalNotes.size() > 0) {
			List<Note> NotesIndented = new ArrayList<Note>();
			traverseIndentedNotes(NawTraversalNotes, NotesIndented, AllNotes);
			return NotesIndented;
		} else {
			return NawTraversalNotes;
		}
	}

	/**
	 * Depth-first; when AllNotes is false a marked note is dropped together with its whole
	 * subtree, and a collapsed note hides its children.
	 */
	private void traverseIndentedNotes(List<Note> NavigationNotes,
			List<Note> notesIndented, boolean AllNotes) {
		for (Note Note1 : NavigationNotes) {
			if (AllNotes || !Note1.getMarked()) {
				notesIndented.add(Note1);
				if (Note1.getExpanded()) {
					traverseIndentedNotes(Note1.getChildren(), notesIndented,
							AllNotes);
				}
			}
		}
	}

	/**
	 * Fills indents in parallel with the returned list, after clearing the caller's list:
	 * indents.get(i) is the depth of result i counted in marked ancestors only.
	 */
	public List<Note> getMarkedNotesIndented(
			List<Integer> indents, boolean AllNotes) {
		indents.clear();

		List<Note> NavigationNotes = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (Note1.getParent() == null) { // level 0 notes
				NavigationNotes.add(Note1);
			}
		}

		if (NavigationNotes.size() > 0) {
			List<Note> NotesIndented = new ArrayList<Note>();
			traverseMarkedIndentedNotes(NavigationNotes, NotesIndented,
					indents, 0, AllNotes);
			return NotesIndented;
		} else {
			return NavigationNotes;
		}
	}

	/**
	 * An unmarked note is not listed but is still searched, so marked descendants under it keep
	 * the unmarked note's own indent. Example: marked A, its unmarked child B and B's marked child
	 * C give A at 0 and C at 1.
	 */
	private void traverseMarkedIndentedNotes(List<Note> NavigationNotes,
			List<Note> notesIndented, List<Integer> indents, int indent,
			boolean AllNotes) {
		for (Note Note1 : NavigationNotes) {
			int childIndent = indent;
			if (Note1.getMarked()) {
				notesIndented.add(Note1);
				indents.add(indent);
				childIndent = indent + 1;
			}
			// Children are skipped only for a marked, collapsed note when AllNotes is false.
			if (Note1.getExpanded() || !Note1.getMarked() || AllNotes) {
				traverseMarkedIndentedNotes(Note1.getChildren(),
						notesIndented, indents, childIndent, AllNotes);
			}
		}
	}

	/**
	 * Builds a text digest of due notes across categories: notes are sorted by due date, put into
	 * day-range buckets, and each non-empty bucket is written as a headed, numbered section in a
	 * fixed order.
	 */
	public static String getDueNotesText(Context context,
			SharedPreferences SP, List<Category> Categories, boolean AllNotes) {
		StringBuilder text = new StringBuilder("");
		List<Note> NotesDueToday = new ArrayList<Note>(), NotesDueTomorrow = new ArrayList<Note>(), NotesDueIn7Days = new ArrayList<Note>(), NotesDueIn30days = new ArrayList<Note>(), NotesDueEvent = new ArrayList<Note>(), NotesDueNoDate = new ArrayList<Note>(), NotesOverDue = new ArrayList<Note>(), NotesDue;
		List<Note> NotesDueMarked = new ArrayList<Note>(), NotesDueUnmarked;
		Calendar CalTodayAt0000H, CalNoteDueBy0000H;
		int NumberOfDaysLate;

		// Overdue notes go first unless that preference is off; completed notes get their own
		// final section only when that preference is on and AllNotes is true.
		boolean OverDueOnTop = SP.getBoolean("prefs_chk_overdue", true),
				MarkedToBottom = SP.getBoolean("prefs_chk_completed_bottom",
						false);

		if (!AllNotes) {
			MarkedToBottom = false;
		}

		// With MarkedToBottom all notes are fetched and split so marked ones can be written last;
		// otherwise marked notes are either mixed into the date sections (AllNotes) or left out.
		if (MarkedToBottom) {
			NotesDue = getDueNotes(Categories, true);
			NotesDueUnmarked = new ArrayList<Note>();
			NotesDueMarked = new ArrayList<Note>();
			for (Note Note1 : NotesDue) {
				if (!Note1.getMarked()) {
					NotesDueUnmarked.add(Note1);
				} else {
					NotesDueMarked.add(Note1);
				}
			}
		} else {
			NotesDue = getDueNotes(Categories, AllNotes);
			NotesDueUnmarked = NotesDue;
		}

		// group them as due today, due tomorrow etc.
		CalTodayAt0000H = Calendar.getInstance();
		CalTodayAt0000H.set(Calendar.DST_OFFSET, 0);
		CalTodayAt0000H
				.set(Calendar.HOUR_OF_DAY, 0);
		CalTodayAt0000H.set(Calendar.MINUTE, 0);
		CalTodayAt0000H.set(Calendar.SECOND, 0);
		CalTodayAt0000H.set(Calendar.MILLISECOND, 0);
		for (Note Note1 : NotesDueUnmarked) {
			int[] duedate = Note1.getDueDate();

			if (duedate != null) {
				CalNoteDueBy0000H = Calendar.getInstance();
				CalNoteDueBy0000H.set(Calendar.DST_OFFSET, 0);
				CalNoteDueBy0000H.set(duedate[2],
						duedate[1], duedate[0], 0, 0, 0);
				CalNoteDueBy0000H.set(Calendar.MILLISECOND, 0);

				NumberOfDaysLate = (int) ((CalTodayAt0000H.getTimeInMillis() - CalNoteDueBy0000H
						.getTimeInMillis()) / (1000 * 60 * 60 * 24));

				// Buckets by days late: 0 today, -1 tomorrow, -2 to -7 next 7 days, -8 to -30 next
				// 30 days, -31 or less future. A note due 8 days ahead gives -8 and goes in the
				// next 30 days section.
				if (NumberOfDaysLate > 0) {
					// past
					NotesOverDue.add(Note1);
				} else if (NumberOfDaysLate == 0) {
					// today
					NotesDueToday.add(Note1);
				} else if (NumberOfDaysLate == -1) {
					// tomorrow
					NotesDueTomorrow.add(Note1);
				} else if (NumberOfDaysLate < -1 && NumberOfDaysLate > -8) {
					// next 7 days
					NotesDueIn7Days.add(Note1);
				} else if (NumberOfDaysLate < -7 && NumberOfDaysLate > -31) {
					// next 30 days
					NotesDueIn30days.add(Note1);
				} else {
					// further in the future
					NotesDueEvent.add(Note1);
				}
			} else {
				NotesDueNoDate.add(Note1);
			}
		}

		// result stays true until the first section is written, so the blank-line separator goes
		// only between sections and never before the first.
		boolean result = true;
		// append header based on contents(due dates)
		if (OverDueOnTop && NotesOverDue.size() > 0) {
			// The last argument lets marked notes print only when they are mixed into the buckets;
			// in every other case the buckets hold no marked notes.
			getAllNotesText(
					context,
					SP,
					text,
					NotesOverDue,
					context.getString(R.string.overdue),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (NotesDueToday.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesDueToday,
					context.getString(R.string.today_caps),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (NotesDueTomorrow.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesDueTomorrow,
					context.getString(R.string.tomorrow_caps),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (NotesDueIn7Days.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesDueIn7Days,
					context.getString(R.string.next7),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (NotesDueIn30days.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesDueIn30days,
					context.getString(R.string.next30),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (NotesDueEvent.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesDueEvent,
					context.getString(R.string.future),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		// The overdue section's place when the preference puts it below the dated sections.
		if (!OverDueOnTop && NotesOverDue.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesOverDue,
					context.getString(R.string.overdue),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (NotesDueNoDate.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(
					context,
					SP,
					text,
					NotesDueNoDate,
					context.getString(R.string.nodate),
					(!MarkedToBottom && AllNotes) ? true : false);
			result = false;
		}
		if (MarkedToBottom && NotesDueMarked.size() > 0) {
			if (!result) {
				text.append("\n\n");
			}
			getAllNotesText(context, SP, text, NotesDueMarked,
					context.getString(R.string.completed), true);
		}

		return text.toString();
	}

	/**
	 * Writes this category's notes into text for the given sort mode and returns whether the
	 * category title was written. HasParent false leaves marked notes out and turns MarkedToBottom
	 * off; UnderOneCatAlready suppresses the blank lines before the title.
	 */
	public boolean getAllNotesText(Context context, SharedPreferences SP,
			SortBy Current_SortBy, boolean HasParent, StringBuilder text,
			boolean UnderOneCatAlready) {
		List<Note> UnMarkedNotes, MarkedNotes, NotesTmp;
		boolean MarkedToBottom = SP.getBoolean("prefs_chk_completed_bottom",
				false),
		added = false, UnMarkedNotesAvailable = false, MarkedNotesAvailable = false;
		if (!HasParent) {
			MarkedToBottom = false;
		}

		if (Current_SortBy == SortBy.ORDER) {
			// In manual order only top-level notes are passed on, and the recursive helper writes
			// their children with dotted numbers. MarkedNotesAvailable here just records that any
			// note was kept.
			if (mNotesCurrentOrder.size() > 0) {
				NotesTmp = new ArrayList<Note>();
				for (Note Note1 : mNotesCurrentOrder) {
					if (Note1.getParent() == null) {
						if (HasParent || !Note1.getMarked()) {
							NotesTmp.add(Note1);
							MarkedNotesAvailable = true;
						}
					}
				}

				if (HasParent || MarkedNotesAvailable) {
					if (!UnderOneCatAlready) {
						text.append("\n\n");
					}
					text.append(mTitle);
					text.append("\n\n");
				}

				getAllNotesText(context, SP, text, "", NotesTmp, HasParent,
						MarkedToBottom);
				if (HasParent || MarkedNotesAvailable) {
					added = true;
				}
			}
		} else {
			if (mNotes.size() > 0) {
				// In a sorted mode mNotes is written as one flat list, children included, numbered
				// 1, 2, 3 without nesting.
				if (HasParent) {
					if (MarkedToBottom) {
						UnMarkedNotes = getUnMarkedNotesSorted();
						MarkedNotes = getMarkedNotesSorted();

						// When only marked notes exist, the title is not written here but further
						// down, just above the completed heading.
						if (UnMarkedNotes.size() > 0) {
							UnMarkedNotesAvailable = true;
						} else if (MarkedNotes.size() > 0) {
							UnMarkedNotesAvailable = false;
							MarkedNotesAvailable = true;
						}
					} else {
						UnMarkedNotes = mNotes;
						UnMarkedNotesAvailable = true;

						MarkedNotes = null;
						MarkedNotesAvailable = false;
					}
				} else {
					UnMarkedNotes = getUnMarkedNotesSorted();

					if (UnMarkedNotes.size() > 0) {
						UnMarkedNotesAvailable = true;
					}

					MarkedNotes = null;
					MarkedNotesAvailable = false;
				}

				if (UnMarkedNotesAvailable) {
					if (!UnderOneCatAlready) {
						text.append("\n\n");
					}
					text.append(mTitle);
					text.append("\n\n");
				}

				getAllNotesText(context, SP, text, UnMarkedNotes, "", true);

				if (MarkedNotes != null && MarkedNotes.size() > 0) {
					if (MarkedNotesAvailable) {
						if (!UnderOneCatAlready) {
							text.append("\n\n");
						}
						text.append(mTitle);
						text.append("\n\n");
					} else {
						// The title already sits above the unmarked notes, so a single line break
						// separates the completed block.
						text.append("\n");
					}

					text.append(context.getString(R.string.completed));
					text.append("\n\n");

					getAllNotesText(context, SP, text, MarkedNotes, "", true);
				}

				if (UnMarkedNotesAvailable || MarkedNotesAvailable) {
					added = true;
				}
			}
		}

		return added;
	}

	/**
	 * checkedPositions index the list for Current_SortBy, not mSortBy, and each must be within
	 * that list's size or get throws; marked notes are included, under the category title.
	 */
	public String getSelectedNotesText(Context context, SharedPreferences SP,
			int[] checkedPositions, SortBy Current_SortBy) {
		StringBuilder text = new StringBuilder("");
		List<Note> SourceNotes, NotesTmp;

		if (Current_SortBy == SortBy.ORDER) {
			SourceNotes = mNotesCurrentOrder;
		} else {
			SourceNotes = mNotes;
		}

		NotesTmp = new ArrayList<Note>();
		if (SourceNotes.size() > 0) {
			if (checkedPositions.length > 0) {
				for (int pos : checkedPositions) {
					NotesTmp.add(SourceNotes.get(pos));
				}
			}
		}

		getAllNotesText(context, SP, text, NotesTmp, mTitle, true);

		return text.toString();
	}

	/**
	 * Writes Notes and all their descendants with hierarchical numbers: a top-level note gets its
	 * counter and a child gets the parent's number, a dot and its own counter, so the third child
	 * of note 2 is 2.3. Expanded state is ignored.
	 */
	private void getAllNotesText(Context context, SharedPreferences SP,
			StringBuilder text, String strSrl_ParentSrl, List<Note> Notes,
			boolean HasParent, boolean MarkedToBottom) {
		if (Notes != null) {
			// marked notes held back to be numbered after the others
			Queue<Note> NotesPending = new LinkedList<Note>();
			String strSrl = "";
			int intSrl = 1;
			for (int i = 0; i < Notes.size(); i++) {
				Note Note = Notes.get(i);
				if (HasParent || !Note.getMarked()) {
					// Example with MarkedToBottom: siblings [M, U1, U2] print U1 as 1 and U2 as 2,
					// then the queued M as 3, each followed by its subtree.
					if (!MarkedToBottom || !Note.getMarked()) {
						if (strSrl_ParentSrl.length() > 0) {
							strSrl = strSrl_ParentSrl + ".";
						} else {
							strSrl = strSrl_ParentSrl;
						}

						strSrl += String.valueOf(intSrl);

						intSrl++;

						text.append(strSrl);
						text.append(" - ");
						text.append(Note.getText(context, SP, true));

						getAllNotesText(context, SP, text, strSrl,
								Note.getChildren(), HasParent, MarkedToBottom);
					} else {
						NotesPending.add(Note);
					}
				}
			}

			// j fixes the count before the loop, since remove() shrinks the queue on each pass.
			for (int i = 0, j = NotesPending.size(); i < j; i++) {
				Note Note = NotesPending.remove();

				if (strSrl_ParentSrl.length() > 0) {
					strSrl = strSrl_ParentSrl + ".";
				} else {
					strSrl = strSrl_ParentSrl;
				}

				strSrl += String.valueOf(intSrl);

				intSrl++;

				text.append(strSrl);
				text.append(" - ");
				text.append(Note.getText(context, SP, true));

				getAllNotesText(context, SP, text, strSrl,
						Note.getChildren(), HasParent, MarkedToBottom);
			}
		}
	}

	/**
	 * Writes the completed notes under the category title and returns whether there were any.
	 */
	public boolean getCompletedNotesText(Context context,
			SharedPreferences SP, StringBuilder text, boolean UnderOneCatAlready) {
		List<Note> NotesToGo = new ArrayList<Note>();
		for (Note Note1 : mNotesCurrentOrder) {
			if (Note1.getParent() == null) {
				NotesToGo.add(Note1);
			}
		}

		List<Note> CompletedNotes = new ArrayList<Note>();

		traverseMarkedNotes(NotesToGo, CompletedNotes);

		if (CompletedNotes.size() > 0) {
			if (!UnderOneCatAlready) {
				text.append("\n\n");
			}
			text.append(mTitle);
			text.append("\n\n");

			getAllNotesText(context, SP, text, "", CompletedNotes,
					true, false);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Descends only through unmarked notes and stops at the first marked one on each path, so a
	 * marked note's descendants are not listed separately; getAllNotesText then writes them
	 * beneath it.
	 */
	private void traverseMarkedNotes(List<Note> NavigationNotes,
			List<Note> notesIndented) {
		for (Note Note1 : NavigationNotes) {
			if (Note1.getMarked()) {
				notesIndented.add(Note1);
			} else {
				traverseMarkedNotes(Note1.getChildren(), notesIndented);
			}
		}
	}

	/**
	 * Writes an optional title line and a blank line, then one line per note numbered by its list
	 * index plus one, with no nesting; HasParent false skips marked notes.
	 */
	public static void getAllNotesText(Context context, SharedPreferences SP,
			StringBuilder text, List<Note> notes, String title,
			boolean HasParent) {
		if (!title.isEmpty()) {
			text.append(title);
			text.append("\n");
		}

		if (notes.size() > 0) {
			if (!title.isEmpty()) {
				text.append("\n");
			}

			for (int i = 0; i < notes.size(); i++) {
				Note Note = notes.get(i);
				if (HasParent || !Note.getMarked()) {
					text.append(i + 1);
					text.append(" - ");
					text.append(Note.getText(context, SP, true));
				}
			}
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public NoteBook getNoteBook() {
		return mNoteBook;
	}

	public void setNoteBook(NoteBook Notebook) {
		mNoteBook = Notebook;
	}

	public SortBy getSortBy() {
		return mSortBy;
	}

	/**
	 * Recursion happens only if the note was in the manual-order list; when it is missing, false
	 * is returned and neither list changes. The note's own child links are left as they are.
	 */
	public boolean removeNoteAndChildren(Note NoteToBeDeleted) {
		if (mNotesCurrentOrder.remove(NoteToBeDeleted)) {
			mNotes.remove(NoteToBeDeleted);
			for (Note child : NoteToBeDeleted.getChildren()) {
				removeNoteAndChildren(child);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inserts the note and its descendants at the top of both lists in depth-first order, sharing
	 * one counter so each recursive call continues from the last slot. Example: A with children B
	 * (which has child C) and D fills slots 0 to 3 as A, B, C, D.
	 */
	public void addNoteAndChildren(Note NoteToBeInserted) {
		int[] position = { 0 };
		addNoteAndChildren(NoteToBeInserted, position);
	}

	private void addNoteAndChildren(Note NoteToInsert, int[] position) {
		NoteToInsert.setCategory(this);
		mNotesCurrentOrder.add(position[0], NoteToInsert);
		mNotes.add(position[0], NoteToInsert);

		for (Note child : NoteToInsert.getChildren()) {
			position[0]++;
			addNoteAndChildren(child, position);
		}
	}

	/**
	 * Passing ORDER makes the sorter apply whichever order mSortBy now names; switching to ORDER
	 * sorts nothing, as the manual list already holds that order. Returns false when the mode is
	 * unchanged.
	 */
	public boolean setSortBy(SortBy sortBy) {
		if (mSortBy != sortBy) {
			mSortBy = sortBy;
			reSortIfRequired(SortBy.ORDER);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return false if in order and can not be sorted
	 */
	public boolean reSortIfRequired(SortBy NewSortBy) {
		// mNotes is sorted only in a sorted mode and only when NewSortBy is that mode or ORDER;
		// anything else returns false.
		boolean result = false;
		if (mSortBy != SortBy.ORDER) {
			result = reSortIfRequired(NewSortBy, mSortBy, mNotes);
		}
		return result;
	}

	/**
	 * Sorts a copy with the stable Arrays.sort and writes it back into the same list object, so
	 * holders of the reference see the new order. Returns true only when a comparator ran; an
	 * empty list or ORDER mode gives false.
	 */
	public static boolean reSortIfRequired(SortBy NewSortBy,
			SortBy CurrentSortBy, List<Note> NotesReference) {
		boolean result = false;

		if (NotesReference.size() == 0) {
			return false;
		}

		switch (CurrentSortBy) {
		case DUEDATE:
			if (NewSortBy == SortBy.DUEDATE || NewSortBy == SortBy.ORDER) {
				Note[] sortedNotes = NotesReference.toArray(new Note[0]);
				Arrays.sort(sortedNotes, new Comparator<Note>() {
					public int compare(Note t1, Note t2) {
						Calendar tuedate = null, tuedate1 = null;
						int ad[];
						int ad1[];

						// A note counts as dated by getDueDateOrig; without a due time its date is
						// taken as 23:59:59, so on the same day timed notes come before untimed
						// ones.
						if (t1.getDueDateOrig() != null) {
							ad1 = t1.getDueDate();
							if (t1.isDueTimeSet()) {
								tuedate = (Calendar) t1.getDueTime().clone();
							} else {
								tuedate = Calendar.getInstance();
								tuedate.set(ad1[2], ad1[1], ad1[0], 23, 59, 59);
								tuedate.set(Calendar.MILLISECOND, 0);
							}
						}

						if (t2.getDueDateOrig() != null) {
							ad = t2.getDueDate();
							if (t2.isDueTimeSet()) {
								tuedate1 = (Calendar) t2.getDueTime().clone();
							} else {
								tuedate1 = Calendar.getInstance();
								tuedate1.set(ad[2], ad[1], ad[0], 23, 59, 59);
								tuedate1.set(Calendar.MILLISECOND, 0);
							}
						}

						// Dated notes come before undated ones.
						if (tuedate != null && tuedate1 == null) {
							return -1;
						} else if (tuedate == null && tuedate1 != null) {
							return 1;
						} else if (tuedate == null) {// neither has a due date
							// Among undated notes an ancestor sorts before its descendant;
							// unrelated notes compare equal and keep their previous order because
							// the sort is stable.
							Note p;

							// check if t2 is an ancestor of t1
							boolean IsAParent = false;
							p = t1.getParent();
							while (p != null) {
								if (p == t2) {
									IsAParent = true;
									break;
								}
								p = p.getParent();
							}

							if (IsAParent) {
								return 1;
							}

							// check if t1 is an ancestor of t2
							p = t2.getParent();
							while (p != null) {
								if (p == t1) {
									IsAParent = true;
									break;
								}
								p = p.getParent();
							}

							if (IsAParent) {
								return -1;
							} else {
								// if at the same level, then the order number
								// will finalize it
								return 0;
							}
						} else {
							long tdate = tuedate.getTimeInMillis();
							long tdate1 = tuedate1.getTimeInMillis();

							if (tdate > tdate1) {
								return 1;
							} else if (tdate1 > tdate) {
								return -1;
							} else {
								return 0;
							}
						}
					}
				});

				NotesReference.clear();
				NotesReference.addAll(Arrays.asList(sortedNotes));

				result = true;
			}
			break;
		case URGENT:
			if (NewSortBy == SortBy.URGENT || NewSortBy == SortBy.ORDER) {
				Note[] sortedNotes = NotesReference.toArray(new Note[0]);
				Arrays.sort(sortedNotes, new Comparator<Note>() {
					public int compare(Note t1, Note t2) {
						boolean t1u, t2u;

						// Urgent unmarked notes come first; when neither or only one of the pair
						// is urgent-and-unmarked, an urgent marked note still beats a non-urgent
						// one. Remaining ties fall through to the ancestor check.
						t1u = (t1.getUrgent() && !t1.getMarked());
						t2u = (t2.getUrgent() && !t2.getMarked());

						if (t1u && !t2u) {
							return -1;
						} else if (!t1u && t2u) {
							return 1;
						} else if (!t1u) {
							t1u = t1.getUrgent();
							t2u = t2.getUrgent();

							if (t1u && !t2u) {
								return -1;
							} else if (!t1u && t2u) {
								return 1;
							}
						}

						Note p;

						// check if t2 is an ancestor of t1
						boolean IsAParent = false;
						p = t1.getParent();
						while (p != null) {
							if (p == t2) {
								IsAParent = true;
								break;
							}
							p = p.getParent();
						}

						if (IsAParent) {
							return 1;
						}

						// check if t1 is an ancestor of t2
						p = t2.getParent();
						while (p != null) {
							if (p == t1) {
								IsAParent = true;
								break;
							}
							p = p.getParent();
						}

						if (IsAParent) {
							return -1;
						} else {
							// if at the same level, then the order number will
							// finalize it
							return 0;
						}
					}
				});

				NotesReference.clear();
				NotesReference.addAll(Arrays.asList(sortedNotes));

				result = true;
			}
			break;
		case ALPHABETIC:
			if (NewSortBy == SortBy.ALPHABETIC || NewSortBy == SortBy.ORDER) {
				Note[] sortedNotes = NotesReference.toArray(new Note[0]);
				Arrays.sort(sortedNotes, new Comparator<Note>() {
					public int compare(Note t1, Note t2) {
						String t1s = t1.getTitleMultiLine();
						String t2s = t2.getTitleMultiLine();
						String t1so = t1.getNotesMultiLine();
						String t2so = t2.getNotesMultiLine();

						// Notes with a title come first, compared case-insensitively; two untitled
						// notes are compared by their notes text.
						if (!t1s.isEmpty() && t2s.isEmpty()) {
							return -1;
						} else if (t1s.isEmpty() && !t2s.isEmpty()) {
							return 1;
						} else if (!t1s.isEmpty()) {
							return t1s.compareToIgnoreCase(t2s);
						} else {
							return t1so.compareToIgnoreCase(t2so);
						}
					}
				});

				NotesReference.clear();
				NotesReference.addAll(Arrays.asList(sortedNotes));

				result = true;
			}
			break;
		case ORDER:
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Linear search by note id in the list for the current mode; -1 when absent.
	 */
	public int getNoteIndex(long NoteId) {
		if (mSortBy == SortBy.ORDER) {
			for (int i = 0; i < mNotesCurrentOrder.size(); i++) {
				if (mNotesCurrentOrder.get(i).getId() == NoteId) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < mNotes.size(); i++) {
				if (mNotes.get(i).getId() == NoteId) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Scans mNotes for a note that has a due time and a reminder type other than DONT_REMIND.
	 */
	public boolean isReminderSet() {
		for (Note Note1 : mNotes) {
			if (Note1.isDueTimeSet() && Note1.getReminderType() != Note.ReminderType.DONT_REMIND) {
				return true;
			}
		}
		return false;
	}
}
