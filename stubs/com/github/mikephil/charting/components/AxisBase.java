// Stand-in for the chart library's AxisBase (outside code, not available here)
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

/** What the axes have in common: shown or not, label typeface, grid and axis lines. */
public class AxisBase {
    boolean enabled = true;
    Typeface typeface;
    DashPathEffect gridDash;
    boolean drawGridLines = true;
    boolean drawAxisLine = true;
    boolean drawLimitLinesBehindData;

    /** setEnabled */
    public void g(boolean enabled) { this.enabled = enabled; }

    /** setTypeface */
    public void h(Typeface tf) { this.typeface = tf; }

    /** enableGridDashedLine(lineLength, spaceLength, phase) */
    public void i(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    /** removeAllLimitLines: no limit line is ever added to this stand-in, so none is drawn. */
    public void t() {
    }

    /** setDrawGridLines */
    public void u(boolean enabled) { this.drawGridLines = enabled; }

    /** setDrawAxisLine */
    public void v(boolean enabled) { this.drawAxisLine = enabled; }

    /** setDrawLimitLinesBehindData */
    public void w(boolean enabled) { this.drawLimitLinesBehindData = enabled; }

    public boolean isEnabled() { return enabled; }
    public Typeface getTypeface() { return typeface; }
    public DashPathEffect getGridDash() { return gridDash; }
    public boolean isDrawGridLines() { return drawGridLines; }
    public boolean isDrawAxisLine() { return drawAxisLine; }
}
