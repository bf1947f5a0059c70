// Stand-in for the chart library's LineDataSet (outside code, not available here)
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** A line: its entries, label and drawing options. */
public class LineDataSet {
    private final List<Entry> entries;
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

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public List<Entry> getEntries() { return entries; }
    public String getLabel() { return label; }

    public void setColor(int color) { this.color = color; }
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }
    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    /** alpha 0..255 */
    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }
    public void setFillColor(int color) { this.fillColor = color; }
    /** width in dp */
    public void setLineWidth(float width) { this.lineWidthDp = width; }
    public void setCircleColor(int color) { this.circleColor = color; }
    public void setCircleColorHole(int color) { this.circleHoleColor = color; }
    /** size in dp */
    public void setCircleSize(float size) { this.circleSizeDp = size; }
    public void setDrawCircles(boolean draw) { this.drawCircles = draw; }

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
