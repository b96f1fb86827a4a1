/*
 * Builds the rows of a list of archived video clips. Each row shows the creation date, the camera
 * name, the clip length as HH:mm:ss, a thumbnail loaded through Universal Image Loader, a
 * favourite or saved-clip badge and an on-demand recording marker. Clips whose played flag is "1"
 * get gray styling. The adapter also keeps a selected position, a highlighted position and a
 * delete flag that callers toggle with long clicks. Two static formatters turn a count of seconds
 * into hours-and-minutes text.
 */
package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.json.Video;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NewSubArchiveListAdapter extends ArrayAdapter<Video> {
	protected Context mContext;
	protected int mResId;
	protected LayoutInflater inflater;
	protected List<Video> mSubArchiveList;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions option;
	protected Typeface ubuntu_m;
	protected Typeface ubuntu_l;
	protected int selectedItemPosition = -1;
	protected int highlightedItemPosition = -1;
	/**
	 * Shared by all rows; its time zone is set to GMT before each format, so a length in seconds
	 * prints as elapsed time rather than local clock time.
	 */
	protected SimpleDateFormat mSdFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Toggled by setHighlightedItemPosition on long clicks and returned to callers;
	 * setDeleteFlagOff forces it off.
	 */
	protected boolean isDelete = true;

	public NewSubArchiveListAdapter(Context context, int resource, List<Video> objects,ImageLoader imageLoder,DisplayImageOptions option) {
		super(context, resource, objects);
		this.mContext = context;
		mResId = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ubuntu_m =Typeface.createFromAsset(mContext.getAssets(),"ubuntu_m.ttf");  
		ubuntu_l =Typeface.createFromAsset(mContext.getAssets(),"ubuntu_l.ttf");  
		this.imageLoader = imageLoder;
		this.option = option;
		mSubArchiveList = objects;

	}
	
	private class NewSubArchiveListItemHolder {
		private TextView tvTime;
		private TextView tvCamName;
		private TextView tvDuration;
		private ImageView ivImage, ivDelete,ivRec,ivRecGary,ivImg;
		private RelativeLayout layoutGary;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/* A fresh row is inflated every time, since the played-state styling below is never reset */
		NewSubArchiveListItemHolder mHolder = new NewSubArchiveListItemHolder();
		convertView = (RelativeLayout) inflater.inflate(mResId, null);
		mHolder.tvTime = (TextView) convertView.findViewById(R.id.sub_archive_list_item_header);
		mHolder.tvTime.setTypeface(ubuntu_m);
		mHolder.tvCamName = (TextView) convertView.findViewById(R.id.sub_archive_list_item_summary);
		mHolder.tvCamName.setTypeface(ubuntu_m);
		mHolder.tvDuration = (TextView) convertView.findViewById(R.id.sub_archive_list_item_time);
		mHolder.tvDuration.setTypeface(ubuntu_l);
		mHolder.ivImage = (ImageView) convertView.findViewById(R.id.sub_archive_list_item_image);
		mHolder.ivRec = (ImageView) convertView.findViewById(R.id.img_on_demand_rec);
		mHolder.ivRecGary = (ImageView) convertView.findViewById(R.id.img_on_demand_rec_gary);
		mHolder.ivImg = (ImageView) convertView.findViewById(R.id.sub_archive_list_item_img);
		mHolder.layoutGary = (RelativeLayout) convertView.findViewById(R.id.layout_gary);
		
		convertView.setTag(mHolder);
		mHolder.tvTime.setText(mSubArchiveList.get(position).getCreatedDate());
		mHolder.tvCamName.setText(mSubArchiveList.get(position).getCameraname());
		// getLength must hold a decimal count of seconds. For example, 3725 becomes a Date at
		// 3725000 ms and formats as 01:02:05. HH wraps at 24 hours, so 90000 seconds shows as
		// 01:00:00.
		long duration = Long.parseLong(mSubArchiveList.get(position).getLength());
		Date durationTime = new Date(duration * 1000);
		mSdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		mHolder.tvDuration.setText(mSdFormat.format(durationTime));
		imageLoader.displayImage(mSubArchiveList.get(position).getThumbnail(), mHolder.ivImage,option);
		// A flag counts as set only when it equals "1", ignoring case, and a null flag counts as
		// unset; with both flags null, the badge is hidden directly.
		if (mSubArchiveList.get(position).isFavourite() != null && mSubArchiveList.get(position).isClipSave() != null) {
			tileImageViwer(mHolder.ivImg, mSubArchiveList.get(position).isFavourite().equalsIgnoreCase("1"),
					mSubArchiveList.get(position).isClipSave().equalsIgnoreCase("1"));
		} else if (mSubArchiveList.get(position).isFavourite() != null) {
			tileImageViwer(mHolder.ivImg, mSubArchiveList.get(position).isFavourite().equalsIgnoreCase("1"),false);
		} else if (mSubArchiveList.get(position).isClipSave() != null) {
			tileImageViwer(mHolder.ivImg,false, mSubArchiveList.get(position).isClipSave().equalsIgnoreCase("1"));
		} else {
			mHolder.ivImg.setVisibility(View.INVISIBLE);
		}
		
		// Played rows get the header background and gray date and camera-name text.
		if (mSubArchiveList.get(position).getBeenPlayed().equalsIgnoreCase("1")) {
			    Log.e("TAG","been played video");
			    mHolder.layoutGary.setBackgroundResource(R.drawable.header);
			    mHolder.tvTime.setTextColor(mContext.getResources().getColor(R.color.played_gray));
			    mHolder.tvCamName.setTextColor(mContext.getResources().getColor(R.color.played_gray));
		} 
		
		// On-demand clips show the gray recording marker when played and the normal one otherwise;
		// other clips leave both markers as inflated.
		if (mSubArchiveList.get(position).isOnDemand() != null) {
			if (mSubArchiveList.get(position).isOnDemand().equalsIgnoreCase("1")) {
				if (mSubArchiveList.get(position).getBeenPlayed().equalsIgnoreCase("1")) {
					mHolder.ivRecGary.setVisibility(View.VISIBLE);
				}else{
					mHolder.ivRec.setVisibility(View.VISIBLE);
				}
			} 
		}
		
		return convertView;
	}
	
	/**
	 * Picks one badge: the combined icon when both flags are set, otherwise the favourite or
	 * saved-clip icon, and it hides the view when neither is set.
	 */
	private void tileImageViwer(ImageView ivImageType, boolean isFavorite, boolean isClipSave) {
		if (isFavorite && isClipSave) {
			ivImageType.setImageResource(R.drawable.allicon);
			ivImageType.setVisibility(View.VISIBLE);
		} else if (isFavorite) {
			ivImageType.setImageResource(R.drawable.favicon);
			ivImageType.setVisibility(View.VISIBLE);
		} else if (isClipSave) {
			ivImageType.setImageResource(R.drawable.clipsaveicon);
			ivImageType.setVisibility(View.VISIBLE);
		} else {
			ivImageType.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Selecting clears the highlight, and highlighting clears the selection, so at most one of the
	 * two positions holds a row.
	 */
	public void setSelectedItemPosition(int pos){
		selectedItemPosition = pos;
		highlightedItemPosition = -1;
	}
	
	/**
	 * Long clicks flip isDelete in two cases: on the already highlighted row while it is on, or on
	 * a different row while it is off. Plain clicks leave it alone. For example, with isDelete
	 * true and row 3 highlighted, a long click on 3 returns false, then a long click on 5 returns
	 * true.
	 */
	public boolean setHighlightedItemPosition(int pos, boolean isLongClickTriggered){

		if(isDelete && highlightedItemPosition == pos && isLongClickTriggered){
			isDelete = !isDelete;
		} else if(!isDelete && highlightedItemPosition != pos && isLongClickTriggered) {
			isDelete = !isDelete;
		}
		highlightedItemPosition = pos;
		selectedItemPosition = -1;
	
		return isDelete;
	}
	
	public void setDeleteFlagOff(){
		isDelete = false;
	}
	

	/**
	 * Returns hours and minutes and drops the seconds; hours are not zero-padded unless they are
	 * zero. For example, 3725 gives seconds 5, leaves 3720, then minutes 62 % 60 = 2 and hours 1,
	 * so the result is "1:02"; 59 gives "00:00".
	 */
	public static String formatHHMMSS(long secondsCount) {
		int seconds = (int) secondsCount % 60;

		secondsCount -= seconds;
		long minutesCount = secondsCount / 60;
		long minutes = minutesCount % 60;
		minutesCount -= minutes;
		long hoursCount = minutesCount / 60;

		String timeString = (hoursCount > 0 ? hoursCount + ":" :  "00:" ) 
				+ (minutes > 0 ? String.format("%02d", minutes) : "00");
		return timeString.trim();
	}

	/**
	 * Uses the same split as formatHHMMSS with the seconds appended: 3725 gives "1:02:05" and 59
	 * gives "00:00:59".
	 */
	public static String formatDuration(long secondsCount) {
		int seconds = (int) secondsCount % 60;
		secondsCount -= seconds;
		long minutesCount = secondsCount / 60;
		long minutes = minutesCount % 60;
		minutesCount -= minutes;
		long hoursCount = minutesCount / 60;

		String timeString = (hoursCount > 0 ? hoursCount + ":" : "00:") 
				+ (minutes > 0 ? String.format("%02d", minutes) + ":" : "00:") 
				+ (seconds > 0 ? String.format("%02d", seconds) : "00");
		
		return timeString.trim();
	}
}
