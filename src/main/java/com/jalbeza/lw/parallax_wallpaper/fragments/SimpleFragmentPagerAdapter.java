/*
 * Supplies the pager with one PageFragment per title in the page_titles string array, numbering
 * pages from 1. It keeps the fragment at the search position so refresh can redraw it with new
 * search results.
 */
package com.jalbeza.lw.parallax_wallpaper.fragments;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalbeza.lw.parallax_wallpaper.R;

/**
 * The list's pages: 1 all, 2 new, 3 top, 4 favorites, 5 random, 6-14 categories, 15 search results.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * This is a zero-based pager position, so it is the fragment created as page 15. It must stay
     * below the title count, or the search page is never captured.
     */
    public static final int SEARCH_PAGE = 14;

    private final String[] titles;
    private PageFragment searchPage;

    public SimpleFragmentPagerAdapter(FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        titles = context.getResources().getStringArray(R.array.page_titles);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The reference is captured here rather than in getItem because the FragmentManager can
        // hand back an existing or restored fragment without calling getItem.
        Object item = super.instantiateItem(container, position);
        if (position == SEARCH_PAGE) {
            searchPage = (PageFragment) item;
        }
        return item;
    }

    /**
     * Shows the search helper's latest results on the search page
     */
    public void refresh() {
        if (searchPage != null) {
            searchPage.updateView();
        }
    }
}
