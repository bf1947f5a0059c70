// Stand-in for the chart library's YAxis (outside code, not available here)
package com.github.mikephil.charting.components;

/** A y axis with an optional fixed range; without one the range follows the data. */
public class YAxis extends AxisBase {
    float axisMax = Float.NaN;
    float axisMin = Float.NaN;
    int labelCount = 6;

    /** setAxisMaxValue */
    public void P(float max) { this.axisMax = max; }

    /** setAxisMinValue */
    public void Q(float min) { this.axisMin = min; }

    /** setLabelCount */
    public void R(int count) { this.labelCount = Math.max(2, count); }

    public float getAxisMax() { return axisMax; }
    public float getAxisMin() { return axisMin; }
    public int getLabelCount() { return labelCount; }
}
