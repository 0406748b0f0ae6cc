/*
 * Fills one tab of a three-column wallpaper grid, where the page number given to newInstance picks
 * how the list is built: all wallpapers by list index or by rank, new ones only, favourites, a
 * shuffle, one category, or the search results from SearchHelper for page 15. The same list object
 * is handed to ListAdapter and then filled by the switch, and updateView later refills it in place
 * and notifies the adapter.
 */
package com.jalbeza.lw.parallax_wallpaper.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.lw.parallax_wallpaper.ListAdapter;
import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.SearchHelper;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.data.Wallpapers;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.jalbeza.lw.parallax_wallpaper.helpers.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class PageFragment extends Fragment {


    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;
    /**
     * Kept across view recreation, which is why every case clears it before refilling.
     */
    private ArrayList<WallpaperData> wallpaperData = new ArrayList<>();
    private ListAdapter listAdapter;


    /**
     * Counts whole days since the epoch-millisecond date, truncated toward zero, and calls it new
     * while that count is below NEW_TAG_DAYS; with 7 days set, 3.5 days old gives 3 and is new,
     * but exactly 7 days gives 7 and is not, and the default 0 marks nothing new unless the date
     * is over a day in the future.
     */
    private boolean checkIsWallaperNew(Context context, long date) {
        int days = (int) ((new Date().getTime() - date) / DateUtils.DAY_IN_MILLIS);
        return Preferences.getInteger(context, Preferences.Keys.NEW_TAG_DAYS, 0) > days;
    }

    /**
     * The page travels in the arguments Bundle so it survives the system recreating the fragment.
     */
    public static PageFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; without arguments getArguments() returns null.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_page, container, false);
        // The layout's root view must itself be a RecyclerView for this cast to succeed.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 3));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.addItemDecoration(new SpacesItemDecoration(2));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Screen width in pixels goes to the adapter along with the still-empty list that the
        // switch fills below.
        listAdapter = new ListAdapter(view.getContext(), wallpaperData, screenWidth);


		// A page outside 1 to 15 matches no case and leaves the list empty.
		switch (mPage) {
            case 1:
                wallpaperData.clear();
                wallpaperData.addAll(Wallpapers.getInstance().getWallpapers(getActivity()));
                Collections.sort(wallpaperData, new Comparator<WallpaperData>() {
                    public int compare(WallpaperData first, WallpaperData second) {
                        Integer listIndex = first.getListIndex();
                        // Compares second to first, so the order is descending: list indices 1, 5,
                        // 3 come out as 5, 3, 1.
                        return Integer.valueOf(second.getListIndex()).compareTo(listIndex);
                    }
                });
                break;
            case 2:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    // Keeps source order and drops wallpapers past the new-tag window.
                    if (checkIsWallaperNew(view.getContext(), data.getDate())) {
                        wallpaperData.add(data);
                    }
                }
                break;
            case 3:
                wallpaperData.clear();
                wallpaperData.addAll(Wallpapers.getInstance().getWallpapers(getActivity()));
                Collections.sort(wallpaperData, new Comparator<WallpaperData>() {
                    public int compare(WallpaperData first, WallpaperData second) {
                        Integer rank = first.getRank();
                        // Same reversed comparison as page 1, so the highest rank comes first.
                        return Integer.valueOf(second.getRank()).compareTo(rank);
                    }
                });
                break;
            case 4:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if (data.isFavorite()) {
                        wallpaperData.add(data);
                    }
                }
                break;
            case 5:
                wallpaperData.clear();
                wallpaperData.addAll(Wallpapers.getInstance().getWallpapers(getActivity()));
                // Reshuffled on every view creation, so this page's order changes each time it is
                // rebuilt.
                Collections.shuffle(wallpaperData);
                break;
            case 6:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    // Pages 6 to 14 keep only exact, case-sensitive category matches; calling
                    // equals on the constant means a null category is simply excluded.
                    if ("Animals".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;
            case 7:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Space".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;
            case 8:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Flowers".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;
            case 9:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Landscape".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;
            case 10:
                wallpaperData.clear();

                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Skulls".equals(data.getCategory())) {

                        wallpaperData.add(data);
                    }
                }
                break;

            case 11:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Fantasy".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;

            case 12:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Manga".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;


            case 13:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Others".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;


            case 14:
                wallpaperData.clear();
                for (WallpaperData data : Wallpapers.getInstance().getWallpapers(getActivity())) {
                    if ("Abstract".equals(data.getCategory())) {
                        wallpaperData.add(data);
                    }
                }
                break;

            case 15:
                wallpaperData.clear();
                // Copies the search results present at view creation; updateView replaces them
                // later.
                wallpaperData.addAll(SearchHelper.getInstance().getWallpapers());
                break;
        }


        recyclerView.setAdapter(listAdapter);
        return view;
    }


    /**
     * Must run after onCreateView, since listAdapter is assigned there; on other pages it does
     * nothing.
     */
    public void updateView() {
        // Only the search results page is refreshed from the search helper
        if (mPage == 15) {
            wallpaperData.clear();
            wallpaperData.addAll(SearchHelper.getInstance().getWallpapers());
            listAdapter.notifyDataSetChanged();
        }
    }
}
