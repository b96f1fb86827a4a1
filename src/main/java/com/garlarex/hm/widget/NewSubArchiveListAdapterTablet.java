/*
 * Builds each tablet tile for a list of archived Video clips. getView inflates a new layout for
 * every position and fills in the time, the upper-cased camera name and the duration. It picks a
 * favourite or clip-saved badge through tileImageViwer, greys out played clips, sets the on-demand
 * rec icon and starts an asynchronous thumbnail load whose listeners drive a progress bar. The
 * inflater, typefaces, list, date format, image loader and options come from the parent adapter.
 * The selection, highlight and delete-flag methods pass straight through to it.
 */
package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.json.Video;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NewSubArchiveListAdapterTablet extends NewSubArchiveListAdapter{
	/**
	 * Set once in the constructor and used only to look up the played-grey colour.
	 */
	private Context mContext;

	public NewSubArchiveListAdapterTablet(Context context, int resourceId,
			List<Video> objects, ImageLoader imageLoder, DisplayImageOptions option) {
		super(context, resourceId, objects, imageLoder, option);
		this.mContext=context;
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		    // Final so the image-loading listeners can still reach this tile's views after getView
		    // has returned.
		    final NewTabSubArchiveListItemHolder holder;
			convertView = null; /* a fresh tile every time, as on the phone: the played and rec styling below is never reset */
			if (convertView == null) {
				holder = new NewTabSubArchiveListItemHolder();
				convertView = (RelativeLayout) inflater.inflate(mResId, null);
				holder.tvTime=(TextView)convertView.findViewById(R.id.tv_item_time);
				holder.tvTime.setTypeface(ubuntu_m);
				holder.tvCamName=(TextView)convertView.findViewById(R.id.tv_item_name);
				holder.tvCamName.setTypeface(ubuntu_l);
				holder.tvDuration=(TextView)convertView.findViewById(R.id.tv_duration);
				holder.tvDuration.setTypeface(ubuntu_l);
				holder.ivImage=(ImageView)convertView.findViewById(R.id.iv_grid_image);
				holder.ivRec=(ImageView)convertView.findViewById(R.id.img_on_demand_rec);
				holder.ivRecGary=(ImageView)convertView.findViewById(R.id.img_on_demand_rec_gary);
				holder.ivDelete=(ImageView)convertView.findViewById(R.id.iv_delete);
				holder.ivImg=(ImageView) convertView.findViewById(R.id.sub_archive_list_item_img);
				holder.pbLoad = (ProgressBar)convertView.findViewById(R.id.progress);
				holder.layoutGary=(RelativeLayout)convertView.findViewById(R.id.layout_gary);
				convertView.setTag(holder);
			} else {
				holder = (NewTabSubArchiveListItemHolder) convertView.getTag();
			}
		 
		holder.tvTime.setText(mSubArchiveList.get(position).getCreatedDate());
		// Assumes a non-null camera name; toUpperCase() uses the default locale.
		holder.tvCamName.setText((mSubArchiveList.get(position).getCameraname().toUpperCase()));
		// Length is a whole number of seconds as text; a non-numeric value throws
		// NumberFormatException out of getView.
		long seconds =Long.parseLong(mSubArchiveList.get(position).getLength());
		// The seconds become a Date that far past the epoch, e.g. 3725 s becomes 3,725,000 ms, so
		// its hour, minute and second fields in GMT read 1, 2 and 5.
		Date date=new Date(seconds * 1000);
		mSdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));//format the duration as elapsed time, without a zone offset
		holder.tvDuration.setText(mSdFormat.format(date));
		// A flag counts as set only when it equals "1", ignoring case, and a null flag counts as
		// unset. For example, favourite "1" with clip-save null shows the favourite badge, and
		// both null hides it.
		if (mSubArchiveList.get(position).isFavourite() != null && mSubArchiveList.get(position).isClipSave() != null) {
			tileImageViwer(holder.ivImg, mSubArchiveList.get(position).isFavourite().equalsIgnoreCase("1"),mSubArchiveList.get(position).isClipSave().equalsIgnoreCase("1"));
		} else if (mSubArchiveList.get(position).isFavourite() != null) {
			tileImageViwer(holder.ivImg, mSubArchiveList.get(position).isFavourite().equalsIgnoreCase("1"),false);
		} else if (mSubArchiveList.get(position).isClipSave() != null) {
			tileImageViwer(holder.ivImg, false,mSubArchiveList.get(position).isClipSave().equalsIgnoreCase("1"));
		} else {
			holder.ivImg.setVisibility(View.INVISIBLE);
		}
		// getBeenPlayed must not return null here; played tiles get the header background and grey
		// time and camera text.
		if(mSubArchiveList.get(position).getBeenPlayed().equalsIgnoreCase("1")){
			Log.e("TAG", "been played video");
			holder.layoutGary.setBackgroundResource(R.drawable.header);
			holder.tvTime.setTextColor(mContext.getResources().getColor(R.color.played_gray));
			holder.tvCamName.setTextColor(mContext.getResources().getColor(R.color.played_gray));
			
		}
		
		// Only on-demand clips touch the rec icons, grey when played and normal otherwise; for
		// other clips both icons keep their inflated visibility.
		if(mSubArchiveList.get(position).isOnDemand()!=null&&mSubArchiveList.get(position).isOnDemand().equalsIgnoreCase("1")){
			if(mSubArchiveList.get(position).getBeenPlayed().equalsIgnoreCase("1")){
				holder.ivRecGary.setVisibility(View.VISIBLE);
				holder.ivRec.setVisibility(View.GONE);
			}else{
				holder.ivRec.setVisibility(View.VISIBLE);
				holder.ivRecGary.setVisibility(View.GONE);
			}
		}
		// The progress bar is reset and shown when the load starts and hidden again on failure or
		// completion.
		imageLoader.displayImage(mSubArchiveList.get(position).getThumbnail(), holder.ivImage,option, 
				new SimpleImageLoadingListener() {
			       @Override
			       public void onLoadingStarted(String imageUri, View view) {
			        	holder.pbLoad.setProgress(0);
			        	holder.pbLoad.setVisibility(View.VISIBLE);
			         }

			       @Override
			       public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			        	holder.pbLoad.setVisibility(View.GONE);
			         }

			       @Override
			       public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        	holder.pbLoad.setVisibility(View.GONE);
			         }
			     }, new ImageLoadingProgressListener() {
			       @Override
			       public void onProgressUpdate(String imageUri, View view, int current, int total) {
			    	   // Float arithmetic avoids integer truncation, e.g. 512 of 2048 gives 25.
			    	   holder.pbLoad.setProgress(Math.round(100.0f * current / total));
			         }
			     });
		
	    return convertView;
	}
	
	/**
	 * Both flags give the combined icon and a single flag its own icon. Neither flag hides the
	 * view but keeps its space, since INVISIBLE is used rather than GONE.
	 */
	private void tileImageViwer(ImageView iv, boolean isFav, boolean isClip) {
		if (isFav && isClip) {
			iv.setImageResource(R.drawable.allicon_tab);
			iv.setVisibility(View.VISIBLE);
		} else if (isFav) {
			iv.setImageResource(R.drawable.favicon_tab);
			iv.setVisibility(View.VISIBLE);
		} else if (isClip) {
			iv.setImageResource(R.drawable.clipsaveicon_tab);
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * These overrides only delegate, so the tablet keeps the parent's selection, highlight and
	 * delete-flag behaviour.
	 */
	@Override
	public void setSelectedItemPosition(int pos) {
		super.setSelectedItemPosition(pos);
	}
	
	@Override
	public boolean setHighlightedItemPosition(int pos, boolean longClick) {
		return super.setHighlightedItemPosition(pos, longClick);
	}
	
	@Override
	public void setDeleteFlagOff() {
		super.setDeleteFlagOff();
	}
	/**
	 * Views are found once per inflation and stored as the tile's tag.
	 */
	class NewTabSubArchiveListItemHolder {
		TextView tvTime;
		TextView tvCamName;
		ImageView ivImage;
		ImageView ivDelete;
		TextView tvDuration;
		ImageView ivRec;
		ImageView ivRecGary;
		ProgressBar pbLoad;
		private RelativeLayout layoutGary;
		ImageView ivImg;
	}

}
