/*
 * Stand-in for the app maker's drag-sort list library (com.rensabex.dragdroplistview), which
 * cannot be had. Written from its callers in com.rensabex.whendo.ui.
 *
 * DragSortListView is a ListView whose rows can be dragged by a handle and dropped elsewhere.
 * Each adapter row is wrapped in a DragSortItemView. A touch-down on the row's handle (XML
 * attribute dslv_drag_handle_id) starts a drag; a copy of the row follows the finger, the other
 * rows make room where it would land, the list scrolls when the finger is near its top or bottom,
 * and on release the DropListener is told where from and where to (adapter positions, header rows
 * not counted). The list itself moves no data.
 */
package com.rensabex.dragdroplistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rensabex.whendo.R;

public class DragSortListView extends ListView {

    /** Called on release with the start and end positions; also when they are the same. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Called when a drag begins; the dragged row is still a child of the list then. */
    public interface DragStartListener {
        void dragStarted(int position);
    }

    /** Sets the speed of the scrolling while a row is dragged near the list's top or bottom. */
    public interface DragScrollProfile {
        /**
         * Scroll speed in px per ms. w is how far (0..1) the finger is into the scroll zone, 1 at
         * the list's edge; t is the time in ms since the last scroll step.
         */
        float getSpeed(float w, long t);

        /**
         * Called before each scroll step; returns the step in px to use (positive scrolls toward
         * the top, 0 scrolls not). itemPos is the adapter position of the first (scrolling up) or
         * last (scrolling down) visible row, maxDist the list's inner height, dragDist the height
         * of the scroll zone, thrDist the floating row's height, defaultSpeed the step computed
         * from getSpeed.
         */
        int onScroll(int itemPos, boolean scrollUp, int maxDist, int dragDist, int thrDist, int defaultSpeed);
    }

    /** The controller that makes, moves and drops the floating copy of the dragged row (DragSortController). */
    public interface FloatViewManager {
    }

    /** Part of the list's height, at the top and at the bottom, in which a drag scrolls the list. */
    private static final float SCROLL_ZONE = 0.25f;
    /** Scroll speed (px per ms) at the very edge when no DragScrollProfile is set. */
    private static final float MAX_SCROLL_SPEED = 0.5f;
    /** Time between scroll steps (about one frame). */
    private static final long STEP_MS = 16;

    private final DragSortController mController;
    private ItemAdapter mItemAdapter;
    private DropListener mDropListener;
    private DragStartListener mDragStartListener;
    private DragScrollProfile mScrollProfile;
    private boolean mDragEnabled;

