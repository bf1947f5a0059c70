package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import app.model.DialogInfo;

/**
 * Centred alert dialogs. In the two-button form the first listener and text are the cancel
 * (right) button and the second pair the confirm (left) button; either button closes the dialog
 * after its listener ran.
 */
public class DialogUtil {

    public interface DialogButtonListener {
        void onClick(View v);
    }

    private static int nextKey;

    public static Dialog createDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener cancelListener, String cancelText,
            DialogButtonListener okListener, String okText) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.dialog_alert);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
        if (message == null || message.length() == 0) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        bind(dialog, R.id.dialog_btn_cancel, cancelListener, cancelText);
        bind(dialog, R.id.dialog_btn_ok, okListener, okText);
        return dialog;
    }

    public static Dialog createTwoButtonDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener cancelListener, String cancelText,
            DialogButtonListener okListener, String okText) {
        return createDialog(context, title, message, cancelListener, cancelText, okListener, okText);
    }

    public static Dialog createSingleButtonDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener listener, String text) {
        return createDialog(context, title, message, null, null, listener, text);
    }

    public static Dialog createMessageDialog(Context context, String title, String message, String buttonText,
            DialogButtonListener listener) {
        return createSingleButtonDialog(context, title, message, listener, buttonText);
    }

    public static Dialog createSpannedDialog(Context context, String title, Spanned message, String buttonText,
            DialogButtonListener listener) {
        return createSingleButtonDialog(context, title, message, listener, buttonText);
    }

    public static Dialog createSelectDialog(Context context, String title, String message,
            DialogButtonListener selectListener, String subMessage, String buttonText, DialogButtonListener listener) {
        return createDialog(context, title, message, selectListener, subMessage, listener, buttonText);
    }

    /**
     * From a service or the application: the dialog is hosted by BlankActivity, which takes the
     * description from the app's dialog map under the key it is started with.
     */
    public static void showDialog(Context context, String title, CharSequence message,
            DialogButtonListener selectListener, String subMessage, DialogButtonListener listener, String buttonText) {
        DialogInfo info = new DialogInfo();
        info.title = title;
        if (message instanceof Spanned) {
            info.spannedMessage = (Spanned) message;
        } else {
            info.message = message == null ? null : message.toString();
        }
        info.selectListener = selectListener;
        info.subMessage = subMessage;
        info.listener = listener;
        info.buttonText = buttonText;
        int key;
        synchronized (DialogUtil.class) {
            key = ++nextKey;
        }
        ((TorvetorApp) context.getApplicationContext()).getDialogInfoMap().put(key, info);
        Intent intent = new Intent().setClassName(context, "com.torvetor.client.activitys.BlankActivity");
        intent.putExtra("key", key);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showHtmlDialog(Context context, String title, Spanned message,
            DialogButtonListener selectListener, String subMessage, DialogButtonListener listener, String buttonText) {
        showDialog(context, title, message, selectListener, subMessage, listener, buttonText);
    }

    private static void bind(final Dialog dialog, int id, final DialogButtonListener listener, String text) {
        Button button = (Button) dialog.findViewById(id);
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }

    public static Dialog createConfirmDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener cancelListener, String cancelText,
            DialogButtonListener okListener, String okText) {
        return createDialog(context, title, message, cancelListener, cancelText, okListener, okText);
    }

    public static Dialog showConfirmDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener cancelListener, String cancelText,
            DialogButtonListener okListener, String okText) {
        return createDialog(context, title, message, cancelListener, cancelText, okListener, okText);
    }

    /** A tap on a dialog's "don't remind me" box; the answer is the box's new state. */
    public interface DialogBooleanClickListener {
        Boolean onClick(View v);
    }

    /** The confirm dialog with a "don't remind me" box under the message. */
    public static Dialog showConfirmDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener cancelListener, String cancelText,
            DialogButtonListener okListener, String okText, final DialogBooleanClickListener checkListener) {
        Dialog dialog = createDialog(context, title, message, cancelListener, cancelText, okListener, okText);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_message);
        final android.widget.CheckBox box = new android.widget.CheckBox(context);
        box.setText(R.string.main_dont_remind);
        box.setTextColor(text.getCurrentTextColor());
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = checkListener == null ? null : checkListener.onClick(v);
                box.setChecked(checked != null && checked);
            }
        });
        android.view.ViewGroup root = (android.view.ViewGroup) text.getParent();
        root.addView(box, root.indexOfChild(text) + 1);
        return dialog;
    }

    /** A button of an input dialog; text is what the field holds when the button is tapped. */
    public interface InputListener {
        void onInput(String text, View layout);
    }

    /**
     * An alert with a password field under the message; each button reports the field's text to
     * its listener (either may be null) and closes the dialog.
     */
    public static Dialog createInputDialog(Context context, CharSequence title, CharSequence message,
            final InputListener cancelListener, String cancelText,
            final InputListener okListener, String okText) {
        final android.widget.EditText input = new android.widget.EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        final Dialog dialog = createDialog(context, title, message, new DialogButtonListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onInput(input.getText().toString(), v);
                }
            }
        }, cancelText, new DialogButtonListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onInput(input.getText().toString(), v);
                }
            }
        }, okText);
        View messageView = dialog.findViewById(R.id.dialog_message);
        android.view.ViewGroup parent = (android.view.ViewGroup) messageView.getParent();
        parent.addView(input, parent.indexOfChild(messageView) + 1);
        return dialog;
    }

    public static Dialog showEditDialog(Context context, CharSequence title, CharSequence message,
            InputListener cancelListener, String cancelText, InputListener okListener, String okText) {
        return createInputDialog(context, title, message, cancelListener, cancelText, okListener, okText);
    }

    public static Dialog showConfirmDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener listener, String text) {
        return createSingleButtonDialog(context, title, message, listener, text);
    }

    public static Dialog createAlertDialog(Context context, CharSequence title, CharSequence message,
            DialogButtonListener cancelListener, String cancelText,
            DialogButtonListener okListener, String okText) {
        return createDialog(context, title, message, cancelListener, cancelText, okListener, okText);
    }
}
