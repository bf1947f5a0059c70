package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The protocol's time rules: message keys order newest first and map back to their time. */
public class TimeUtilTest {

    @Test
    public void keyIsTheNinesComplementAndMapsBack() {
        String ts = "20261218093015123";
        String key = TimeUtil.timeToKey(ts);
        assertEquals("79738781906984876", key);
        assertEquals(ts, TimeUtil.keyToTime(key));
        // a later time has the smaller key, so a key range read upwards runs from new to old
        assertTrue(TimeUtil.timeToKey("20261218093015124").compareTo(key) < 0);
        // the far-future start key keeps its seventeen digits
        assertEquals("78999898989898998", TimeUtil.timeToKey("21000101010101001"));
    }

    @Test
    public void diffSecondsIsPositiveWhenTheSecondIsLater() {
        assertEquals(90, TimeUtil.diffSeconds("20261218093000000", "20261218093130000"));
        assertEquals(-90, TimeUtil.diffSeconds("20261218093130000", "20261218093000000"));
        // a prefix down to the minute is read as that minute
        assertEquals(60, TimeUtil.diffSeconds("202612180930", "20261218093100000"));
    }

    @Test
    public void timeDifferenceIsPositiveWhenTheFirstIsLaterAndNoneForAnUnknownTime() {
        assertEquals(90, TimeUtil.timeDifference("20261218093130000", "20261218093000000"));
        // "0" is what is stored for a time not known yet
        assertEquals(0, TimeUtil.timeDifference("20261218093130000", "0"));
    }

    @Test
    public void shiftTimeStepsOneMillisecondBack() {
        assertEquals("20261218093014999", TimeUtil.shiftTime("20261218093015000"));
    }
}
