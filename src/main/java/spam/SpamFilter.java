package spam;

import java.util.Locale;

/**
 * Spam check for SMS relayed from a watch: a message is spam when its text holds one of the
 * advertising or fraud phrases below (prize, loan, invoice, gambling offers and the unsubscribe
 * line that bulk advertising ends with). The sender is not judged: a child's watch gets its
 * family's numbers and carrier notices from the same kind of numbers as spam.
 */
public class SpamFilter {

    private static final String[] PHRASES = {
            "中奖", "贷款", "发票", "博彩", "代开", "退订",
            "you have won", "prize", "loan", "casino", "unsubscribe"};

    public boolean isSpam(String sender, String text) {
        if (text == null) {
            return false;
        }
        String body = text.toLowerCase(Locale.ROOT);
        for (String phrase : PHRASES) {
            if (body.contains(phrase)) {
                return true;
            }
        }
        return false;
    }
}
