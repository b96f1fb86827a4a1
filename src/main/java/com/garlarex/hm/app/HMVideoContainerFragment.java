/*
 * Declares callbacks for entering and leaving full-screen video fragment mode.
 */
package com.garlarex.hm.app;

public interface HMVideoContainerFragment {

	public void fullScreenVideoFragment();

	public void removeFullScreenVideoFragment();
}
