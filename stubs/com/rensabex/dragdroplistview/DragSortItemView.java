/*
 * Stand-in for the app maker's drag-sort list library (com.rensabex.dragdroplistview), which
 * cannot be had. Written from its callers in com.rensabex.whendo.ui.
 *
 * DragSortItemView wraps each adapter row of a DragSortListView: the adapter's row is child 0.
 * During a drag it leaves room for the floating row above or below its own row, or hides its row.
 * The list's check state is handed on to the row.
 */
package com.rensabex.dragdroplistview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

public class DragSortItemView extends ViewGroup implements Checkable {

    private int mGap;
    private boolean mGapAbove;
    private boolean mHideRow;

    public DragSortItemView(Context context) {
        super(context);
    }

    /**
     * Sets the room left for the floating row (gap px, above or below the row) and whether the row
     * itself is hidden (it takes no room then).
     */
    void setGap(int gap, boolean gapAbove, boolean hideRow) {
        if (gap != mGap || gapAbove != mGapAbove || hideRow != mHideRow) {
            mGap = gap;
            mGapAbove = gapAbove;
            mHideRow = hideRow;
            requestLayout();
            invalidate();
        }
    }

    /** Measures the row (child 0) for the given width spec and returns its height. */
    int measureRow(int widthMeasureSpec) {
        View row = getChildAt(0);
        if (row == null || row.getVisibility() == GONE)
            return 0;
        LayoutParams lp = row.getLayoutParams();
        int heightSpec = (lp != null && lp.height > 0)
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        row.measure(widthMeasureSpec, heightSpec);
        return row.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rowWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? widthMeasureSpec : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int rowHeight = measureRow(rowWidthSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && getChildAt(0) != null)
            width = getChildAt(0).getMeasuredWidth();
        setMeasuredDimension(width, (mHideRow ? 0 : rowHeight) + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View row = getChildAt(0);
        if (row != null) {
            int top = mGapAbove ? mGap : 0;
            row.layout(0, top, row.getMeasuredWidth(), top + row.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A hidden row is the one being dragged: the floating copy stands for it.
        if (!mHideRow)
            super.dispatchDraw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {
        View row = getChildAt(0);
        if (row instanceof Checkable)
            ((Checkable) row).setChecked(checked);
        else if (row != null)
            row.setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        View row = getChildAt(0);
        if (row instanceof Checkable)
            return ((Checkable) row).isChecked();
        return row != null && row.isActivated();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
