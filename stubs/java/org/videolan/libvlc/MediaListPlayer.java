// Stand-in for the old libVLC MediaListPlayer (not served): plays a list entry through the LibVLC singleton, which holds the playback state.
package org.videolan.libvlc;

public class MediaListPlayer {
	private final LibVLC mLibVLC;
	private final MediaList mMediaList = new MediaList();

	public MediaListPlayer(LibVLC libVLC) {
		mLibVLC = libVLC;
	}

	public MediaList getMediaList() {
		return mMediaList;
	}

	public void playIndex(int position) {
		Media media = mMediaList.get(position);
		mLibVLC.play(media != null ? media.getLocation() : null);
	}
}
