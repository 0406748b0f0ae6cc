/*
 * Holds the views of one wallpaper cell: the thumbnail, the lock, new and type icons, and a
 * progress bar. They are looked up once by id so that each bind can set them directly.
 */
package com.jalbeza.lw.parallax_wallpaper;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

class ListViewHolder extends RecyclerView.ViewHolder {

	ImageView lockIcon;
	ImageView typeIcon;
	ImageView newIcon;
	ImageView mImage;
	ProgressBar progressBar;

	ListViewHolder(View itemView) {
		super(itemView);
		mImage = itemView.findViewById(R.id.ivImage);
		lockIcon = itemView.findViewById(R.id.lock_icon);
		newIcon = itemView.findViewById(R.id.new_icon);
		typeIcon = itemView.findViewById(R.id.type_icon);
		progressBar = itemView.findViewById(R.id.progress_bar);
	}

}
