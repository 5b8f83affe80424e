/*
 * Supplies the pages of a widget settings pager: one page per entry in the title table, each page
 * being the preference fragment that matches the current widget type. getItem builds that
 * fragment, records it in an array indexed by page and passes it its position as an argument, so
 * callers can fetch the live fragment later through getCurrentPreferenceFragment. Changing the
 * type with setWidgetType triggers notifyDataSetChanged, and because getItemPosition always
 * answers POSITION_NONE the pager rebuilds every page for the new type. The base class's saved
 * fragment states are cleared so restored pages start fresh.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragment;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentGridMonth;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentGridWeek;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentListAgenda;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public class WidgetPreferencePagerAdapter extends FragmentStatePagerAdapter {
    private WidgetType mWidgetType;
    private final Context mContext;
    /**
     * Holds the fragment most recently built for each page, sized to the title table so a page
     * index is also a valid array index.
     */
    private final WidgetPreferenceFragment mCurrentPreferenceFragments[];
    private final boolean mRightToLeftLayout;

    /**
     * Page count and titles both come from this table, so adding a string resource here adds a
     * page.
     */
    private final int mPageTitles[] = {
            R.string.widget_config_colors
    };


    public WidgetPreferencePagerAdapter(FragmentManager fm, Context context, WidgetType widgetType) {
        super(fm);
        mCurrentPreferenceFragments = new WidgetPreferenceFragment[mPageTitles.length];
        mContext = context;
        mWidgetType = widgetType;
        mRightToLeftLayout = Util.isRightToLeft(context);
    }

    @Override
    public Fragment getItem(int position) {
        // Every page gets the same fragment class for a given widget type; an unknown type throws
        // instead of returning a page.
        switch (mWidgetType) {
            case MONTH:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentGridMonth();
                break;
            case WEEK:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentGridWeek();
                break;
            case AGENDA:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentListAgenda();
                break;
            default:
                throw new IllegalArgumentException("Illegal WidgetType");
        }

        if(mCurrentPreferenceFragments[position] != null) {
            Bundle args = new Bundle();
            // The fragment can read back which page it sits on from this argument key.
            args.putInt("preference.fragment.viewpager.position", position);
            mCurrentPreferenceFragments[position].setArguments(args);
        }
        return mCurrentPreferenceFragments[position];
    }

    @Override
    public int getCount() {
        return mPageTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mPageTitles[position]);
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return bundle;
    }

    public void setWidgetType(WidgetType widgetType) {
        mWidgetType = widgetType;
        notifyDataSetChanged();
    }

    public WidgetPreferenceFragment getCurrentPreferenceFragment(int position) {
        int positionfixed = position;
        if(mRightToLeftLayout) {
            // Mirrors the index for right-to-left layouts, e.g. with 3 pages position 0 becomes 3
            // - 0 - 1 = 2; with the single current page it stays 0.
            positionfixed = getCount() - position - 1;
        }
        return mCurrentPreferenceFragments[positionfixed];
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as stale so notifyDataSetChanged after a type change makes the
        // pager call getItem again.
        return POSITION_NONE;
    }
}
