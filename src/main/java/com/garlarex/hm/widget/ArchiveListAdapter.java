package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.json.Archive;

import java.util.List;

/**
 * The archive days: weekday, date and the number of clips of the day
 */
public class ArchiveListAdapter extends ArrayAdapter<Archive> {
	protected Context mContext;
	protected int mResId;
	protected List<Archive> mArchiveList;
	protected LayoutInflater inflater;
	protected Typeface ubuntu_m;
	protected Typeface ubuntu_l;

	protected static class ArchiveListItemHolder {
		public TextView day;
		public TextView date;
		public TextView count;
	}

	public ArchiveListAdapter(Context context, int resourceId,
			List<Archive> objects) {
		super(context, resourceId, objects);
		mContext = context;
		mResId = resourceId;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ubuntu_m = Typeface.createFromAsset(mContext.getAssets(),
				"ubuntu_m.ttf");
		ubuntu_l = Typeface.createFromAsset(mContext.getAssets(),
				"ubuntu_l.ttf");
		mArchiveList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ArchiveListItemHolder holder = new ArchiveListItemHolder();
			convertView = inflater.inflate(mResId, null);
			holder.day = (TextView) convertView
					.findViewById(R.id.archive_list_item_day);
			holder.day.setTypeface(ubuntu_m);
			holder.date = (TextView) convertView
					.findViewById(R.id.archive_list_item_date);
			holder.date.setTypeface(ubuntu_l);
			holder.count = (TextView) convertView
					.findViewById(R.id.archive_list_item_count);
			holder.count.setTypeface(ubuntu_m);
			convertView.setTag(holder);
		}
		ArchiveListItemHolder holder = (ArchiveListItemHolder) convertView
				.getTag();
		Archive archive = mArchiveList.get(position);
		holder.day.setText(archive.getDayOfWeek());
		holder.date.setText(archive.getShortDay());
		holder.count.setText(String.valueOf(archive.getCount()));
		// a day without clips can't be opened: shown greyed
		int color = mContext.getResources().getColor(
				archive.getCount() > 0 ? R.color.video_attention_header_color
						: R.color.played_gray);
		holder.day.setTextColor(color);
		holder.date.setTextColor(color);
		holder.count.setTextColor(color);
		return convertView;
	}

	/** One clip fewer on the day at the position, after a delete */
	public void decreaseCount(int position) {
		mArchiveList.get(position).dropCount();
	}
}
