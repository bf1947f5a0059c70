/*
 * Shows short messages as toasts through three shared Toast instances, one each for resource,
 * plain and multiline text. Each instance is created once from the application context, and later
 * calls replace its text (and, for the text and multiline toasts, its duration) and show it again.
 * The methods that build or reuse a toast are synchronized on the class, so concurrent callers see
 * one toast per kind.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.torvetor.client.R;

import display.ScreenHelper;

public class ToastHelper {
    public static Toast textToast, resToast, customToast;

    public synchronized static void showResourceToast(Context context, int resId) {
        if (resToast == null) {
            // A resource toast is created once with LENGTH_LONG, and later calls change only its
            // text.
            resToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG);
        } else {
            resToast.setText(resId);
        }

        resToast.show();
    }

    public static void showTextToast(Context context, String txt) {
        showTextToast(context, txt, Toast.LENGTH_LONG);
    }

    public synchronized static void showMultilineToast(Context context, String content, int duration) {
        StringBuilder sb = new StringBuilder();
        // Text longer than 15 characters is broken after its tenth character. For example, a
        // 16-character message shows 10 characters, a line break, then 6.
        if (content.length() > 15) {
            sb.append(content.substring(0, 10)).append("\n").append(content.substring(10, content.length()));
        } else if (content.length() > 20) {
            sb.append(content.substring(0, 15)).append("\n").append(content.substring(15, content.length()));
        } else {
            sb.append(content);
        }

        if (customToast == null) {
            customToast = Toast.makeText(context.getApplicationContext(), sb.toString(), duration);
            // A text toast of a newer system has no view of its own to style.
            if (customToast.getView() != null) {
            customToast.getView().setBackgroundResource(R.drawable.toast_bg_0);

            int pading = DensityUtil.dipToPx(context, 13.3f);
            // The background, padding and bottom offset are set only on creation and are kept for
            // reused toasts.
            int height = ScreenHelper.getScreenInfo(context).getHeight();
            // scale the bottom offset for screens outside the (720, 1080] range
            height = height > 1080 ? 150 * height / 1080 : height <= 720 ? 150 * height / 1080 : 150;
            customToast.getView().setPadding(pading, pading, pading, pading);
            customToast.setGravity(Gravity.BOTTOM, 0, height);
            }
        } else {
            customToast.setText(sb.toString());
            customToast.setDuration(duration);
        }

        customToast.show();
    }

    public static void show(Context context, String content, int duration) {
        showMultilineToast(context, content, duration);
    }

    public static void showToast(Context context, String content, int duration) {
        showMultilineToast(context, content, duration);
    }

    public synchronized static void showTextToast(Context context, String txt, int duration) {
        if (textToast == null) {
            textToast = Toast.makeText(context.getApplicationContext(), txt, duration);
        } else {
            textToast.setText(txt);
            textToast.setDuration(duration);
        }

        textToast.show();
    }
}
