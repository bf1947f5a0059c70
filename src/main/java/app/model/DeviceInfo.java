/*
 * Public-field record of a device entry, with weight starting at 0; toString lists the fields on
 * one line.
 */
package app.model;

public class DeviceInfo {
    public String id;
    public String userEid;
    public String nickname;
    public String serial;
    public String timestampId;
    public String number;
    public String ring;
    public int weight;
    public int attribute;

    {
        weight = 0;
    }

    @Override
    public String toString() {
        return "id:" + id + " number:" + number +" weight:" + weight + " attri:" + attribute + " nickname:" + nickname + " userEid:" + userEid + " ring:" + ring + " nickname:" + nickname + " timeStampId:" + timestampId;
    }
}
