// Stand-in for the old libVLC LibVlcUtil (not served): SDK level checks.
package org.videolan.libvlc;

import android.os.Build;

public final class LibVlcUtil {
	private LibVlcUtil() {
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= 9;
	}

	public static boolean isICSOrLater() {
		return Build.VERSION.SDK_INT >= 14;
	}
}
