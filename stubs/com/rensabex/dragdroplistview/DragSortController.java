/*
 * Stand-in for the app maker's drag-sort list library (com.rensabex.dragdroplistview), which
 * cannot be had. Written from its callers in com.rensabex.whendo.ui.
 *
 * DragSortController is the controller that a DragSortListView builds from its XML attributes:
 * a touch-down on the row's drag handle starts a sort drag, and it makes and moves the floating
 * copy of the dragged row.
 */
package com.rensabex.dragdroplistview;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements DragSortListView.FloatViewManager, View.OnTouchListener {

    /**
     * Told of every move of the floating row. position is the floating row's top left corner in
     * list coordinates and may be changed to hold the row back; touch is the finger's point.
     */
    public interface DragLimiter {
        void onDrag(View floatView, Point position, Point touch);
    }

    private static final int FLOAT_ALPHA = 204;

    private final DragSortListView mList;
    private final int mHandleId;
    private boolean mSortEnabled;
    private DragLimiter mDragLimiter;

    DragSortController(DragSortListView list, int handleId, boolean sortEnabled) {
        mList = list;
        mHandleId = handleId;
        mSortEnabled = sortEnabled;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setDragLimiter(DragLimiter limiter) {
        mDragLimiter = limiter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSortEnabled && mList.isDragEnabled() && !mList.isDragging()) {
                    int position = handlePosition(x, y);
                    return position != AdapterView.INVALID_POSITION && mList.startDrag(position, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mList.isDragging())
                    mList.moveDrag(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mList.isDragging()) {
                    mList.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                break;
        }
        return mList.isDragging();
    }

    /** The list position of the row whose visible drag handle is under (x, y), or INVALID_POSITION. */
    private int handlePosition(int x, int y) {
        int position = mList.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION)
            return position;
        View item = mList.getChildAt(position - mList.getFirstVisiblePosition());
        View handle = item == null ? null : item.findViewById(mHandleId);
        if (handle == null || !handle.isShown())
            return AdapterView.INVALID_POSITION;
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        mList.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    /** A picture of the row at that list position, on the theme's background colour. */
    public View onCreateFloatView(int position) {
        DragSortItemView item = (DragSortItemView) mList.getChildAt(position - mList.getFirstVisiblePosition());
        View row = item.getChildAt(0);
        // The start listener may have rebound the row, so it is measured again.
        int width = item.getWidth();
        int height = item.measureRow(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TypedArray a = mList.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        canvas.drawColor(a.getColor(0, 0));
        a.recycle();
        row.draw(canvas);

        ImageView floatView = new ImageView(mList.getContext());
        floatView.setImageBitmap(bitmap);
        floatView.setImageAlpha(FLOAT_ALPHA);
        floatView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        floatView.layout(0, 0, width, height);
        return floatView;
    }

    public void onDragFloatView(View floatView, Point position, Point touch) {
        if (mDragLimiter != null)
            mDragLimiter.onDrag(floatView, position, touch);
    }

    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
