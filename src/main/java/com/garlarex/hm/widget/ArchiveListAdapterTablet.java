package com.garlarex.hm.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.garlarex.hm.app.R;
import com.garlarex.hm.utils.json.Archive;

import java.util.List;

/**
 * The archive days of the tablet: the open day is highlighted with an
 * indicator, the other days dimmed, and counts hidden while a clip plays
 */
public class ArchiveListAdapterTablet extends ArchiveListAdapter {
	private boolean shadowOn = false;
	private boolean showCount = true;
	private int selectedItemPosition = -1;
	private View indicatorView;

	public ArchiveListAdapterTablet(Context context, int resourceId,
			List<Archive> objects) {
		super(context, resourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		View indicator = convertView
				.findViewById(R.id.archive_list_item_indicator);
		ArchiveListItemHolder holder = (ArchiveListItemHolder) convertView
				.getTag();
		holder.count.setVisibility(showCount ? View.VISIBLE : View.INVISIBLE);
		if (position == selectedItemPosition) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.bg_tab_selected));
			indicator.setVisibility(View.VISIBLE);
			indicatorView = indicator;
		} else {
			convertView.setBackgroundColor(shadowOn ? Color.rgb(224, 224, 224)
					: Color.rgb(244, 244, 244));
			indicator.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public void setShadowOn(boolean shadowOn) {
		this.shadowOn = shadowOn;
	}

	public void setSelectedItemPosition(int position) {
		selectedItemPosition = position;
	}

	public void clearIndicatorView() {
		if (indicatorView != null) {
			indicatorView.setVisibility(View.INVISIBLE);
			indicatorView = null;
		}
	}

	public void setShowCount(boolean showCount) {
		this.showCount = showCount;
	}
}
