/*
 * Shows a list of CmAdsItem records in an Android list or grid view, one thumbnail image per row,
 * loaded from each item's templateThumbUrl through Picasso. Rows are inflated once and then
 * recycled, with a ViewHolder kept in the row's tag. The adapter holds the list object passed to
 * its constructor rather than a copy. When a thumbnail fails to load, the item is removed from
 * that shared list and the attached view is told to refresh, so the list shrinks as failures
 * arrive.
 */
package com.jalbeza.lw.parallax_wallpaper.data;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalbeza.lw.parallax_wallpaper.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CmAdsAdapter extends BaseAdapter {

   private static final int RESOURCE_LAYOUT = R.layout.cm_ads_list_item;

   private LayoutInflater layoutInflater;

   private Activity mActivity;
   private List<CmAdsItem> cmAdsItems;

   /**
    * Caches the thumbnail view of a row so findViewById runs only when the row is first inflated,
    * not on every recycle.
    */
   private static class ViewHolder {
      ImageView thumbNail;
   }

   public CmAdsAdapter(Activity activity, List<CmAdsItem> cmAdsItems) {
      this.layoutInflater = LayoutInflater.from(activity);
      this.mActivity = activity;
      this.cmAdsItems = cmAdsItems;
   }

   @Override
   public int getCount() {
      return cmAdsItems.size();
   }

   @Override
   public CmAdsItem getItem(int position) {
      return cmAdsItems.get(position);
   }

   @Override
   public long getItemId(int position) {
      // Every position reports id 0, so item ids cannot tell rows apart.
      return 0;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      final ViewHolder holder;
      final CmAdsItem cmAdsItem = getItem(position);
      if (convertView == null) {
         convertView = layoutInflater.inflate(RESOURCE_LAYOUT, null);
         holder = new ViewHolder();
         holder.thumbNail = convertView.findViewById(R.id.thumbnail);
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder) convertView.getTag();
      }
      String imageUrI = cmAdsItem.getTemplateThumbUrl();

      // The load is asynchronous, and the callback acts on the holder and item captured at this
      // call even if the row has since been recycled for another position.
      Picasso.get().load(imageUrI).into(holder.thumbNail,new Callback() {

         @Override
         public void onSuccess() {
            Log.d("Picasso", "onSuccess");
            holder.thumbNail.setVisibility(View.VISIBLE);
         }

         @Override
         public void onError(Exception e) {
            Log.d("Picasso", "onError");
            // drop items whose thumbnail cannot be loaded
            notifyDataSetInvalidated();
            // CmAdsItem does not override equals, so remove matches the exact captured instance
            // and leaves other items with the same data in place.
            cmAdsItems.remove(cmAdsItem);
            notifyDataSetChanged();
         }


      });
      return convertView;
   }

}
