// Stand-in for the chart library's XAxis (outside code, not available here)
package com.github.mikephil.charting.components;

/** The x axis: labels are the chart data's x values. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    XAxisPosition position = XAxisPosition.BOTTOM;
    int labelsToSkip;

    /** setPosition */
    public void D(XAxisPosition pos) { this.position = pos; }

    /** setLabelsToSkip: draw every (n + 1)-th label */
    public void E(int count) { this.labelsToSkip = Math.max(0, count); }

    public XAxisPosition getPosition() { return position; }
    public int getLabelsToSkip() { return labelsToSkip; }
}
