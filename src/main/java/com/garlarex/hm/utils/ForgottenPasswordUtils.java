package com.garlarex.hm.utils;

import android.util.Patterns;

public class ForgottenPasswordUtils {

	private ForgottenPasswordUtils() {
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
