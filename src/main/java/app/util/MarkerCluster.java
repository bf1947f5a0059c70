package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Watches that lie close together on the screen, shown as one marker. The cluster covers the
 * square of gridPx pixels on each side of its first watch's screen point; its marker sits on the
 * first watch and, for more than one watch, shows their count. Each member's snippet is its eid.
 */
public class MarkerCluster {
    private final Context context;
    private final ArrayList<MarkerOptions> members = new ArrayList<MarkerOptions>();
    private final LatLngBounds bounds;
    private MarkerOptions options;

    public MarkerCluster(Context context, MarkerOptions first, Projection projection, int gridPx) {
        this.context = context;
        members.add(first);
        Point p = projection.toScreenLocation(first.getPosition());
        bounds = new LatLngBounds.Builder()
                .include(projection.fromScreenLocation(new Point(p.x - gridPx, p.y + gridPx)))
                .include(projection.fromScreenLocation(new Point(p.x + gridPx, p.y - gridPx)))
                .build();
        options = first;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void addOption(MarkerOptions option) {
        members.add(option);
    }

    public int getCount() {
        return members.size();
    }

    /** The members' eids joined with "_"; a single watch's eid has none. */
    public String getEid() {
        StringBuilder sb = new StringBuilder();
        for (MarkerOptions m : members) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(m.getSnippet());
        }
        return sb.toString();
    }

    /** Rebuilds the marker: the first watch's position, with a count icon for several watches. */
    public void refresh() {
        MarkerOptions first = members.get(0);
        options = new MarkerOptions();
        options.position(first.getPosition());
        options.snippet(getEid());
        options.setFlat(first.isFlat());
        if (members.size() > 1) {
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromBitmap(countIcon(members.size())));
        } else {
            options.anchor(first.getAnchorU(), first.getAnchorV());
            options.icon(first.getIcon());
        }
    }

    public MarkerOptions getOptions() {
        return options;
    }

    private Bitmap countIcon(int count) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xF5, 0x7C, 0x00));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(String.valueOf(count), size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
        return bitmap;
    }
}
