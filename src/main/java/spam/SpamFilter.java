package spam;

/**
 * Spam check for SMS relayed from a watch. No sender blacklist or keyword rules ship with the app,
 * so nothing is classed as spam.
 */
public class SpamFilter {

    public boolean isSpam(String sender, String text) {
        return false;
    }
}
