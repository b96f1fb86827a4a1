/*
 * Backs a phone list of archived Video clips. Each row shows the creation date with a readable
 * duration from formatHHMMSS, plus the camera name, painted teal when its position matches the
 * selected or highlighted index and white otherwise. The two indexes use -1 for none, and setting
 * one clears the other. clearCurrentSelectedItem and updateView repaint an already visible row
 * directly through the ListView without touching those indexes. facebookShare passes a video to
 * the hosting dashboard activity.
 */
package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlarex.hm.app.HMDashBoardPhone;
import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.json.Video;

import java.util.List;

public class SubArchiveListAdapter extends ArrayAdapter<Video> {
	protected Context mContext;
	protected int mResId;
	protected List<Video> mSubArchiveList;
	protected LayoutInflater inflater;
	protected Typeface ubuntu_m;
	protected Typeface ubuntu_l;
	/**
	 * Adapter positions of the selected and highlighted rows, -1 for none; getView compares every
	 * position against both.
	 */
	protected int selectedItemPosition = -1;
	protected int highlightedItemPosition = -1;

	/**
	 * Caches the two text views found on first inflation and is stored as the row's tag.
	 */
	private static class SubArchiveListItemHolder {
		public TextView header;
		public TextView summary;
	}

	public SubArchiveListAdapter(Context context, int resourceId,
			List<Video> objects) {
		super(context, resourceId, objects);
		mContext = context;
		mResId = resourceId;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both typefaces are loaded from assets once per adapter and shared by every row,
		// including the subclass rows.
		ubuntu_m = Typeface.createFromAsset(mContext.getAssets(),
				"ubuntu_m.ttf");
		ubuntu_l = Typeface.createFromAsset(mContext.getAssets(),
				"ubuntu_l.ttf");
		mSubArchiveList = objects;
	}

	/**
	 * Peels off seconds, then minutes, then hours and skips zero parts, so 3725 gives "1 h, 2 min,
	 * 5 sec". 3600 first gives "1 h, ", which trimming and the trailing-comma strip turn into "1
	 * h", and 0 gives an empty string.
	 */
	public static String formatHHMMSS(long secondsCount) {
		int seconds = ((int) secondsCount) % 60;
		long minutesCount = (secondsCount - seconds) / 60L;
		long minutes = minutesCount % 60L;
		long hoursCount = (minutesCount - minutes) / 60L;

		String timeString = ((hoursCount > 0) ? hoursCount + " h, " : "")
				+ ((minutes > 0) ? minutes + " min, " : "")
				+ ((seconds > 0) ? seconds + " sec" : "");
		timeString = timeString.trim();
		if (timeString.length() > 0
				&& timeString.charAt(timeString.length() - 1) == ',') {
			timeString = timeString.substring(0, timeString.length() - 1);
		}

		return timeString;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			SubArchiveListItemHolder holder = new SubArchiveListItemHolder();
			convertView = (LinearLayout) inflater.inflate(mResId, null);
			holder.header = (TextView) convertView
					.findViewById(R.id.sub_archive_list_item_header);
			holder.header.setTypeface(ubuntu_m);
			holder.summary = (TextView) convertView
					.findViewById(R.id.sub_archive_list_item_summary);
			holder.summary.setTypeface(ubuntu_l);
			convertView.setTag(holder);
		}
		// Colours are set on every call, recycled or not, so a reused row never keeps another
		// position's highlight.
		if (position == selectedItemPosition
				|| position == highlightedItemPosition) {
			convertView.setBackgroundColor(Color.rgb(39, 180, 191));
			((TextView) convertView
					.findViewById(R.id.sub_archive_list_item_header))
					.setTextColor(Color.WHITE);
			((TextView) convertView
					.findViewById(R.id.sub_archive_list_item_summary))
					.setTextColor(Color.WHITE);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
			((TextView) convertView
					.findViewById(R.id.sub_archive_list_item_header))
					.setTextColor(convertView.getResources().getColor(
							R.color.video_attention_header_color));
			((TextView) convertView
					.findViewById(R.id.sub_archive_list_item_summary))
					.setTextColor(convertView.getResources().getColor(
							R.color.video_atttention_summary_color));
		}
		SubArchiveListItemHolder holder = (SubArchiveListItemHolder) convertView
				.getTag();
		// Length must parse as a whole number of seconds, otherwise NumberFormatException is
		// thrown.
		long seconds = Long.parseLong(mSubArchiveList.get(position).getLength());
		holder.header.setText(mSubArchiveList.get(position).getCreatedDate()
				+ " - " + formatHHMMSS(seconds));
		holder.summary.setText(mSubArchiveList.get(position).getCameraname());
		return convertView;
	}
	
	public void facebookShare(Video video) {
		// The adapter's context must be an HMDashBoardPhone; any other context fails this cast
		// with ClassCastException.
		HMDashBoardPhone db = (HMDashBoardPhone) mContext;
		db.facebookShare(video);
	}
	
	/**
	 * Selecting clears any highlight, and the highlight setter clears any selection; rows reflect
	 * the change when next bound.
	 */
	public void setSelectedItemPosition(int pos) {
		selectedItemPosition = pos;
		highlightedItemPosition = -1;
	}

	public void setHighlightedItemPosition(int pos) {
		highlightedItemPosition = pos;
		selectedItemPosition = -1;
	}

	/**
	 * Maps the adapter position to a child index by subtracting the first visible position, e.g.
	 * selected 12 with 10 first visible repaints child 2. An off-screen row yields null and
	 * nothing is repainted, and the stored selection index is left unchanged.
	 */
	public void clearCurrentSelectedItem(ListView list) {
		if (selectedItemPosition != -1) {
			int visiblePosition = list.getFirstVisiblePosition();
			View v = list.getChildAt(selectedItemPosition - visiblePosition);
			if (v == null)
				return;
			v.setBackgroundColor(Color.WHITE);
			((TextView) v.findViewById(R.id.sub_archive_list_item_header))
					.setTextColor(v.getResources().getColor(
							R.color.video_attention_header_color));
			((TextView) v.findViewById(R.id.sub_archive_list_item_summary))
					.setTextColor(v.getResources().getColor(
							R.color.video_atttention_summary_color));
		}
	}

	/**
	 * Paints row itemIndex in the highlight colours, but only while some item is selected.
	 * itemIndex maps to a child as above, so it needs to be a visible position.
	 */
	public void updateView(int itemIndex, ListView list) {
		if (selectedItemPosition != -1) {
			int visiblePosition = list.getFirstVisiblePosition();
			View v = list.getChildAt(itemIndex - visiblePosition);
			v.setBackgroundColor(Color.rgb(39, 180, 191));
			((TextView) v.findViewById(R.id.sub_archive_list_item_header))
					.setTextColor(Color.WHITE);
			((TextView) v.findViewById(R.id.sub_archive_list_item_summary))
					.setTextColor(Color.WHITE);
		}
	}

}
