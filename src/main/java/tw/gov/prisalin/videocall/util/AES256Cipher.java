/*
 * String encryption helpers: each call builds a fresh AES cipher from the UTF-8 bytes of the key
 * and IV, and the ciphertext is passed around as Base64 text.
 */
package tw.gov.prisalin.videocall.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding，金鑰 32 字元（AES-256）、IV 16 字元；
 * 密文以不換行的 Base64 表示，可直接放進 SIP header。
 */
public class AES256Cipher {

	public static String encrypt(String text, String key, String iv) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key, String iv) throws Exception {
		// Bad Base64 or bad padding surfaces as an exception; a wrong key or IV usually fails the
		// padding check.
		byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, String iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Key and IV are used as UTF-8 bytes, so a 32-character ASCII key gives 32 bytes (AES-256)
		// and a 16-character IV gives the 16-byte block; other byte lengths make init throw.
		c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		return c;
	}
}
