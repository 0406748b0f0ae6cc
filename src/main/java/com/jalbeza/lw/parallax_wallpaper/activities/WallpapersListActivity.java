/*
 * Shows the wallpaper list screen: a swipeable pager of fragment pages linked to tabs, plus shop,
 * settings, search and cross-promotion controls. Submitting a search locks paging and queries
 * SearchHelper. When the search ends, the screen jumps to the adapter's search page and shows or
 * hides the no-results text, and closing search returns to page 0 and unlocks paging. The shop
 * button's selected state records whether the subscription overlay in fragment_container is open.
 * Opening the overlay slides the button down and the container into view, and the overlay's own
 * click handler reverses both. Premium users do not see the shop button; this is checked at
 * creation, on resume and in updateView.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.SearchHelper;
import com.jalbeza.lw.parallax_wallpaper.fragments.SimpleFragmentPagerAdapter;
import com.jalbeza.lw.parallax_wallpaper.fragments.SubscriptionFragment;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.CustomViewPager;
import com.jalbeza.lw.parallax_wallpaper.helpers.Tools;
import com.jalbeza.lw.parallax_wallpaper.listeners.ClickListener;
import com.jalbeza.lw.parallax_wallpaper.listeners.SearchListener;
import com.google.android.material.tabs.TabLayout;

public class WallpapersListActivity extends BaseActivity {

    private CustomViewPager viewPager;
    private SimpleFragmentPagerAdapter simpleFragmentPagerAdapter;
    private RelativeLayout mainLayout;
    private Button shopButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpapers_list);
        // SearchHelper is initialized before the search view below can call sendQuery or
        // getWallpapers.
        SearchHelper.getInstance().initialize(this);

        // Layouts
        mainLayout = findViewById(R.id.mainLayout);
        shopButton = findViewById(R.id.shop_button);

        // Shop Button
        shopButton.setBackground(AppCompatResources.getDrawable(WallpapersListActivity.this, R.drawable.ic_orion_keyhole));
        // Both animators are created once and reused for every open and close. translationY is in
        // pixels: while the overlay is open the button sits 500 px lower, and closing brings it
        // back to 0 over 800 ms.
        ObjectAnimator shopButtonSlideUp = ObjectAnimator.ofFloat(shopButton, "translationY",
                0);
        shopButtonSlideUp.setDuration(800);

        ObjectAnimator shopButtonSlideDown = ObjectAnimator.ofFloat(shopButton, "translationY",
                500);
        shopButtonSlideDown.setDuration(1000);

        // Unselected means the overlay is closed. Both the shop click handler and the overlay's
        // close handler branch on this flag.
        shopButton.setSelected(false);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If orbital cloud overlay shop view is open, do nothing
                if(shopButton.isSelected()) return;

                // Set button selected (changes BG)
                shopButton.setSelected(!shopButton.isSelected());

                FragmentManager fragmentManager = getSupportFragmentManager();

                // If orbital cloud overlay shop view is pressed, close it and undo changes and setup default fragment
                SubscriptionFragment subFragment = new SubscriptionFragment(new ClickListener() {
                    @Override
                    public void buttonClick() {
                        // Closing runs only while the overlay is open. It deselects the button,
                        // slides the button back up and swaps in a new SubscriptionFragment whose
                        // listener does nothing. It then slides the container down by its own
                        // height so that it leaves the screen.
                        if (shopButton.isSelected()) {
                            shopButton.setSelected(false);
                            shopButton.clearAnimation();

                            shopButtonSlideUp.start();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            SubscriptionFragment fragment = new SubscriptionFragment(new ClickListener() {
                                @Override
                                public void buttonClick() {}
                            });

                            // Set fragment view to fragment container Layout
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.fragment_container, fragment);
                            transaction.commit();

                            FrameLayout frameLayout = findViewById(R.id.fragment_container);
                            // The height is read at click time, once layout has happened. For
                            // example, a container 900 px tall moves 900 px down.
                            int distance = frameLayout.getHeight();
                            ObjectAnimator fragmentAnim = ObjectAnimator.ofFloat(frameLayout, "translationY",
                                    distance);
                            fragmentAnim.setDuration(1200);
                            fragmentAnim.start();
                        }
                    }
                });

                // If shop button selected, show animation and fragment view
                if (shopButton.isSelected()) {
                    shopButton.clearAnimation();

                    shopButtonSlideDown.start();

                    shopButton.clearAnimation();

                    // Set fragment view to fragment container Layout
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The overlay fragment holding the close listener replaces whatever the
                    // container held. The container then slides back to translationY 0 over 1200
                    // ms.
                    transaction.replace(R.id.fragment_container,subFragment);
                    transaction.commit();

                    FrameLayout frameLayout = findViewById(R.id.fragment_container);
                    frameLayout.getHeight();
                    ObjectAnimator fragmentAnim = ObjectAnimator.ofFloat(frameLayout, "translationY",
                            0);
                    fragmentAnim.setDuration(1200);
                    fragmentAnim.start();
                }
            }
        });

        // Settings Button
        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        ImageButton settingsButton = findViewById(R.id.settings_button);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsButton.startAnimation(scaleAnim);
                Intent intent = new Intent(WallpapersListActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        TextView noResultsText = findViewById(R.id.no_results);
        SearchView searchView = findViewById(R.id.search_view_test);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lifting the width cap lets the expanded search field take the full available
                // width.
                searchView.setMaxWidth(Integer.MAX_VALUE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                simpleFragmentPagerAdapter.getItem(0);
                // Closing search returns to the first page, unlocks swiping and hides the
                // no-results text. Returning false keeps SearchView's own close behaviour.
                viewPager.setCurrentItem(0);
                viewPager.setPagingEnabled(true);
                noResultsText.setVisibility(View.GONE);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Swiping is locked so that the user stays on the results page while a search is
                // shown.
                viewPager.setPagingEnabled(false);

                SearchHelper.getInstance().sendQuery(query, new SearchListener() {
                    @Override
                    public void searchEnded() {
                        // The result count decides the no-results text: zero results shows it, and
                        // one or more hides it.
                        if(SearchHelper.getInstance().getWallpapers().size() > 0){
                            noResultsText.setVisibility(View.GONE);
                        }else{
                            noResultsText.setVisibility(View.VISIBLE);
                        }
                        // Show the search results page
                        simpleFragmentPagerAdapter.getItem(SimpleFragmentPagerAdapter.SEARCH_PAGE);
                        viewPager.setCurrentItem(SimpleFragmentPagerAdapter.SEARCH_PAGE);
                        simpleFragmentPagerAdapter.refresh();
                    }
                });
                // Returning false leaves the default submit handling to SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Cross promo button
        ImageButton crossPromoButton = findViewById(R.id.crosspromo_button);
        crossPromoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crossPromoButton.startAnimation(scaleAnim);
                Intent intent = new Intent(WallpapersListActivity.this, AdsViewActivity.class);
                startActivity(intent);
            }
        });


        // Find the view pager that will allow the user to swipe between fragments
        viewPager = findViewById(R.id.pager);

        // Create an adapter that knows which fragment should be shown on each page
        simpleFragmentPagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), 0, this);

        // Set the adapter onto the view pager
        viewPager.setAdapter(simpleFragmentPagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The listeners above read viewPager and simpleFragmentPagerAdapter, which are assigned
        // only here. This works because those listeners fire only after onCreate returns.
        tabLayout.setupWithViewPager(viewPager);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, FragmentManager may restore an overlay fragment into
        // the container. That fragment is removed so the screen starts with the overlay closed,
        // matching the unselected shop button.
        SubscriptionFragment fragment = (SubscriptionFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }

        // Hide shop button if user is premium
        if(Tools.isPremiumActive(this)){
            shopButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.logScreenName(this, "ListScreen");

        // Setting the same adapter again rebuilds the pages, and the saved index puts the user
        // back on the page they left.
        int page = viewPager.getCurrentItem();
        viewPager.setAdapter(simpleFragmentPagerAdapter);
        viewPager.setCurrentItem(page);

        // Hide shop button and fragment container if user is premium
        if(Tools.isPremiumActive(this) && shopButton.getVisibility() == View.VISIBLE){
            shopButton.setVisibility(View.GONE);
            FrameLayout frameLayout = findViewById(R.id.fragment_container);
            frameLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        // isPremium comes from BaseActivity. When it is false this method changes nothing, so it
        // never shows the button again.
        if(!isPremium) return;
        shopButton.setVisibility(View.GONE);
        FrameLayout frameLayout = findViewById(R.id.fragment_container);
        frameLayout.setVisibility(View.GONE);
    }
}
