/*
 * Shows a two-page dialog for a fired reminder. The first page either snoozes the note by a preset
 * or custom number of minutes, or moves its reminder to a lead time before the due time. The
 * second page embeds a ReminderDialog view that edits a scratch Note for rescheduling. Tapping a
 * preset row applies it at once. The custom row swaps the list for spinners, whose values the OK
 * button later reads. Results go through DataProvider's shared instance when it knows the account,
 * and otherwise through its static, context-based methods.
 */
package com.rensabex.whendo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SnoozeDialog extends AlertDialog {
	// Order matches the entries of the snooze list
	private enum SnoozeType {
		FIFTEEN_MINS, THIRTY_MINS, ONE_HR, TWO_HR, THREE_HR, ONE_DAY, CUSTOM
	}

	// Order matches the entries of the remind list
	private enum RemindType {
		ON_TIME, FIFTEEN_MINS, THIRTY_MINS, ONE_HR, TWO_HR, THREE_HR, CUSTOM
	}



	/**
	 * A value of -1, like a null account name, makes snoozeNote, remindNote and setReminder skip
	 * storage entirely.
	 */
	private long mNoteId;
	private String mAccountName;
	/**
	 * Due time in epoch milliseconds; remindNote subtracts the chosen lead minutes from it.
	 */
	private long mDueTime;
	/**
	 * Scratch note holding only due date, reminder and repeat. getReminderListener overwrites
	 * these fields and setReminder persists them.
	 */
	private Note mNote;
	/**
	 * These views are set when the pager instantiates page 0 and stay null before that. The type
	 * and number spinners are set only once setCustom has run.
	 */
	private ListView mListView = null;
	private MyRadioAdapter mRadioAdapter = null;
	private View mCustomView = null;
	private Spinner mSpinnerType, mSpinnerNumber, mSpinnerDueChoice = null;
	private TextView mSummary = null;


	public SnoozeDialog(final AppCompatActivity context, long note_id, String account_name, long due_time, String remind_type, String repeat_type) {
		super(context);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(due_time);
		mNote = new Note("", "");
		// Day, zero-based month and year come from the same Calendar as due_time, so the date
		// array and the millisecond time agree.
		mNote.setDueDate(new int[]{c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)}, true, due_time);
		mNote.setReminderType(remind_type);
		mNote.setRepeatTypeAndMask(repeat_type);

		mNoteId = note_id;
		mAccountName = account_name;
		mDueTime = due_time;

		// Assigned before inflating because getSnoozeView hands this listener to MyRadioAdapter
		// when the pager builds page 0. The row position indexes SnoozeType when the due-choice
		// spinner is at 0, and RemindType otherwise. For example, position 2 with choice 0 gives
		// ONE_HR, a 60-minute snooze, and then closes the dialog. A remind that lands in the past
		// leaves the dialog open.
		mSnoozeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (int) v.getTag();
				mListView.setItemChecked(pos, true);
				if (mSpinnerDueChoice != null) {
					if (mSpinnerDueChoice.getSelectedItemPosition() == 0) {
						SnoozeType snooze = SnoozeType.values()[pos];
						if (snooze == SnoozeType.CUSTOM) {
							setCustom();
						} else {
							snoozeNote(getSnooze(snooze, Note.ReminderTypeCustom.DONT_REMIND, 0));
							dismiss();
						}
					} else {
						RemindType remind = RemindType.values()[pos];
						if (remind == RemindType.CUSTOM) {
							setCustom();
						} else {
							if (remindNote(getRemind(remind, Note.ReminderTypeCustom.DONT_REMIND, 0))) {
								dismiss();
							}
						}
					}
				}
			}
		};

		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.snooze_dialog, null);
		final SnoozePagerAdapter snoozePagerAdapter = new SnoozePagerAdapter();
		final SnoozeViewPager viewPager = contentView.findViewById(R.id.pager);
		viewPager.setAdapter(snoozePagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				// OK is always shown on the reschedule page. Back on page 0 it is hidden only
				// while the custom spinners are not showing.
				if (position == 1) {
					getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				} else if (position == 0 && mCustomView.getVisibility() == View.GONE) {
					getButton(BUTTON_POSITIVE).setVisibility(View.GONE);
				}
			}
		});

		setView(contentView);
		setTitle(R.string.snooze);
		// A null dialog listener plus the View listener attached in onShow lets a click return
		// without dismissing. The remind path relies on this when its time has already passed.
		this.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);

		this.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton has no button until the dialog is shown, so the handler is attached
				// here.
				getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (viewPager.getCurrentItem() == 0) {
							// One-element array used as an out-parameter that receives the custom
							// count.
							int[] snoozeNum = new int[1];
							Note.ReminderTypeCustom snoozeCustom = getSnoozeTypeCustom(snoozeNum);
							if (mSpinnerDueChoice != null) {
								if (mSpinnerDueChoice.getSelectedItemPosition() == 0) {
									snoozeNote(SnoozeDialog.this.getSnooze(SnoozeType.CUSTOM, snoozeCustom, snoozeNum[0]));
								} else {
									if (!remindNote(SnoozeDialog.this.getRemind(RemindType.CUSTOM, snoozeCustom, snoozeNum[0]))) {
										return;
									}
								}
							}
						} else {
							// Page 1 saves whatever mNote currently holds, as last updated by the
							// embedded ReminderDialog.
							setReminder();
						}
						dismiss();
					}
				});
			}
		});

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Every dismissal, whether by a preset, OK or back, also finishes the hosting
				// activity.
				context.finish();
			}
		});

		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * Replaces the list with the custom spinners and shows OK. The summary text is 14 or 16 sp
	 * depending on the list font preference. Adapters are rebuilt on every call, and the spinners'
	 * selection listeners keep the summary current.
	 */
	private void setCustom() {
		Context context = getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String listFontSize = prefs.getString("prefs_list_font_size", "1");
		int textSize = listFontSize.equals("1") ? 16 : 18;

		getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
		mCustomView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		mSpinnerType = mCustomView.findViewById(R.id.spinner_pick_type);
		mSpinnerNumber = mCustomView.findViewById(R.id.spinner_pick_number);
		mSummary = mCustomView.findViewById(R.id.remind_summary);
		mSummary.setTextSize(textSize - 2);

		MySpinnerAdapter<String> type_adapter = new MySpinnerAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.reminder_type));
		type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerType.setAdapter(type_adapter);
		mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				setSummary();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Values run 1 to 365, so number position p means count p + 1, which is what
		// getSnoozeTypeCustom reads back.
		Integer[] numbers = new Integer[365];
		for (int i = 0; i < 365; i++) {
			numbers[i] = i + 1;
		}
		MySpinnerAdapter<Integer> num_adapter = new MySpinnerAdapter<>(context, android.R.layout.simple_spinner_item, numbers);
		num_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerNumber.setAdapter(num_adapter);
		mSpinnerNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				setSummary();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Resetting both spinners to their first entry fires the selection listeners, which fill
		// in the initial summary.
		mSpinnerType.setSelection(0);
		mSpinnerNumber.setSelection(0);
	}

	/**
	 * Leaves the summary empty when no custom unit applies. Otherwise it formats the text as a
	 * snooze or a remind according to the due-choice spinner.
	 */
	private void setSummary() {
		if (mSummary != null) {
			int[] snoozeNum = new int[1];
			Note.ReminderTypeCustom snoozeCustom = getSnoozeTypeCustom(snoozeNum);
			String summary = "";
			if (snoozeCustom != Note.ReminderTypeCustom.DONT_REMIND && mSpinnerDueChoice != null) {
				if (mSpinnerDueChoice.getSelectedItemPosition() == 0) {
					summary = DateTimeUtility.formatSnoozeType(snoozeCustom, snoozeNum[0], getContext());
				} else {
					summary = DateTimeUtility.formatRemindType(snoozeCustom, snoozeNum[0], getContext());
				}
			}
			mSummary.setText(summary);
		}
	}

	/**
	 * Writes the count into snoozeNum[0], defaulting to 1, and maps type positions 0, 1 and 2 to
	 * minutes, hours and days. Any other position, or spinners not yet built, yields DONT_REMIND.
	 * Example: type 1 with number position 4 gives CUSTOM_HR and 5.
	 */
	private Note.ReminderTypeCustom getSnoozeTypeCustom(int[] snoozeNum) {
		snoozeNum[0] = 1;
		if (mSpinnerType != null) {
			snoozeNum[0] = mSpinnerNumber.getSelectedItemPosition() + 1;
			int type = mSpinnerType.getSelectedItemPosition();
			if (type == 0) {
				return Note.ReminderTypeCustom.CUSTOM_MINS;
			} else if (type == 1) {
				return Note.ReminderTypeCustom.CUSTOM_HR;
			} else if (type == 2) {
				return Note.ReminderTypeCustom.CUSTOM_DAY;
			}
		}
		return Note.ReminderTypeCustom.DONT_REMIND;
	}

	/**
	 * The snooze is a count of minutes, handed to the account-aware instance or to the static
	 * fallback.
	 */
	private void snoozeNote(int snooze) {
		if (mAccountName != null && mNoteId != -1) {
			DataProvider dataProvider = DataProvider.getInstance();
			if (dataProvider != null && dataProvider.isAccount(mAccountName)) {
				dataProvider.snoozeNote(mNoteId, snooze);
			} else {
				DataProvider.snoozeNote(getContext(), mNoteId, mAccountName, snooze);
			}
		}
	}

	/**
	 * Converts a choice into minutes. A custom count is scaled by its unit: CUSTOM_DAY with 3
	 * gives 3 * 60 * 24 = 4320. DONT_REMIND gives 0.
	 */
	private int getSnooze(SnoozeType snooze, Note.ReminderTypeCustom type, int number) {
		switch (snooze) {
			case FIFTEEN_MINS:
				return 15;
			case THIRTY_MINS:
				return 30;
			case ONE_HR:
				return 60;
			case TWO_HR:
				return 120;
			case THREE_HR:
				return 180;
			case ONE_DAY:
				return 24 * 60;
			case CUSTOM:
				switch (type) {
					case CUSTOM_MINS:
						break;
					case CUSTOM_HR:
						number = number * 60;
						break;
					case CUSTOM_DAY:
						number = number * 60 * 24;
						break;
					default:
						return 0;
				}
				return number;
			default:
				break;
		}
		return 0;
	}

	/**
	 * The alarm time is the due time minus the lead minutes. If that moment has already passed, a
	 * toast is shown, nothing is stored and false is returned. Example: due at 10:00 with a
	 * 30-minute lead gives 9:30, so at 9:40 the request is refused.
	 */
	private boolean remindNote(int remind) {
		Calendar current = Calendar.getInstance();
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(mDueTime);
		alarm.add(Calendar.MINUTE, -remind);
		if (current.after(alarm)) {
			Toast.makeText(getContext(), getContext().getString(R.string.no_alarm_set), Toast.LENGTH_LONG).show();
			return false;
		}

		if (mAccountName != null && mNoteId != -1) {
			DataProvider dataProvider = DataProvider.getInstance();
			if (dataProvider != null && dataProvider.isAccount(mAccountName)) {
				dataProvider.remindNote(mNoteId, remind);
			} else {
				DataProvider.remindNote(getContext(), mNoteId, mAccountName, remind);
			}
		}
		return true;
	}

	/**
	 * Same minute conversion as getSnooze, minus the one-day preset. ON_TIME has no case here, so
	 * it falls through to return 0: a reminder exactly at the due time.
	 */
	private int getRemind(RemindType remind, Note.ReminderTypeCustom type, int number) {
		switch (remind) {
			case FIFTEEN_MINS:
				return 15;
			case THIRTY_MINS:
				return 30;
			case ONE_HR:
				return 60;
			case TWO_HR:
				return 120;
			case THREE_HR:
				return 180;
			case CUSTOM:
				switch (type) {
					case CUSTOM_MINS:
						break;
					case CUSTOM_HR:
						number = number * 60;
						break;
					case CUSTOM_DAY:
						number = number * 60 * 24;
						break;
					default:
						return 0;
				}
				return number;
			default:
				break;
		}
		return 0;
	}

	/**
	 * A reminder time already in the past only raises a toast; the note is still saved afterwards.
	 */
	private void setReminder() {
		if (mAccountName != null && mNoteId != -1) {
			Calendar cal = mNote.getReminderTimeWithoutSnooze();
			if (cal != null) {
				Calendar now = Calendar.getInstance();
				if (now.after(cal)) {
					Toast.makeText(getContext(), getContext().getString(R.string.no_alarm_set), Toast.LENGTH_LONG).show();
				}
			}

			DataProvider dataProvider = DataProvider.getInstance();
			if (dataProvider != null && dataProvider.isAccount(mAccountName)) {
				dataProvider.reminderNote(mNoteId, mNote);
			} else {
				DataProvider.reminderNote(getContext(), mNoteId, mAccountName, mNote);
			}
		}
	}

	/**
	 * Provides exactly two pages, snooze and reschedule. mViews keeps each live page by position
	 * so SnoozeViewPager can measure them.
	 */
	private class SnoozePagerAdapter extends PagerAdapter {
		private SparseArray<View> mViews = null;

		SnoozePagerAdapter() {
			mViews = new SparseArray<>();
		}

		public View getItem(int position) {
			return mViews.get(position);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View page;
			if (position == 0) {
				page = getSnoozeView(inflater, container);
			} else {
				page = getRescheduleView();
			}

			container.addView(page);
			mViews.put(position, page);

			return page;
		}

		private List<String> getSnoozeArray() {
			Context context = getContext();
			String[] snoozeArray = context.getResources().getStringArray(R.array.snooze_list);
			List<String> list = new ArrayList<>(snoozeArray.length + 1);
			list.addAll(Arrays.asList(snoozeArray));
			// The custom entry is appended after the resource entries, so it is always the final
			// row.
			list.add(context.getString(R.string.custom) + "...");
			return list;
		}

		private List<String> getRemindArray() {
			Context context = getContext();
			String[] remindArray = context.getResources().getStringArray(R.array.remind_list);
			List<String> list = new ArrayList<>(remindArray.length + 2);
			// "On time" goes first and custom last, so both ends line up with RemindType's first
			// and last constants.
			list.add(context.getString(R.string.on_time_caps));
			list.addAll(Arrays.asList(remindArray));
			list.add(context.getString(R.string.custom) + "...");
			return list;
		}

		private View getSnoozeView(LayoutInflater inflater, ViewGroup parent) {
			Context context = getContext();
			View view = inflater.inflate(R.layout.snooze_remind, parent, false);

			mRadioAdapter = new MyRadioAdapter(context, 0, getSnoozeArray(), mSnoozeListener);

			mListView = view.findViewById(R.id.remind_list);
			mListView.setItemsCanFocus(false);
			mListView.setAdapter(mRadioAdapter);

			mCustomView = view.findViewById(R.id.custom);
			mCustomView.setVisibility(View.GONE);

			mSpinnerDueChoice = view.findViewById(R.id.spinner_due_choice);
			MySpinnerAdapter<String> due_adapter = new MySpinnerAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.snooze_choice));
			due_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerDueChoice.setAdapter(due_adapter);
			mSpinnerDueChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// While the list is showing, switching between snooze and remind swaps its
					// rows. In custom mode the spinner values carry over and only the summary
					// wording changes.
					if (mListView.getVisibility() == View.VISIBLE) {
						mRadioAdapter.clear();
						mRadioAdapter.addAll(pos == 0 ? getSnoozeArray() : getRemindArray());
						mRadioAdapter.notifyDataSetChanged();
					} else {
						setSummary();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			mSpinnerDueChoice.setSelection(0);

			return view;
		}

		/**
		 * ReminderDialog needs an Activity, so the context is unwrapped through one
		 * ContextThemeWrapper level if needed. Without an Activity no page view is produced.
		 */
		private View getRescheduleView() {
			Context context = getContext();
			Activity activity = null;
			if (context instanceof Activity) {
				activity = (Activity) context;
			} else if (context instanceof ContextThemeWrapper) {
				Context ctx = ((ContextThemeWrapper) context).getBaseContext();
				if (ctx instanceof Activity) {
					activity = (Activity) ctx;
				}
			}

			return (activity != null)? new ReminderDialog(activity, mNote, null, getReminderListener()).getMainView() : null;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// Each page's key object is the page view itself.
			return view.equals(object);
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Removing the cached view keeps destroyed pages out of SnoozeViewPager's height
			// calculation.
			mViews.remove(position);
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getContext().getString(R.string.snooze);
			} else {
				return getContext().getString(R.string.reschedule);
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	private View.OnClickListener mSnoozeListener = null;

	/**
	 * Copies the picked date, repeat and reminder into mNote only. Nothing is stored until OK is
	 * pressed on page 1. A null Calendar clears the due date array.
	 */
	private ReminderDialog.OnReminderSelectedListener getReminderListener() {
		return new ReminderDialog.OnReminderSelectedListener() {
			@Override
			public void reminderSelected(Calendar cal, boolean date_only, Note.RepeatType rep_type, Note.RepeatTypeCustom rep_custom, List<Object> rep_wdays, Note.ReminderType rem_type, Note.ReminderTypeCustom rem_custom, int special_rem_num, boolean remind_enabled) {
				int[] due_date = cal != null ? new int[]{cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR)} : null;
				mNote.setDueDate(due_date, date_only, cal);
				mNote.setRepeatType(rep_type, rep_custom, rep_wdays);
				mNote.setReminderType(rem_type, rem_custom, special_rem_num);
			}
		};
	}

	// ViewPager that sizes its height to the tallest page, computed once and cached
	public static class SnoozeViewPager extends ViewPager {
		/**
		 * Cached content height, where 0 means not yet computed. Once set it is never recomputed,
		 * so later measures are capped at min(available size, mHeight).
		 */
		private int mHeight = 0;

		public SnoozeViewPager(Context context) {
			super(context);
		}

		public SnoozeViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			int height = 0;
			int mode = MeasureSpec.getMode(heightSpec);
			int size = MeasureSpec.getSize(heightSpec);
			if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
				if (mHeight == 0) {
					super.onMeasure(widthSpec, heightSpec);
					int decorHeight = 0;
					for (int i = 0; i < getChildCount(); i++) {
						View child = getChildAt(i);
						LayoutParams lp = (LayoutParams) child.getLayoutParams();
						if (lp != null && lp.isDecor) {
							int vgrav = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
							boolean consumeVertical = vgrav == Gravity.TOP || vgrav == Gravity.BOTTOM;
							if (consumeVertical) {
								decorHeight += child.getMeasuredHeight();
							}
						}
					}

					SnoozePagerAdapter adapter = (SnoozePagerAdapter) getAdapter();
					for (int i = 0; i < adapter.getCount(); i++) {
						ViewGroup child = (ViewGroup) adapter.getItem(i);
						if (child != null) {
							int h = 0;
							View v = child.getChildAt(1);
							// The snooze page is read as a header at index 0 and a list at index
							// 1. Its height is the list's unbounded measured height times its item
							// count, plus the header. Example: 7 rows measuring 48 each give 336
							// plus padding and header.
							if (v instanceof ListView && v.getVisibility() == VISIBLE) {
								ListView lv = (ListView) v;
								if (lv.getAdapter() != null) {
									int count = lv.getAdapter().getCount();
									v.measure(0, 0);
									h += (count * v.getMeasuredHeight());
									h += lv.getPaddingBottom();
									h += lv.getPaddingTop();
								}
								v = child.getChildAt(0);
								v.measure(0, 0);
								h += v.getMeasuredHeight();
								h += v.getPaddingBottom();
								h += v.getPaddingTop();
							} else {
								child.measure(0, 0);
								h += child.getMeasuredHeight();
								h += child.getPaddingBottom();
								h += child.getPaddingTop();
							}
							if (h > height) {
								height = h;
							}
						}
					}
					height += decorHeight;
					height += getPaddingBottom();
					height += getPaddingTop();
					mHeight = height;
					// The original mode is kept, so an AT_MOST parent still bounds the result.
					heightSpec = MeasureSpec.makeMeasureSpec(mHeight, mode);
				} else {
					heightSpec = MeasureSpec.makeMeasureSpec(Math.min(size, mHeight), mode);
				}
			}
			super.onMeasure(widthSpec, heightSpec);
		}
	}
}
