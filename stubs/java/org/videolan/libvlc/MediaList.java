// Stand-in for the old libVLC MediaList (not served): a list of media.
package org.videolan.libvlc;

import java.util.ArrayList;

public class MediaList {
	private final ArrayList<Media> mItems = new ArrayList<Media>();

	public synchronized void clear() {
		mItems.clear();
	}

	public synchronized void add(Media media) {
		mItems.add(media);
	}

	synchronized Media get(int index) {
		return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
	}
}
