/*
 * Runs a search screen on top of the agenda list. A text field is placed in the activity toolbar,
 * and each change of its text stores the trimmed query, resets the day range around today, clears
 * the adapter's events and asks the activity to load events for that range with the query. Results
 * come back through onLoadComplete, which shows either a prompt for an empty query or the items
 * with a "no results" message that shows the query in italics. updateEmptyViews chooses among the
 * prompt, a loading view and no empty view, based on mQuery and whether the adapter holds events.
 */
package com.welmerel.bizcal.ui.content;

import android.app.Activity;
import android.app.SearchManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.misc.CommonTextWatcher;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends AgendaFragment {
    private MainActivity mActivity;
    private EditText mSearchView;

    private Typeface mItalicTypeface;

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        mActivity = (MainActivity) getActivity();
        mReloadInterval = 60*3;

        // A restored query takes priority over any value already set, and on a fresh start a null
        // query becomes "", so updateEmptyViews and the text watcher can use mQuery without a null
        // check.
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(SearchManager.QUERY);
        } else if (mQuery == null) {
            mQuery = "";
        }

        // Light italic sans-serif, used only to mark the query inside the no-results message.
        mItalicTypeface = Typeface.create("sans-serif-light", Typeface.ITALIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Toolbar toolbar = mActivity.getToolbar();
        LayoutInflater inflaterTmp = LayoutInflater.from(toolbar.getContext());
        // The inflater is built from the toolbar's context so the field takes the toolbar's theme;
        // attachToRoot is false because the view is added explicitly on the next line.
        mSearchView = (EditText) inflaterTmp.inflate(R.layout.fragment_search_actionbar, toolbar, false);
        toolbar.addView(mSearchView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both the adapter and the fragment flag are turned off so a search lists only days that
        // have matches.
        mAdapter.setShowEmptyDays(false);
        mShowEmptyDays = false;

        mSearchView.setText(mQuery);

        mSearchView.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Skips the call caused by setText(mQuery) above. The stored query is trimmed but
                // s is not, so typing "abc " after "abc" still reloads with the same query.
                if (!s.toString().equals(mQuery)) {
                    CharSequence noResultsText;
                    if (s.length() == 0) {
                        noResultsText = getString(R.string.search_prequery);
                    } else {
                        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(mItalicTypeface);
                        SpannableString ss = new SpannableString(getString(R.string.search_noresults, s));
                        // The span covers s.length() characters starting at index 1 of the
                        // formatted message, so for s = "abc" it spans indices 1 to 4; this relies
                        // on the query sitting at that offset in the message string.
                        ss.setSpan(typefaceSpan, 1, s.length() + 1, 0);
                        noResultsText = ss;
                    }

                    // Trimming happens after the message is built, so the message shows the text
                    // exactly as typed.
                    mQuery = s.toString().trim();

                    int todayDay = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
                    initDaysAround(todayDay);
                    // Events are cleared before updateEmptyViews, so it can choose the loading
                    // view while the new load runs.
                    mAdapter.setEvents(null, -1, true, mMinDay, mMaxDay);
                    mAdapter.setEmptyMessage(noResultsText);
                    updateEmptyViews();
                    mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
                }
            }
        });

        // Search or Enter only hides the keyboard and consumes the key, since searching already
        // happens on every text change.
        mSearchView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }

                return true;
            }

            return false;
        });

        mSearchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // If the keyboard cannot be shown directly, it is forced open as a fallback.
            if (!imm.showSoftInput(mSearchView, 0)) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        mEmptyViewText.setText(R.string.search_prequery);

        updateEmptyViews();

        int contentColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        Drawable drawable = Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_search_24dp), contentColor);

        mSearchView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment registers for load results and then reloads, so returning to the screen
        // refreshes results for the current query; onPause unregisters it.
        mActivity.addLoaderListener(this);
        mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The temporary favorite bar height is copied into the stored settings when the screen is
        // left.
        Settings.Ui.setFavoriteBarHeight(mActivity, SettingsHelper.UI.getTmpFavoriteBarHeight(mActivity));

        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SearchManager.QUERY, mQuery);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The field belongs to the activity toolbar, not to this fragment's view, so it has to be
        // removed by hand or it would stay in the toolbar.
        mActivity.getToolbar().removeView(mSearchView);
    }

    @Override
    public int getFragmentPosition() {
        return -2;
    }

    @Override
    protected void updateEmptyViews() {
        // An empty query shows the prompt, a query with no events yet shows the loading view, and
        // otherwise no empty view is set.
        if (mQuery.isEmpty()) {
            mListView.setEmptyView(mEmptyView);
            mLoadingView.setVisibility(View.GONE);
        } else if (mAdapter.getEvents() == null) {
            mListView.setEmptyView(mLoadingView);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setEmptyView(null);
            mLoadingView.setVisibility(View.GONE);
        }

        updateEmptyViewArrow();
    }

    @Override
    protected void updateEmptyViewArrow() {
        // The arrow width is the field's x position plus two dimensions; for example x = 72 px
        // with 24 and 8 gives 104. An x of 0 hides the arrow.
        int[] screenPos = new int[2];
        if (mSearchView != null) {
            mSearchView.getLocationOnScreen(screenPos);
            if (screenPos[0] != 0) {
                mEmptyViewArrow.setVisibility(View.VISIBLE);
                mEmptyViewArrow.getLayoutParams().width = screenPos[0] + getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) + getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_search_extra);
            } else {
                mEmptyViewArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoadComplete(List<BaseItem> items, HashMap<Integer, Integer> dayMap, boolean forceShowToolbarShadow, String query, int minDay, int maxDay) {
        // Null is checked here as well because a restored state can leave mQuery null.
        if (mQuery == null || mQuery.isEmpty()) {
            // No query: show the prompt instead of results
            mEmptyViewText.setText(R.string.search_prequery);
            // Passing null items with no forced shadow keeps stale results from showing while the
            // prompt is visible.
            super.onLoadComplete(null, dayMap, false, query, minDay, maxDay);
            updateEmptyViews();
        } else {
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(mItalicTypeface);
            SpannableString ss = new SpannableString(getString(R.string.search_noresults, mQuery));
            ss.setSpan(typefaceSpan, 1, mQuery.length() + 1, 0);
            // The message is set before the base class handles the items, so it is already in
            // place if the list turns out empty.
            mEmptyViewText.setText(ss);

            super.onLoadComplete(items, dayMap, forceShowToolbarShadow, query, minDay, maxDay);
        }
    }

    /**
     * The search screen keeps no shown time, has no main or options menu, and shows an up arrow.
     */
    @Override
    public void updateShownTime(boolean keepLocked, boolean animate) {

    }

    @Override
    public boolean showMainMenu() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item at position 1 acts as a clear-search entry; emptying the field fires the
        // text watcher, which resets mQuery and reloads.
        if (position == 1 && mListView.getItemAtPosition(position) == null) {
            mSearchView.setText("");

            mSearchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mSearchView, 0);
            }

            mEmptyViewText.setText(R.string.search_prequery);
            updateEmptyViews();
        } else {
            // The bar height is saved the same way as in onPause before the selected item is
            // opened.
            Settings.Ui.setFavoriteBarHeight(mActivity, SettingsHelper.UI.getTmpFavoriteBarHeight(mActivity));
            super.onItemClick(parent, view, position, id);
        }
    }
}
