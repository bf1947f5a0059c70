// Stand-in for the chart library's ChartData (outside code, not available here)
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Chart data: the x labels and the data sets drawn over them. */
public class ChartData<T> {
    private final List<String> xVals;
    private final List<T> dataSets;
    private boolean drawValues = true;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<String> getXVals() { return xVals; }
    public List<T> getDataSets() { return dataSets; }

    /** for every data set */
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    public boolean isDrawValues() { return drawValues; }
}