    // Drag state. Positions are list positions (header rows counted); mFloatView is null when no
    // drag is going on.
    private View mFloatView;
    private int mSrcPos;
    private int mSlotPos;
    private int mFloatHeight;
    private int mTouchOffsetY;
    private final Point mFloatLoc = new Point();
    private final Point mTouch = new Point();
    private boolean mScrollPosted;
    private long mLastScrollTime;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        mDragEnabled = a.getBoolean(R.styleable.DragSortListView_dslv_drag_enabled, true);
        mController = new DragSortController(this,
                a.getResourceId(R.styleable.DragSortListView_dslv_drag_handle_id, View.NO_ID),
                a.getBoolean(R.styleable.DragSortListView_dslv_sort_enabled, true));
        a.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mItemAdapter != null)
            mItemAdapter.mAdapter.unregisterDataSetObserver(mItemAdapter.mObserver);
        mItemAdapter = adapter == null ? null : new ItemAdapter(adapter);
        super.setAdapter(mItemAdapter);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragStartListener(DragStartListener listener) {
        mDragStartListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        mScrollProfile = profile;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public FloatViewManager getFloatViewManager() {
        return mController;
    }

    boolean isDragEnabled() {
        return mDragEnabled;
    }

    boolean isDragging() {
        return mFloatView != null;
    }

    /** Starts dragging the row at that list position, touched at (x, y); false if it can't be. */
    boolean startDrag(int position, int x, int y) {
        int headers = getHeaderViewsCount();
        if (mFloatView != null || mItemAdapter == null
                || position < headers || position >= headers + mItemAdapter.getCount())
            return false;
        View item = getChildAt(position - getFirstVisiblePosition());
        if (!(item instanceof DragSortItemView))
            return false;
        mSrcPos = position;
        mSlotPos = position;
        mTouchOffsetY = y - item.getTop();
        if (mDragStartListener != null)
            mDragStartListener.dragStarted(position - headers);
        mFloatView = mController.onCreateFloatView(position);
        mFloatHeight = mFloatView.getHeight();
        // Parents (pager, swipe refresh) must not take the gesture over.
        for (ViewParent p = getParent(); p != null; p = p.getParent())
            p.requestDisallowInterceptTouchEvent(true);
        moveDrag(x, y);
        return true;
    }

    /** Moves the floating row with the finger at (x, y) and updates where it would land. */
    void moveDrag(int x, int y) {
        mTouch.set(x, y);
        int top = Math.min(y - mTouchOffsetY, getHeight() - mFloatHeight);
        mFloatLoc.set(getPaddingLeft(), Math.max(top, 0));
        mController.onDragFloatView(mFloatView, mFloatLoc, mTouch);
        updateSlot();
        invalidate();

        int zone = (int) (SCROLL_ZONE * getHeight());
        if (y < zone || y > getHeight() - zone) {
            if (!mScrollPosted) {
                mScrollPosted = true;
                postDelayed(mScroller, STEP_MS);
            }
        } else {
            mLastScrollTime = 0;
        }
    }

    /** Ends the drag and tells the DropListener; a cancelled drag drops where it started. */
    void stopDrag(boolean dropped) {
        if (mFloatView == null)
            return;
        removeCallbacks(mScroller);
        mScrollPosted = false;
        mLastScrollTime = 0;
        int headers = getHeaderViewsCount();
        int from = mSrcPos - headers;
        int to = dropped ? Math.max(0, Math.min(mSlotPos - headers, mItemAdapter.getCount() - 1)) : from;
        mController.onDestroyFloatView(mFloatView);
        mFloatView = null;
        updateItems();
        invalidate();
        if (mDropListener != null)
            mDropListener.drop(from, to);
    }

    /**
     * Moves the landing slot one row at a time while the middle of the floating row is past the
     * middle of the room that the row next to the slot and the floating row take together, so
     * rows of any height swap, and a row held at the list's top or at a section's edge can still
     * take the first slot there.
     */
    private void updateSlot() {
        int middle = mFloatLoc.y + mFloatHeight / 2;
        int first = getHeaderViewsCount();
        int last = first + mItemAdapter.getCount() - 1;
        // The start listener may have changed the data, and the rows must show the drag state
        // before they are measured against.
        updateItems();
        layoutChildren();
        for (int steps = getChildCount(); steps >= 0; steps--) {
            DragSortItemView above = itemAt(mSlotPos <= mSrcPos ? mSlotPos - 1 : mSlotPos);
            DragSortItemView below = itemAt(mSlotPos >= mSrcPos ? mSlotPos + 1 : mSlotPos);
            if (mSlotPos > first && above != null && middle < swapEdge(above, true))
                mSlotPos--;
            else if (mSlotPos < last && below != null && middle > swapEdge(below, false))
                mSlotPos++;
            else
                break;
            updateItems();
            layoutChildren();
        }
    }

    private DragSortItemView itemAt(int position) {
        View v = getChildAt(position - getFirstVisiblePosition());
        return v instanceof DragSortItemView ? (DragSortItemView) v : null;
    }

    /** The middle of the room of that row and the floating row: above or below the row's own top. */
    private int swapEdge(DragSortItemView item, boolean rowAbove) {
        View row = item.getChildAt(0);
        int top = item.getTop() + row.getTop();
        return top + (row.getHeight() + (rowAbove ? mFloatHeight : -mFloatHeight)) / 2;
    }

    private void updateItems() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof DragSortItemView)
                setItemState(first + i, (DragSortItemView) v);
        }
    }

    /** The dragged row is hidden; the room for it is left at the slot. */
    private void setItemState(int position, DragSortItemView item) {
        if (mFloatView == null)
            item.setGap(0, false, false);
        else if (position == mSrcPos)
            item.setGap(mSlotPos == mSrcPos ? mFloatHeight : 0, false, true);
        else if (position == mSlotPos)
            item.setGap(mFloatHeight, mSlotPos < mSrcPos, false);
        else
            item.setGap(0, false, false);
    }

    private final Runnable mScroller = new Runnable() {
        @Override
        public void run() {
            mScrollPosted = false;
            if (mFloatView == null)
                return;
            int height = getHeight();
            int zone = (int) (SCROLL_ZONE * height);
            int y = mTouch.y;
            boolean up = y < zone;
            if (zone <= 0 || (!up && y <= height - zone))
                return;
            float w = Math.min(1f, (up ? zone - y : y - (height - zone)) / (float) zone);
            long now = SystemClock.uptimeMillis();
            long t = mLastScrollTime == 0 ? STEP_MS : now - mLastScrollTime;
            mLastScrollTime = now;
            float speed = mScrollProfile != null ? mScrollProfile.getSpeed(w, t) : MAX_SCROLL_SPEED * w;
            int step = Math.round(speed * t) * (up ? 1 : -1);
            if (mScrollProfile != null) {
                int itemPos = (up ? getFirstVisiblePosition() : getLastVisiblePosition()) - getHeaderViewsCount();
                step = mScrollProfile.onScroll(itemPos, up, height - getPaddingTop() - getPaddingBottom(),
                        zone, mFloatHeight, step);
            }
            if (step != 0)
                scrollListBy(-step);
            moveDrag(mTouch.x, mTouch.y);
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mController.onTouch(this, ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFloatView != null) {
            mController.onTouch(this, ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // While dragging, a swipe-to-refresh parent must leave the gesture to the list.
        return mFloatView != null || super.canScrollVertically(direction);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            canvas.save();
            canvas.translate(mFloatLoc.x, mFloatLoc.y);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }

    /** Wraps each row of the caller's adapter in a DragSortItemView; passes all else through. */
    private class ItemAdapter extends BaseAdapter {
        final ListAdapter mAdapter;
        final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        ItemAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            adapter.registerDataSetObserver(mObserver);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DragSortItemView item = convertView instanceof DragSortItemView
                    ? (DragSortItemView) convertView : new DragSortItemView(getContext());
            View old = item.getChildAt(0);
            View row = mAdapter.getView(position, old, DragSortListView.this);
            if (row != old) {
                item.removeAllViews();
                item.addView(row);
            }
            setItemState(position + getHeaderViewsCount(), item);
            return item;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }
    }
}
