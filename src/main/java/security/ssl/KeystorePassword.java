package security.ssl;

import app.util.FileUtil;

/**
 * the secret key used for the https connection
 */
public class KeystorePassword {


    public static char[] getPasswordChars() {
        return getPassword().toCharArray();
    }

    public static String getPassword() {
        String pass1 = FileUtil.getPasswordPrefix().trim();
        String pass2 = FileUtil.getPasswordSuffix().trim();
        return pass1+pass2;
    }
}
