// Stand-in for the chart library's Entry (outside code, not available here)
package z0;

/** One value of a data set at an x index (the index into the chart data's x labels). */
public class o_2 {
    private final float val;
    private final int xIndex;

    public o_2(float val, int xIndex) {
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
