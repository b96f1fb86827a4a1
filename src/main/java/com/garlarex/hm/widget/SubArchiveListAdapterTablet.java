/*
 * Tablet variant of the archive list whose rows inflate as RelativeLayout. Besides the base
 * colours and text, the selected row shows a stop icon and every other row a play icon, using the
 * base class's indexes, typefaces and inflater.
 */
package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.json.Video;

import java.util.List;

public class SubArchiveListAdapterTablet extends SubArchiveListAdapter {

	public SubArchiveListAdapterTablet(Context context, int resourceId,
			List<Video> objects) {
		super(context, resourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			SubArchiveListItemHolder holder = new SubArchiveListItemHolder();
			convertView = (RelativeLayout) inflater.inflate(mResId, null);
			holder.header = (TextView) convertView
					.findViewById(R.id.sub_archive_list_item_header);
			holder.header.setTypeface(ubuntu_m);
			holder.summary = (TextView) convertView
					.findViewById(R.id.sub_archive_list_item_summary);
			holder.summary.setTypeface(ubuntu_l);
			convertView.setTag(holder);
		}
		// Selected rows get the stop icon and highlighted rows the play icon, both on teal; the
		// setters clear the other index, so only one case applies.
		if (position == selectedItemPosition
				|| highlightedItemPosition == position) {
			convertView.setBackgroundColor(Color.rgb(39, 180, 191));
			if (selectedItemPosition == position) {
				((ImageView) convertView.findViewById(R.id.imageView1))
						.setImageResource(R.drawable.icon_liststop_tablet);
			} else {
				((ImageView) convertView.findViewById(R.id.imageView1))
						.setImageResource(R.drawable.icon_listplay_tablet);
			}
			((TextView) convertView
					.findViewById(R.id.sub_archive_list_item_header))
					.setTextColor(Color.WHITE);
			((TextView) convertView
					.findViewById(R.id.sub_archive_list_item_summary))
					.setTextColor(Color.WHITE);
		} else {
			// Unmatched rows are reset to white with the play icon, so a recycled row drops any
			// earlier stop icon.
			convertView.setBackgroundColor(Color.WHITE);
			((ImageView) convertView.findViewById(R.id.imageView1))
					.setImageResource(R.drawable.icon_listplay_tablet);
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
		long seconds = Long.parseLong(mSubArchiveList.get(position).getLength());
		holder.header.setText(mSubArchiveList.get(position).getCreatedDate()
				+ " - " + formatHHMMSS(seconds));
		holder.summary.setText(mSubArchiveList.get(position).getCameraname());
		return convertView;
	}

	/**
	 * Separate from the base class's private holder of the same name; the tags this getView sets
	 * and reads are of this type.
	 */
	private static class SubArchiveListItemHolder {
		public TextView header;
		public TextView summary;
	}

}
