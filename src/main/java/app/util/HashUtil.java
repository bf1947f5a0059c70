package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits; used to name cached head images and as keys.
 */
public class HashUtil {

	public static String md5Hex(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getHash(byte[] data) {
		return md5Hex(data);
	}

	public static String hash(byte[] data) {
		return md5Hex(data);
	}

	public static String hashBytes(byte[] data) {
		return md5Hex(data);
	}

	/** Digest of the text's UTF-8 bytes. */
	public static String hash(String text) {
		return md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String digest(String text) {
		return hash(text);
	}
}
