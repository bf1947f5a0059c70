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

    /** True when the bytes hold no zero byte and are well-formed UTF-8. */
    private static boolean isPlainUtf8(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (data[i] == 0) {
                return false;
            }
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data, offset, length));
            return true;
        } catch (java.nio.charset.CharacterCodingException e) {
            return false;
        }
    }

    /** SMS body bytes as text: UCS-2 (big-endian) when the watch sends it so, else UTF-8. */
    public static String bytesToString(byte[] data, int offset, int length) {
        boolean ucs2 = length >= 2 && length % 2 == 0 && !isPlainUtf8(data, offset, length);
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

    /** The whole file as Base64 text (no line breaks). */
    public static String encodeFileToBase64(String path) throws java.io.IOException {
        byte[] data = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Phone-number check. Mode 2 (the one callers use): a mobile number (11 digits starting with 1)
     * or a fixed-line or service number of 3 to 12 digits, after formatPhoneNumber. Empty is invalid.
     */
    public static boolean isValidPhone(String number, int mode) {
        String n = formatPhoneNumber(number);
        if (n == null || n.length() == 0) {
            return false;
        }
        if (n.length() == 11 && n.startsWith("1")) {
            return n.matches("\\d{11}");
        }
        return mode == 2 && n.matches("\\d{3,12}");
    }

    public static boolean isValid(String number, int mode) {
        return isValidPhone(number, mode);
    }

    public static String formatPhone(String number) {
        return formatPhoneNumber(number);
    }

    /** The whole file. */
    public static byte[] readFileBytes(java.io.File file) throws java.io.IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    public static byte[] readBytes(java.io.File file) throws java.io.IOException {
        return readFileBytes(file);
    }

    /** Display name of a family: its first watch's nickname and the family suffix; else its stored name. */
    public static String buildGroupName(app.model.FamilyGroup group, android.content.Context context) {
        if (group.getWatches() != null && group.getWatches().size() > 0) {
            return group.getWatches().get(0).getNickname() + context.getText(com.torvetor.client.R.string.family_suffix);
        }
        return group.getName();
    }

    public static boolean isValidNumber(String number, int mode) {
        return isValidPhone(number, mode);
    }

    /** A watch IMEI: 15 digits. */
    public static boolean isValidImei(String imei) {
        return imei != null && imei.matches("\\d{15}");
    }

    public static boolean matchesFormat(String number, int mode) {
        return isValidPhone(number, mode);
    }

    public static String getGroupCachePath(app.model.FamilyGroup group, android.content.Context context) {
        return buildGroupName(group, context);
    }

    public static boolean checkPhoneNumber(String number, int mode) {
        return isValidPhone(number, mode);
    }

    public static boolean isValidFormat(String number, int mode) {
        return isValidPhone(number, mode);
    }

    public static String normalizePhoneNumber(String number) {
        return formatPhoneNumber(number);
    }

    public static String formatNumber(String number) {
        return formatPhoneNumber(number);
    }

    public static String getGroupFilePath(app.model.FamilyGroup group, android.content.Context context) {
        return buildGroupName(group, context);
    }

    public static String loadGroupData(app.model.FamilyGroup group, android.content.Context context) {
        return buildGroupName(group, context);
    }
}
