/*
 * A ViewPager that holds UI state handed to it by its callers and puts that state back onto one
 * page fragment during the next layout pass. Either setDirty overload stores the state and raises
 * a dirty flag. The next onLayout clears the flag, looks up the fragment at the stored index
 * through the adapter, and applies the state. Note pages get their text, selection, batch mode,
 * reminder dialog and scroll. Home pages get action mode, their dialogs and list scroll. The pager
 * can also keep its current page across a state restore, and it swallows exceptions thrown while
 * measuring and handling touches.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private boolean mReminderDialogShown;
    private boolean mKeyboardOpen,mKeyboardOpen2;
    private int mIndex;
    private int mStart, mEnd, mScrollx, mScrolly;
    private String mTitle, mNotes;
    /**
     * Raised by either setDirty and cleared by the first onLayout that sees it, so each batch of
     * stored state is applied once.
     */
    private boolean mDirtyLayout = false;
    /**
     * When true, onRestoreInstanceState goes back to the page that was showing before the restore.
     */
    private boolean mDontRestore = false;

    private boolean mIsActionMode;
    private int[] mListScrollY;
    private int[] mListSelectedIndexes;
    private Toolbar mToolbarBottom;
    private ConfirmDialog mDeleteDialog;
    private AlertDialog mMoveDialog;
    private ReminderDialog mRemindDialog;
    private HomeFragment.MyMultiListener2 mMoveListener;

    private boolean mIsBatchMode;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyViewPager(Context context) {
        super(context);
    }

    /**
     * Stores note-page state for the next onLayout and applies nothing now. start and end are
     * shared by the title and note fields, whichever one gets focus. A start of -1 means there is
     * no selection to restore.
     */
    public void setDirty(int index, boolean keyboardOpen, boolean keyboardOpen2,
                         int start, int end, int scrollx, int scrolly,
                         boolean reminderDialogShown,String title, String note, boolean batchMode){
        mDirtyLayout = true;
        mIndex = index;
        mKeyboardOpen = keyboardOpen;
        mKeyboardOpen2 = keyboardOpen2;
        mStart = start;
        mEnd = end;
        mScrollx = scrollx;
        mScrolly = scrolly;
        mReminderDialogShown = reminderDialogShown;
        mTitle = title;
        mNotes = note;
        mIsBatchMode = batchMode;
    }

    /**
     * Stores home-page state. Only mIndex is shared with the other overload, so fields set by the
     * other overload keep their old values. The arrays are kept as references and are not copied.
     */
    public void setDirty(int index, boolean isActionMode,
                         int[] listSelectedIndexes, int[] listScrollY,
                         Toolbar toolbarBottom, ConfirmDialog deleteDialog, AlertDialog moveDialog,
                         HomeFragment.MyMultiListener2 moveListener, ReminderDialog remindDialog){
        mDirtyLayout = true;
        mIndex = index;
        mIsActionMode = isActionMode;
        mListScrollY = listScrollY;
        mListSelectedIndexes = listSelectedIndexes;
        mToolbarBottom = toolbarBottom;
        mDeleteDialog = deleteDialog;
        mMoveDialog = moveDialog;
        mMoveListener = moveListener;
        mRemindDialog = remindDialog;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        ScrollView scrollView = null;

        if (mDirtyLayout) {
            mDirtyLayout = false;
            PagerAdapter pagerAdapter = getAdapter();

            // Only the branch that matches the adapter's type runs. With any other adapter, the
            // stored state is dropped because the flag is already cleared.
            if(pagerAdapter instanceof NoteSectionsPagerAdapter) {
                NoteSectionsPagerAdapter adapter = (NoteSectionsPagerAdapter) pagerAdapter;

                NoteFragment fragment = adapter.getFragment(mIndex);
                if (fragment != null) {
                   EditText title= fragment.getNotesTextViewTitle();
                   EditText note= fragment.getNotesTextViewNotes();
                   scrollView = fragment.getNotesTextViewScroll();

                    if (title != null){
                        title.setText(mTitle);
                        // mKeyboardOpen focuses the title and mKeyboardOpen2 focuses the note. If
                        // both are true, the note asks for focus last.
                        if (mKeyboardOpen) {
                            title.requestFocus();
                            // For example, start 3 and end 7 select characters 3 to 6 of the text
                            // that was just restored. Both values must fit within that text's
                            // length.
                            if (mStart != -1) title.setSelection(mStart, mEnd);
                        }
                    }

                    if(note != null){
                        note.setText(mNotes);
                        if(mKeyboardOpen2) {
                            note.requestFocus();
                            if (mStart != -1) note.setSelection(mStart, mEnd);
                        }
                    }

                    // toggleBatchMode flips the mode, so it is called only when the fragment's
                    // mode differs from the saved one.
                    if(mIsBatchMode != fragment.isBatchMode()){
                        fragment.toggleBatchMode();
                    }

                    if(mReminderDialogShown) {
                        fragment.showReminderDialog();
                    }

                    // The scroll is set here, and set again after super.onLayout so that it still
                    // holds once the children have been laid out.
                    if(scrollView != null) scrollView.scrollTo(mScrollx, mScrolly);
                }
            }
            else if(pagerAdapter instanceof HomeSectionsPagerAdapter){
                HomeSectionsPagerAdapter adapter = (HomeSectionsPagerAdapter) pagerAdapter;
                HomeFragment fragment = adapter.getFragment(mIndex);
                if(fragment != null) {
                    if(mIsActionMode) {
                        // This needs mToolbarBottom to be non-null whenever mIsActionMode was
                        // saved as true.
                        mToolbarBottom.setOnMenuItemClickListener(fragment);
                        fragment.startActionMode(mListSelectedIndexes,  true);
                        if(mDeleteDialog != null)fragment.setDeleteDialog(mDeleteDialog);
                        if(mMoveDialog != null)fragment.setMoveDialog(mMoveDialog, mMoveListener);
                        if(mRemindDialog != null)fragment.setReminderDialog(mRemindDialog, mListSelectedIndexes);
                    }
                    // List scroll is restored whether or not action mode was active.
                    fragment.setScrollPosition(mListScrollY);
                }
            }
        }

        super.onLayout(changed, l, t, r, b);
        if(scrollView != null)scrollView.scrollTo(mScrollx, mScrolly);

    }

    public void setDontRestore(boolean dontRestore){
        mDontRestore = dontRestore;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The current page is read before super restores state, so that it can be put back without
        // animation when mDontRestore is set.
        int currentItem = getCurrentItem();
        super.onRestoreInstanceState(state);
        if(mDontRestore) this.setCurrentItem(currentItem, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If measuring throws IllegalStateException, the adapter is told its data changed, which
        // makes the pager query its pages again.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any exception here yields false, so the pager does not take the touch stream.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any exception here yields false, which reports the event as not consumed.
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }
}
