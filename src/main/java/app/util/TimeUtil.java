package app.util;

import android.content.Context;

import com.torvetor.client.R;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps of the protocol: TS17 is local time as yyyyMMddHHmmssSSS; a key (KEY17) is the
 * seventeen-nines complement of a TS17, so that a newer time gives a smaller key.
 */
public class TimeUtil {
    private static final String TS17 = "yyyyMMddHHmmssSSS";
    private static final BigInteger NINES = new BigInteger("99999999999999999");
    private static long lastId;

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /** Now as TS17; also the source of request serial numbers. */
    public static String getTimestamp() {
        return format(TS17).format(new Date());
    }

    public static String getTimeStamp() {
        return getTimestamp();
    }

    public static String getTimeString() {
        return getTimestamp();
    }

    public static String getCurrentTime() {
        return getTimestamp();
    }

    public static String currentTime() {
        return getTimestamp();
    }

    public static String currentTimeText() {
        return getTimestamp();
    }

    public static String now() {
        return getTimestamp();
    }

    public static String getSerial() {
        return getTimestamp();
    }

    /** A fresh TS17 that no earlier call in this process returned. */
    public static synchronized String newTimestampId() {
        long t = Math.max(System.currentTimeMillis(), lastId + 1);
        lastId = t;
        return format(TS17).format(new Date(t));
    }

