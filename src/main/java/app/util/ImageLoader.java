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

    /**
     * Shows head on v cut to the shape of the mask drawable (its opaque part); with no head the
     * mask image itself stays as the placeholder.
     */
    public static void setMaskedImage(ImageView v, int maskResId, android.graphics.drawable.Drawable head) {
        if (head == null) {
            v.setImageResource(maskResId);
            return;
        }
        android.graphics.drawable.Drawable mask = v.getResources().getDrawable(maskResId);
        int w = Math.max(1, mask.getIntrinsicWidth());
        int h = Math.max(1, mask.getIntrinsicHeight());
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        mask.setBounds(0, 0, w, h);
        mask.draw(canvas);
        android.graphics.Bitmap face = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas faceCanvas = new android.graphics.Canvas(face);
        head.setBounds(0, 0, w, h);
        head.draw(faceCanvas);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(face, 0, 0, paint);
        face.recycle();
        v.setImageBitmap(out);
    }

    public static void display(ImageView v, int maskResId, android.graphics.drawable.Drawable head) {
        setMaskedImage(v, maskResId, head);
    }

    /** The head image cut to the shape of the mask (same size as the mask); null when either is missing. */
    public static android.graphics.Bitmap maskBitmap(android.graphics.Bitmap mask, android.graphics.drawable.BitmapDrawable head) {
        if (mask == null || head == null || head.getBitmap() == null) {
            return null;
        }
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(head.getBitmap(), null, new android.graphics.Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
        return out;
    }

    public static android.graphics.Bitmap createHeadBitmap(android.graphics.Bitmap mask, android.graphics.drawable.BitmapDrawable head) {
        return maskBitmap(mask, head);
    }

    /** A copy of the bitmap fit for sending (ARGB_8888, at most 1280 px on the long side). */
    public static android.graphics.Bitmap convertBitmap(android.graphics.Bitmap src) {
        float scale = Math.min(1f, 1280f / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, Math.round(src.getWidth() * scale)), h = Math.max(1, Math.round(src.getHeight() * scale));
        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(src, w, h, true);
        return scaled.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
    }

    public static android.graphics.Bitmap applyAvatarMask(android.graphics.Bitmap mask, android.graphics.drawable.BitmapDrawable head) {
        return maskBitmap(mask, head);
    }

    public static void showMaskedImage(ImageView v, int maskResId, android.graphics.drawable.Drawable head) {
        setMaskedImage(v, maskResId, head);
    }

    /** A black-on-white QR code of text, 400 x 400 pixels; null when there is no text. */
    public static android.graphics.Bitmap createQrBitmap(String text) {
        int size = 400;
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            return android.graphics.Bitmap.createBitmap(pixels, size, size, android.graphics.Bitmap.Config.ARGB_8888);
        } catch (com.google.zxing.WriterException e) {
            return null;
        }
    }

    public static void load(ImageView v, int maskResId, android.graphics.drawable.Drawable head) {
        setMaskedImage(v, maskResId, head);
    }

    public static void setHeadImage(ImageView v, int maskResId, android.graphics.drawable.Drawable head) {
        setMaskedImage(v, maskResId, head);
    }
}
