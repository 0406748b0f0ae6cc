/*
 * Opens a screen whose whole content is the view built by InitializeListViewAds for this activity,
 * with no layout file.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbeza.lw.parallax_wallpaper.InitializeListViewAds;

/**
 * Settings screen: shows the cross promotion list.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new InitializeListViewAds(this));
    }
}
