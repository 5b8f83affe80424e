/*
 * Supplies ViewPager pages for the manage screen, each an inflated list layout whose RecyclerView
 * is bound by position to one of four adapters given to the constructor. getCount reports a single
 * page and every title is the calendars string, so in practice the calendar adapter is the one
 * shown. Positions are mirrored for right-to-left layouts. The page object is the inflated view
 * itself, so isViewFromObject compares identity and destroyItem removes that view from the
 * container.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.PagerAdapter;

import com.welmerel.androidextensions.stickyrecyclerview.EmptyRecyclerView;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

class ManageFragmentPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ManageFragmentRecyclerViewAdapter mCalendarAdapter;
    private final ManageFragmentRecyclerViewAdapter mTasklistAdapter;
    private final ManageFragmentRecyclerViewAdapter mBirthdayAdapter;
    private final ManageFragmentRecyclerViewAdapter mCollectionGroupsAdapter;
    private final boolean mRightToLeftLayout;


    ManageFragmentPagerAdapter(Context context, ManageFragmentRecyclerViewAdapter calendarAdapter, ManageFragmentRecyclerViewAdapter tasklistAdapter, ManageFragmentRecyclerViewAdapter birthdayAdapter, ManageFragmentRecyclerViewAdapter collectionGroupsAdapter){
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCalendarAdapter = calendarAdapter;
        mTasklistAdapter = tasklistAdapter;
        mBirthdayAdapter = birthdayAdapter;
        mCollectionGroupsAdapter = collectionGroupsAdapter;
        mRightToLeftLayout = Util.isRightToLeft(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Mirrors the index for right-to-left layouts: with 4 pages, position 0 becomes 3, while
        // with the current count of 1 it stays 0.
        position = mRightToLeftLayout ? getCount() - position - 1 : position;
        // Inflated without attaching so that the next line can add it to the pager container
        // itself.
        View rootView = mInflater.inflate(R.layout.fragment_manage_list, container, false);
        container.addView(rootView);

        EmptyRecyclerView recyclerView = rootView.findViewById(R.id.manage_list);
        // Each page gets its own LayoutManager because a RecyclerView's LayoutManager cannot be
        // shared between lists.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        if(position == 0) {
            recyclerView.setAdapter(mCalendarAdapter);
        } else if( position == 1) {
            recyclerView.setAdapter(mTasklistAdapter);
        } else if( position == 2) {
            recyclerView.setAdapter(mBirthdayAdapter);
        } else {
            // Every position from 3 upward falls through to the collection groups adapter.
            recyclerView.setAdapter(mCollectionGroupsAdapter);
        }

        View emptyView = rootView.findViewById(R.id.manage_emptyview);
        recyclerView.setEmptyView(emptyView);
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without a context the string resource cannot be read, so no title is given.
        if(mContext == null)
            return null;

       return mContext.getString(R.string.calendars);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
