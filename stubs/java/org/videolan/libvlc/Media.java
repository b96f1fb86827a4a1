// Stand-in for the old libVLC Media (not served): a media location.
package org.videolan.libvlc;

public class Media {
	private final String mLocation;

	public Media(LibVLC libVLC, String location) {
		mLocation = location;
	}

	String getLocation() {
		return mLocation;
	}
}
