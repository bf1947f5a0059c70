// Stand-in for the chart library's OnChartValueSelectedListener (outside code, not available here)
package b1;

import z0.o_2;

/** Selection of a value on a chart. */
public interface c_2 {
    /** onValueSelected */
    void f(o_2 e, int dataSetIndex, d1.c_2 h);

    /** onNothingSelected */
    void d();
}
