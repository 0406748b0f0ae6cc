/*
 * Shows a grid of promoted items that are read from a JSON map stored in preferences and ordered
 * by list index, and opens an item's ad URL when it is tapped. onCreate inflates the layout and
 * binds the views before it loads the list, because the loader may reveal the empty-state text.
 * The loaded list goes both to the adapter and to the click listener, so a tap position indexes
 * the same list the adapter received. Each resume logs the screen name to analytics.
 */
package com.jalbeza.lw.parallax_wallpaper.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbeza.lw.parallax_wallpaper.R;
import com.jalbeza.lw.parallax_wallpaper.data.CmAdsAdapter;
import com.jalbeza.lw.parallax_wallpaper.data.CmAdsItem;
import com.jalbeza.lw.parallax_wallpaper.helpers.Analytics;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AdsViewActivity extends BaseActivity {

    @BindView(R.id.gridView)
    GridView gridView;
    @BindView(R.id.textViewEmpty)
    TextView textViewEmpty;

    /**
     * Parses the stored JSON object into a map keyed by string, keeps only its values and sorts
     * them; the keys play no further part. A missing preference or a JSON syntax error leaves the
     * list empty and shows textViewEmpty. A valid but empty object such as {} also gives an empty
     * list, but it leaves the text's visibility as it was.
     */
    private ArrayList<CmAdsItem> getTemplateList() {
        String jsonString = Preferences.getString(AdsViewActivity.this, Preferences.Keys.CM_ADS_LIST, null);
        Gson gson = new Gson();
        ArrayList<CmAdsItem> cmAdsItemList = new ArrayList<>();
        Type typeTemplatesMap = new TypeToken<HashMap<String, CmAdsItem>>() {}.getType();
        HashMap<String, CmAdsItem> cloudContentHashMap = null;
        if (jsonString != null) {
            try {
                cloudContentHashMap = gson.fromJson(jsonString, typeTemplatesMap);
            } catch (JsonSyntaxException e) {
                Log.e("CloudContent", "invalid json: ", e);
            }
            if (cloudContentHashMap != null) {
                for (Map.Entry<String, CmAdsItem> entry: cloudContentHashMap.entrySet()) {
                    cmAdsItemList.add(entry.getValue());
                    Log.d("Content: ", entry.getValue().toString());
                }
                Log.d("Content size: ", "" + cmAdsItemList.size());
            } else {
                textViewEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            textViewEmpty.setVisibility(View.VISIBLE);
        }
        // Higher list index first
        Collections.sort(cmAdsItemList, new Comparator<CmAdsItem>() {
            @Override
            public int compare(CmAdsItem first, CmAdsItem second) {
                // The comparison gives descending order: items with list indices 1, 5 and 3 come
                // out as 5, 3, 1.
                return second.getListIndex() - first.getListIndex();
            }
        });
        return cmAdsItemList;
    }

    private void setUpList(final ArrayList<CmAdsItem> cmAdsItems) {
        // Only the first call installs an adapter and a click listener; while an adapter is set,
        // later calls with a new list change nothing.
        if (gridView.getAdapter() == null) {
            BaseAdapter adapter = new CmAdsAdapter(AdsViewActivity.this, cmAdsItems);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetInvalidated();
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position indexes the list passed to setUpList, and that item's ad
                    // URL is opened by whatever app handles ACTION_VIEW for it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cmAdsItems.get(position).getAdUrl())));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_view);
        ButterKnife.bind(this);
        setUpList(getTemplateList());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreenName(this, "CrossPromoScreen");
    }
}
