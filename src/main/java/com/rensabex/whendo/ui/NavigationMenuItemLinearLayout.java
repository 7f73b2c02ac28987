/*
 * A LinearLayout that skips restoring its children's saved view state when it is given a null
 * container, and otherwise restores it as usual.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

public class NavigationMenuItemLinearLayout extends LinearLayout {

    public NavigationMenuItemLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationMenuItemLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container) {
        if(container != null) {
            super.restoreHierarchyState(container);
        }
    }
}
