/*
 * Supplies one NoteFragment per item of the DataProvider category selected by mCategoryIndex, and
 * takes the page count and title from that category. It records each fragment it creates or
 * restores in its own array, so getFragment can return them to callers. The array is emptied, and
 * grown if needed, whenever the category or the data changes. During notifyDataSetChanged every
 * page reports POSITION_NONE, which makes the pager rebuild all of them.
 */
package com.rensabex.whendo.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rensabex.whendo.data.DataProvider;

public class NoteSectionsPagerAdapter extends FragmentStatePagerAdapter {

    private static final int DEFAULT_SIZE = 10;
    private DataProvider mDataProvider = DataProvider.getInstance();
    private int mCategoryIndex = 0;
    private boolean updateRequested = false;
    /**
     * Starts with 10 slots and only ever grows, never shrinks.
     */
    private NoteFragment[] mFragments = new NoteFragment[DEFAULT_SIZE];

    public NoteSectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void notifyDataSetChanged() {
        for (int i = 0 ; i  < mFragments.length ; i++){
            mFragments[i] = null;
        }
        // For example, a category of 15 items makes 15 slots, while 4 items keeps the current 10.
        int size = mDataProvider.getCategory(mCategoryIndex).getCount();
        if(size > mFragments.length)mFragments = new NoteFragment[size];
        // The flag is true only while super runs, so getItemPosition returns POSITION_NONE only
        // during this rebuild.
        updateRequested = true;
        super.notifyDataSetChanged();
        updateRequested = false;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if(updateRequested) return POSITION_NONE;
        else return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        // This relies on the array having been grown to at least the page count at its last reset.
        mFragments[position] = NoteFragment.newInstance(mCategoryIndex, position);
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super may return a fragment it restored from saved state without calling getItem, so the
        // array is updated here as well.
        NoteFragment frag = (NoteFragment) super.instantiateItem(container, position);
        mFragments[position] = frag;
        return frag;
    }

    public NoteFragment getFragment(int index){
        // An index outside the array returns null rather than throwing.
        if(index >= 0 && index < mFragments.length)return mFragments[index];
        return null;
    }

    @Override
    public int getCount() {
        return mDataProvider.getCategory(mCategoryIndex).getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
            // Every page shows the same title, the title of the current category.
            return mDataProvider.getCategory(mCategoryIndex).getTitle();
    }

    /**
     * Resets the array for the new category but does not notify the pager, so callers have to do
     * that themselves.
     */
    public void setCategoryIndex(int index) {
        mCategoryIndex = index;
        for (int i = 0 ; i  < mFragments.length ; i++){
            mFragments[i] = null;
        }
        int size = mDataProvider.getCategory(mCategoryIndex).getCount();
        if(size > mFragments.length)mFragments = new NoteFragment[size];
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        // Any exception from committing the fragment transaction is swallowed.
        try {
            super.finishUpdate(container);
        } catch (Exception e) {
        }
    }
}
