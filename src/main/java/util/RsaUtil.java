package util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding under a public key given as Base64 of its X.509 (SubjectPublicKeyInfo)
 * encoding. Used to wrap the session AES key sent as PT1.
 */
public class RsaUtil {

    public static byte[] encrypt(byte[] data, String base64X509PublicKey) throws Exception {
        byte[] der = Base64.decode(base64X509PublicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
