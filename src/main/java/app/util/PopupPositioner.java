package app.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Places a view (a guide bubble inside a full-screen overlay) so that its top-left corner sits at
 * the given screen coordinates, by setting its margins inside its parent.
 */
public class PopupPositioner {

    public static void positionAt(View view, int screenX, int screenY) {
        int[] parentLocation = new int[2];
        View parent = (View) view.getParent();
        if (parent != null) {
            parent.getLocationOnScreen(parentLocation);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.leftMargin = screenX - parentLocation[0];
            margins.topMargin = screenY - parentLocation[1];
            view.setLayoutParams(margins);
        }
    }

    public static void setPosition(View view, int screenX, int screenY) {
        positionAt(view, screenX, screenY);
    }

    public static void moveTo(View view, int screenX, int screenY) {
        positionAt(view, screenX, screenY);
    }
}
