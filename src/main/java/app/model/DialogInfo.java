package app.model;

import android.text.Spanned;

import app.util.DialogUtil;

/**
 * A dialog raised outside an activity and shown by BlankActivity: its texts and button
 * listeners. With a selectListener it is a two-choice dialog.
 */
public class DialogInfo {
    public String title;
    public String message;
    public Spanned spannedMessage;
    public String subMessage;
    public String buttonText;
    public DialogUtil.DialogButtonListener listener;
    public DialogUtil.DialogButtonListener selectListener;
}
