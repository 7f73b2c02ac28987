/*
 * Repeats the page set a multiplier of times so the pager can wrap around. A position maps to a
 * page by taking it modulo (enabled extra lists + categories): the first slots are the enabled
 * extra lists (due, then completed) and the rest are categories. The number of extra lists is read
 * from shared preferences on every call. Fragments that are created or restored are cached in an
 * array so getFragment can return them. notifyDataSetChanged clears or grows that cache and makes
 * getItemPosition answer POSITION_NONE during the superclass call, so every page is rebuilt.
 */
package com.rensabex.whendo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rensabex.whendo.R;
import com.rensabex.whendo.data.DataProvider;

public class HomeSectionsPagerAdapter extends FragmentStatePagerAdapter {

    private DataProvider mDataProvider = DataProvider.getInstance();
    private HomeFragment[] mFragmentsArray;
    private int mCircularMultiplier;
    private boolean mUpdateRequested;

    public HomeSectionsPagerAdapter(FragmentManager fm, int sentMultiplier) {
        super(fm);
        mCircularMultiplier = sentMultiplier;
        mUpdateRequested = false;
        // Cache size is (categories + extra lists) times the multiplier; for example 3 categories
        // with 2 extra lists and a multiplier of 100 gives 500 slots.
        mFragmentsArray = new HomeFragment[(mDataProvider.getCategoryTitlesCount() + getExtraListsCount()) * mCircularMultiplier];
    }

    @Override
    public void notifyDataSetChanged() {
        int requiredLength = ((mDataProvider.getCategoryTitlesCount() + getExtraListsCount()) * mCircularMultiplier);
        // An array that is large enough is reused after nulling its slots; only a larger
        // requirement allocates a new array.
        if (requiredLength <= mFragmentsArray.length) {
            //The whole array gets refreshed anyway, so clear it instead of copying
            for (int i = 0; i < mFragmentsArray.length; i++)
                mFragmentsArray[i] = null;
        } else {
            //Grow the array to the required length
            mFragmentsArray = new HomeFragment[requiredLength];
        }

        // The flag is true only while the superclass queries getItemPosition for each page, so
        // that query reports every page as changed.
        mUpdateRequested = true;
        super.notifyDataSetChanged();
        mUpdateRequested = false;
    }

    @Override
    public int getItemPosition(Object object) {
        //Force all fragments to be recreated while an update is requested
        if (mUpdateRequested)
            return POSITION_NONE;
        else
            return super.getItemPosition(object);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        int extraListsCount = getExtraListsCount();
        int expectedTotalSize = (mDataProvider.getCategoryTitlesCount() + extraListsCount);
        // getItem is called to instantiate the fragment for the given page.
        int cal = position % expectedTotalSize;
        if (cal > (extraListsCount - 1)) {
            mFragmentsArray[position] = HomeFragmentDefault.newInstance(cal - extraListsCount);
        } else {
            mFragmentsArray[position] = HomeFragmentExtraList.newInstance(cal);
        }
        return mFragmentsArray[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Caches whichever fragment the superclass returns, whether it was restored from saved
        // state or newly made by getItem.
        mFragmentsArray[position] = (HomeFragment) super.instantiateItem(container, position);
        return mFragmentsArray[position];
    }

    public HomeFragment getFragment(int position) {
        if (position >= 0 && position < mFragmentsArray.length)
            return mFragmentsArray[position];
        else
            return null;
    }

    @Override
    public int getCount() {
        int count = mDataProvider.getCategoryTitlesCount() + getExtraListsCount();
        // A single page is not repeated, so there is nothing to wrap around to.
        return (count == 1) ? count : (count * mCircularMultiplier);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Recomputes the same flags as getExtraListsCount. With only the completed list enabled,
        // slot 0 is titled completed; with the due list enabled, slot 0 is due and slot 1 is
        // completed.
        SharedPreferences myPrefs = mDataProvider.getContext().getSharedPreferences("com.rensabex.whendo.HomeActivity.ExtraLists", Context.MODE_PRIVATE);
        boolean getExtraDueList = myPrefs.getInt("ExtraDue", 1) == 1;
        boolean getExtraCompletedList = myPrefs.getInt("ExtraComplete", 1) == 1;
        int extraSize = 0;

        if (getExtraDueList) {
            extraSize++;
        }
        if (getExtraCompletedList) {
            extraSize++;
        }

        int cal = position % (mDataProvider.getCategoryTitlesCount() + extraSize);
        if (cal > (extraSize - 1)) {
            return mDataProvider.getCategory(cal - extraSize).getTitle();
        } else {
            if (!getExtraDueList) {
                return mDataProvider.getContext().getString(R.string.tasks_completed_list);
            } else if (cal == 0) {
                return mDataProvider.getContext().getString(R.string.tasks_duedate_list);
            } else {
                return mDataProvider.getContext().getString(R.string.tasks_completed_list);
            }
        }
    }

    /**
     * Returns 0 to 2 enabled extra lists, and a missing key counts as enabled because the default
     * is 1.
     */
    private int getExtraListsCount() {
        SharedPreferences myPrefs = mDataProvider.getContext().getSharedPreferences("com.rensabex.whendo.HomeActivity.ExtraLists", Context.MODE_PRIVATE);
        int extraSize = 0;
        if (myPrefs.getInt("ExtraDue", 1) == 1)
            extraSize++;
        if (myPrefs.getInt("ExtraComplete", 1) == 1)
            extraSize++;
        return extraSize;
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        //Exceptions thrown during the update are ignored
        try {
            super.finishUpdate(container);
        } catch (Exception ignored) {
        }
    }
}
