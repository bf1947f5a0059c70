// Stand-in for the chart library's LineData (outside code, not available here)
package com.github.mikephil.charting.data;

import java.util.List;

/** Data of a line chart. */
public class LineData extends ChartData<LineDataSet> {
    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
