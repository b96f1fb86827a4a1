package com.garlarex.hm.security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.garlarex.hm.utils.AppPreferences;

/**
 * Encrypts the remembered password (AES-GCM, Base64 text) with this install's
 * own key, made at the first use and kept in the app's private preferences.
 * Decrypting text that this class did not make throws.
 */
public class HMEncryptor {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String KEY_PREFERENCE = "password_key";

	private HMEncryptor() {
	}

	private static SecretKeySpec key() {
		String saved = AppPreferences.getPreference(KEY_PREFERENCE);
		if (saved == null) {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			saved = Base64.encodeToString(key, Base64.NO_WRAP);
			AppPreferences.setPreference(KEY_PREFERENCE, saved);
		}
		return new SecretKeySpec(Base64.decode(saved, Base64.NO_WRAP), "AES");
	}

	public static String encrypt(String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(UTF_8));
		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
	}
}
