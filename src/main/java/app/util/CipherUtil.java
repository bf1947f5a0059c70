package app.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in three roles:
 * <ul>
 * <li>the wire protocol: AES-128/CBC/PKCS5Padding, key and IV given as 16-character strings (the
 * session key, used as both), see {@link #encrypt(String, String, String)};</li>
 * <li>database columns: {@link #getInstance()} with {@link #encrypt(String)} /
 * {@link #decrypt(String)}, Base64 text, deterministic so that encrypted values can be compared in
 * SQL;</li>
 * <li>local media files: {@link #init()}, {@link #decrypt(byte[])}, {@link #encryptFile(File)}; a
 * stream cipher (AES/CTR) so the transform is its own inverse.</li>
 * </ul>
 * The keys of the last two roles are this project's own.
 */
public class CipherUtil {

    private static final String WIRE_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String FILE_TRANSFORMATION = "AES/CTR/NoPadding";

    private static final byte[] COLUMN_KEY = {
            0x3a, 0x51, 0x7c, 0x12, 0x5e, 0x09, 0x6b, 0x44, 0x27, 0x70, 0x1d, 0x63, 0x08, 0x4f, 0x35, 0x2e };
    private static final byte[] COLUMN_IV = {
            0x11, 0x6d, 0x2a, 0x57, 0x03, 0x48, 0x7e, 0x19, 0x64, 0x2f, 0x0c, 0x71, 0x36, 0x5b, 0x20, 0x4a };
    private static final byte[] FILE_KEY = {
            0x5c, 0x23, 0x0e, 0x79, 0x41, 0x16, 0x6a, 0x32, 0x0b, 0x58, 0x2d, 0x77, 0x14, 0x61, 0x3f, 0x06 };
    private static final byte[] FILE_IV = {
            0x72, 0x05, 0x4c, 0x39, 0x1a, 0x66, 0x2b, 0x50, 0x0f, 0x7b, 0x34, 0x1e, 0x69, 0x07, 0x55, 0x28 };

    private static CipherUtil instance;
    private static boolean fileCipherReady = false;

    private CipherUtil() {
    }

    public static synchronized CipherUtil getInstance() {
        if (instance == null) {
            instance = new CipherUtil();
        }
        return instance;
    }

    // ---- wire protocol ----

    public static byte[] encrypt(String plain, String key, String iv) {
        return aes(Cipher.ENCRYPT_MODE, WIRE_TRANSFORMATION, key.getBytes(), iv.getBytes(),
                plain.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decrypt(byte[] data, String key, String iv) {
        return aes(Cipher.DECRYPT_MODE, WIRE_TRANSFORMATION, key.getBytes(), iv.getBytes(), data);
    }

    // ---- database columns ----

    /** Base64 (NO_WRAP) of the encrypted UTF-8 text; null stays null. */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        byte[] enc = aes(Cipher.ENCRYPT_MODE, WIRE_TRANSFORMATION, COLUMN_KEY, COLUMN_IV,
                plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

    /** Inverse of {@link #encrypt(String)}; null stays null, text that does not decrypt is returned as it is. */
    public String decrypt(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] dec = aes(Cipher.DECRYPT_MODE, WIRE_TRANSFORMATION, COLUMN_KEY, COLUMN_IV,
                    Base64.decode(encoded, Base64.NO_WRAP));
            return new String(dec, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return encoded;
        }
    }

    // ---- local media files ----

    public static void init() {
        fileCipherReady = true;
    }

    public static void initCipher() {
        init();
    }

    /** Applies the file cipher to data (the same transform encrypts and decrypts). */
    public static byte[] decrypt(byte[] data) {
        if (!fileCipherReady) {
            init();
        }
        return aes(Cipher.DECRYPT_MODE, FILE_TRANSFORMATION, FILE_KEY, FILE_IV, data);
    }

    /** Applies the file cipher to the file in place. */
    public static void encryptFile(File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int off = 0;
                int n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                    off += n;
                }
            } finally {
                in.close();
            }
            byte[] out = decrypt(data);
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(out);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void processFile(File file) {
        encryptFile(file);
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed: " + e.getMessage(), e);
        }
    }
}
