// Stand-in for the chart library's Entry (outside code, not available here)
package com.github.mikephil.charting.data;

/** One value of a data set at an x index (the index into the chart data's x labels). */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
