package app.util;

import android.content.Context;
import android.widget.ImageView;

/** Images for views: with(context).load(resId).into(view) sets a resource image. */
public class ImageLoader {
    private int resId;

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader load(int resId) {
        this.resId = resId;
        return this;
    }

    public void into(ImageView view) {
        view.setImageResource(resId);
    }
}
