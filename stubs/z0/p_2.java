// Stand-in for the chart library's LineData (outside code, not available here)
package z0;

import java.util.List;

/** Data of a line chart. */
public class p_2 extends l_2<q_2> {
    public p_2(List<String> xVals, List<q_2> dataSets) {
        super(xVals, dataSets);
    }
}
