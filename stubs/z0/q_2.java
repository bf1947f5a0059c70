// Stand-in for the chart library's LineDataSet (outside code, not available here)
package z0;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** A line: its entries, label and drawing options. */
public class q_2 {
    private final List<o_2> entries;
    private final String label;
    int color = Color.rgb(140, 234, 255);
    int circleColor = Color.rgb(140, 234, 255);
    int circleHoleColor = Color.WHITE;
    float circleSizeDp = 8f;
    boolean drawCircles = true;
    float lineWidthDp = 1f;
    boolean drawFilled;
    int fillAlpha = 85;
    int fillColor = Color.rgb(140, 234, 255);
    boolean drawValues = true;

    public q_2(List<o_2> entries, String label) {
        this.entries = entries == null ? new ArrayList<o_2>() : entries;
        this.label = label;
    }

    public List<o_2> getEntries() { return entries; }
    public String getLabel() { return label; }

    /** setColor */
    public void y(int color) { this.color = color; }
    /** setDrawValues */
    public void z(boolean enabled) { this.drawValues = enabled; }
    /** setDrawFilled */
    public void H(boolean filled) { this.drawFilled = filled; }
    /** setFillAlpha (0..255) */
    public void I(int alpha) { this.fillAlpha = alpha; }
    /** setFillColor */
    public void J(int color) { this.fillColor = color; }
    /** setLineWidth (dp) */
    public void K(float width) { this.lineWidthDp = width; }
    /** setCircleColor */
    public void V(int color) { this.circleColor = color; }
    /** setCircleColorHole */
    public void W(int color) { this.circleHoleColor = color; }
    /** setCircleSize (dp) */
    public void X(float size) { this.circleSizeDp = size; }
    /** setDrawCircles */
    public void Y(boolean draw) { this.drawCircles = draw; }

    public int getColor() { return color; }
    public int getCircleColor() { return circleColor; }
    public int getCircleHoleColor() { return circleHoleColor; }
    public float getCircleSize() { return circleSizeDp; }
    public boolean isDrawCircles() { return drawCircles; }
    public float getLineWidth() { return lineWidthDp; }
    public boolean isDrawFilled() { return drawFilled; }
    public int getFillAlpha() { return fillAlpha; }
    public int getFillColor() { return fillColor; }
    public boolean isDrawValues() { return drawValues; }
}
