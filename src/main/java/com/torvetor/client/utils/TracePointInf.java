package com.torvetor.client.utils;

import android.os.Parcel;
import android.os.Parcelable;

/** A trace point as handed to the point list screen (parcelled through an intent). */
public class TracePointInf implements Parcelable {
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    /** Address text. */
    public String address;
    /** Record time, "yyyyMMddHHmmssSSS". */
    public String timestamp;
    public int sosType;
    public int efenceType;
    public int radius;
    /** Source letter of the fix. */
    public String type;
    public String efenceName;
    public int interval;
    public int locType;
    /** Heading in degrees. */
    public Double angle = 0.0;
    /** Debug labels of the test screens (not parcelled). */
    public String tag, kind, sequence, extraL, extraK, extraM;

    public TracePointInf() {
    }

    protected TracePointInf(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.readString();
        timestamp = in.readString();
        sosType = in.readInt();
        efenceType = in.readInt();
        radius = in.readInt();
        type = in.readString();
        efenceName = in.readString();
        interval = in.readInt();
        locType = in.readInt();
        angle = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude == null ? 0.0 : latitude);
        dest.writeDouble(longitude == null ? 0.0 : longitude);
        dest.writeString(address);
        dest.writeString(timestamp);
        dest.writeInt(sosType);
        dest.writeInt(efenceType);
        dest.writeInt(radius);
        dest.writeString(type);
        dest.writeString(efenceName);
        dest.writeInt(interval);
        dest.writeInt(locType);
        dest.writeDouble(angle == null ? 0.0 : angle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TracePointInf> CREATOR = new Creator<TracePointInf>() {
        @Override
        public TracePointInf createFromParcel(Parcel in) {
            return new TracePointInf(in);
        }

        @Override
        public TracePointInf[] newArray(int size) {
            return new TracePointInf[size];
        }
    };
}
