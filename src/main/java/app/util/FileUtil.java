package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Login password hashing, phone numbers and SMS text, and the truststore password. */
public class FileUtil {

    /** The login password of a third-party account: MD5 hex of the login name and the server's access key. */
    public static String hashPassword(String user, String accessKey) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((user + accessKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SMS body bytes as text: UCS-2 (big-endian) when the watch sends it so, else UTF-8. */
    public static String bytesToString(byte[] data, int offset, int length) {
        boolean ucs2 = length >= 2 && length % 2 == 0;
        for (int i = offset; ucs2 && i < offset + length; i += 2) {
            ucs2 = data[i] == 0 || (data[i] & 0xff) >= 0x4e;
        }
        return new String(data, offset, length, ucs2 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
    }

    public static String decodeText(byte[] data, int offset, int length) {
        return bytesToString(data, offset, length);
    }

    /** A phone number without spaces, dashes, brackets and the +86 / 0086 prefix. */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        String n = number.replaceAll("[\\s\\-()]", "");
        if (n.startsWith("+86")) {
            n = n.substring(3);
        } else if (n.startsWith("0086")) {
            n = n.substring(4);
        }
        return n;
    }

    public static String decodeNumber(String number) {
        return formatPhoneNumber(number);
    }

    /** The first half of the password of the truststore asset dxclient_t.bks. */
    public static String getPasswordPrefix() {
        return "dxclient";
    }

    /** The second half of the password of the truststore asset dxclient_t.bks. */
    public static String getPasswordSuffix() {
        return "trust";
    }
}
