// Stand-in for Vitamio's LibsChecker (not served; only on pre-ICS paths): the libraries always count as present.
package io.vov.vitamio;

import android.app.Activity;

public final class LibsChecker {
	private LibsChecker() {
	}

	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
