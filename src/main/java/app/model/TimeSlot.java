/*
 * Public-field record of a time window as hour and minute strings with an on/off flag; toString
 * lists them on one line.
 */
package app.model;

public class TimeSlot {
    public String timestampId;
    public String startHour;
    public String startMinute;
    public String endHour;
    public String endMinute;
    public String onOff;

    @Override
    public String toString(){
        return "starthour:"+startHour+" startmin:"+startMinute+" endhour:"+endHour+" endmin:"+endMinute+" onoff:"+onOff + " timeStampId:" + timestampId;
    }
}
