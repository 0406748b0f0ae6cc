/*
 * Shows the public gallery screen: onCreate runs the base setup, then sets activity_public_gallery
 * from the cm_libs resources as content.
 */
package com.tellato.gallery_library.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tellato.android.cm_libs.R;

public class PublicGalleryActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_gallery);
    }
}
