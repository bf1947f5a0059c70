package popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torvetor.client.R;

/**
 * The action menu shown on a long press on a message: delete this message, clear all, copy (only
 * when a copy listener is given) and cancel. dismissOnOutsideTouch lets a tap outside the menu
 * close it. It holds its PopupWindow rather than being one, so showAtLocation takes a View only.
 */
public class ActionPopupWindow {
    private final PopupWindow window;

    public ActionPopupWindow(Activity activity, View.OnClickListener firstListener,
            View.OnClickListener secondListener, boolean dismissOnOutsideTouch) {
        this(activity, firstListener, secondListener, null, dismissOnOutsideTouch);
    }

    public ActionPopupWindow(Activity activity, View.OnClickListener firstListener,
            View.OnClickListener secondListener, View.OnClickListener copyListener,
            boolean dismissOnOutsideTouch) {
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_message_action, null);
        content.findViewById(R.id.btn_popup_first).setOnClickListener(firstListener);
        content.findViewById(R.id.btn_popup_second).setOnClickListener(secondListener);
        View copy = content.findViewById(R.id.btn_popup_copy);
        if (copyListener != null) {
            copy.setOnClickListener(copyListener);
        } else {
            copy.setVisibility(View.GONE);
        }
        content.findViewById(R.id.btn_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(dismissOnOutsideTouch);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
