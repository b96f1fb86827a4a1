package com.garlarex.hm.pager;

/**
 * A pager adapter whose pages have an icon on their tab.
 */
public interface IconPagerAdapter {
	int getIconResId(int index);

	int getCount();
}
