// Stand-in for the chart library's Highlight (outside code, not available here)
package d1;

/** A selected value: its x index and the index of its data set. */
public class c_2 {
    private final int xIndex;
    private final int dataSetIndex;

    public c_2(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() { return xIndex; }
    public int getDataSetIndex() { return dataSetIndex; }
}
