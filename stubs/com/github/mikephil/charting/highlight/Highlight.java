// Stand-in for the chart library's Highlight (outside code, not available here)
package com.github.mikephil.charting.highlight;

/** A selected value: its x index and the index of its data set. */
public class Highlight {
    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() { return xIndex; }
    public int getDataSetIndex() { return dataSetIndex; }
}