    /** TS17, or any prefix of it down to the minute, as a Date; null when it can't be read. */
    public static Date parseDate(String ts) {
        if (ts == null || ts.length() < 12) {
            return null;
        }
        String digits = (ts + "00000").substring(0, 17);
        try {
            return format(TS17).parse(digits);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseTime(String ts) {
        return parseDate(ts);
    }

    public static long toMillis(String ts) {
        return toMillis(parseDate(ts));
    }

    public static long toMillis(Date d) {
        return d == null ? 0 : d.getTime();
    }

    public static long parseTimestamp(String ts) {
        return toMillis(ts);
    }

    public static long getDayStart(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Seconds from a to b, both TS17: positive when b is later. */
    public static long diffSeconds(String a, String b) {
        return (toMillis(b) - toMillis(a)) / 1000;
    }

    /** TS17 as display text, yyyy-MM-dd HH:mm. */
    public static String formatTime(String ts) {
        Date d = parseDate(ts);
        return d == null ? "" : format("yyyy-MM-dd HH:mm").format(d);
    }

    public static String formatDisplayTime(String ts) {
        return formatTime(ts);
    }

    public static String formatTime(long ms) {
        return format("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    /** A Date as TS17 (the inverse of parseTime). */
    public static String formatTime(Date d) {
        return format(TS17).format(d == null ? new Date() : d);
    }

    /** TS17 relative to today: HH:mm today, labelled yesterday and the day before, else MM-dd HH:mm. */
    public static String formatTime(Context context, String ts) {
        Date d = parseDate(ts);
        if (d == null) {
            return "";
        }
        long days = (getDayStart(System.currentTimeMillis()) - getDayStart(d.getTime())) / 86400000L;
        String hm = format("HH:mm").format(d);
        if (days == 0) {
            return hm;
        } else if (days == 1) {
            return context.getString(R.string.time_yesterday) + " " + hm;
        } else if (days == 2) {
            return context.getString(R.string.time_before_yesterday) + " " + hm;
        }
        return format("MM-dd HH:mm").format(d);
    }

    /** The server's GMT time (yyyyMMddHHmmss..., in UTC) as local TS17. */
    public static String formatGmt(String gmt) {
        SimpleDateFormat utc = format(TS17);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return formatTime(utc.parse((gmt + "00000000000000000").substring(0, 17)));
        } catch (ParseException e) {
            return getTimestamp();
        }
    }

    /** TS17 to KEY17. */
    public static String timeToKey(String ts) {
        String k = NINES.subtract(new BigInteger(ts)).toString();
        return "00000000000000000".substring(k.length()) + k;
    }

    public static String timeToKey(Date d) {
        return timeToKey(formatTime(d));
    }

    public static String toKeyString(String ts) {
        return timeToKey(ts);
    }

    /** KEY17 to TS17: the complement is its own inverse. */
    public static String keyToTime(String key) {
        return timeToKey(key);
    }

    public static long parseKeyTime(String key) {
        return toMillis(keyToTime(key));
    }

    /** TS17 one millisecond earlier, so a range starting there leaves out the time itself. */
    public static String shiftTime(String ts) {
        return formatTime(new Date(toMillis(ts) - 1));
    }

    public static String currentTimestamp() {
        return getTimestamp();
    }

    /** TS17 as long display text: date, a wide gap, time (yyyy-MM-dd,   HH:mm). */
    public static String formatDisplay(String ts) {
        Date d = parseDate(ts);
        return d == null ? "" : format("yyyy-MM-dd,   HH:mm").format(d);
    }

    /** Now in epoch milliseconds, as text. */
    public static String getNowMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String nowMillisString() {
        return getNowMillisString();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static String getNowTimeString() {
        return getTimestamp();
    }

    public static String keyTimeToTimestamp(String key) {
        return keyToTime(key);
    }

    public static String formatChatTime(Context context, String ts) {
        return formatTime(context, ts);
    }

    public static String formatDisplayTime(Context context, String ts) {
        return formatTime(context, ts);
    }

    /** Epoch milliseconds as TS17. */
    public static String formatDateTime(long ms) {
        return formatTime(new Date(ms));
    }

    /** Epoch milliseconds given as text, as TS17. */
    public static String formatTimestamp(String ms) {
        return formatDateTime(Long.parseLong(ms));
    }

    /** TS17 as HH:mm. */
    public static String formatHourMinute(String ts) {
        Date d = parseDate(ts);
        return d == null ? "" : format("HH:mm").format(d);
    }

    public static String currentTimeString() {
        return getTimestamp();
    }

    public static String nextSequence() {
        return getTimestamp();
    }

    public static String currentSerial() {
        return getTimestamp();
    }

    public static String newId() {
        return newTimestampId();
    }

    public static String createTimeId() {
        return newTimestampId();
    }

    public static String generateTimeId() {
        return newTimestampId();
    }

    public static String generateTimestampId() {
        return newTimestampId();
    }

    public static String formatShowTime(Context context, String ts) {
        return formatTime(context, ts);
    }

    /** Serial of a request: now in epoch milliseconds (callers keep the low 32 bits). */
    public static long getTimeSn() {
        return System.currentTimeMillis();
    }

    /** Today as yyyyMMdd. */
    public static String getCurrentDate() {
        return format("yyyyMMdd").format(new Date());
    }

    /** KEY17 to the day it stands for, as yyyyMMdd. */
    public static String toDateKey(String key) {
        return keyToTime(key).substring(0, 8);
    }

    public static String getTimeStampId() {
        return newTimestampId();
    }

    public static String getSequenceNumber() {
        return getSerial();
    }

    public static String getTimestampString() {
        return getTimestamp();
    }

    /** Seconds from b to a, both TS17: positive when a is later; 0 when either does not parse. */
    public static long timeDifference(String a, String b) {
        return parseDate(a) == null || parseDate(b) == null ? 0 : diffSeconds(b, a);
    }

    /** The time from a TS17 until now, as days and hours, hours and minutes, or minutes. */
    public static String formatDuration(Context context, String ts) {
        long minutes = Math.max(0, (System.currentTimeMillis() - toMillis(ts)) / 60000);
        if (minutes >= 24 * 60) {
            return context.getString(R.string.main_duration_days, minutes / (24 * 60), minutes / 60 % 24);
        } else if (minutes >= 60) {
            return context.getString(R.string.main_duration_hours, minutes / 60, minutes % 60);
        }
        return context.getString(R.string.main_duration_minutes, minutes);
    }

    public static String getSequenceId() {
        return getSerial();
    }

    /** TS17 of d; d == null gives now. */
    public static String getFormattedTime(Date d) {
        return formatTime(d);
    }
}
