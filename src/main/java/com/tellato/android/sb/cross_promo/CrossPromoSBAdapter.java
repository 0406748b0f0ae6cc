/*
 * Builds one view per CrossPromoApp: a thumbnail loaded asynchronously from the app's url, a badge
 * shown once that image loads, and a check mark when the app is marked rewarded. CrossPromoUtils
 * calls getView directly, with no recycled view and no parent, to fill its dialog.
 */
package com.tellato.android.sb.cross_promo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.tellato.android.cm_libs.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CrossPromoSBAdapter extends BaseAdapter {


    private static final int Item_Resource = R.layout.crosspromo_sb_item ;
    private LayoutInflater inflater;
    private List<CrossPromoApp> content;
    private Activity context;

    public CrossPromoSBAdapter(Activity context, List<CrossPromoApp> content) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.content = content;

    }

    @Override
    public int getCount() {
        // Size of the list passed to the constructor, which keeps that list by reference.
        return content.size();
    }

    @Override
    public CrossPromoApp getItem(int position) {
        return content.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no view passed in, a new one is inflated and its child views cached in a ViewHolder
        // tag; a passed-in view reuses its cached holder.
        if (convertView == null) {
            convertView = inflater.inflate(Item_Resource, null);
            holder = new ViewHolder();

            holder.thumbNail = convertView.findViewById(R.id.thumbnail);
            holder.badge = convertView.findViewById(R.id.badge);
            holder.checked = convertView.findViewById(R.id.checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CrossPromoApp crossPromoApp = content.get(position);
        String url = crossPromoApp.getUrl();
        holder.thumbNail.setVisibility(View.VISIBLE);
        // Reads the flag that CrossPromoUtils.setAppRewarded stores under the app's package name.
        if (CrossPromoUtils.isAppRewarded(context,getItem(position).getPackageName())) {
            holder.checked.setVisibility(View.VISIBLE);
        }

        // Loading is asynchronous, so getView returns before the image arrives. The badge appears
        // in onSuccess, and each item that fails to load shows its own toast.
        Picasso.get().load(url).noFade().into(holder.thumbNail, new Callback() {
            @Override
            public void onSuccess() {
                Log.d("Picasso","onSuccess");
                holder.badge.setVisibility(View.VISIBLE);

            }

            @Override
            public void onError(Exception e) {
                Log.d("Picasso","onError");
                Toast.makeText(context,"Error. Check internet connection",Toast.LENGTH_SHORT).show();

            }
        });
        return convertView;
    }

    static class ViewHolder {

        ImageView thumbNail,checked,badge;

    }

}
