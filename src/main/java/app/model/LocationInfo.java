/*
 * Holds a place or position fix with coordinates, text fields and ranking values, and converts it
 * to and from one '#'-separated string. parse reads eight fields in a fixed order and then builds
 * the AMap LatLng from them; toString writes the same eight fields in that order, so its output
 * parses back as long as no text field contains '#'. Province, district, type, status and road are
 * not in the string, so parse leaves them as they were. The later methods expose the same fields
 * under other names.
 */
package app.model;

import com.amap.api.maps.model.LatLng;

public class LocationInfo {
    private double lng;
    private double lat;
    private String name;
    private LatLng position;
    private String tag;
    private String address;
    private String district;
    private String id;
    private float score;
    private String province;
    private int rank;
    private int type;
    private int status = 0;
    private String road;

    // Format: lng#lat#name#tag#id#rank#address#score
    public void parse(String latLngString){
        // Each field ends at the next '#' and the last one, score, runs to the end. Example:
        // '116.4#39.9#Home#t#17#2#City#50.0' gives lng 116.4, lat 39.9, name Home, tag t, id 17,
        // rank 2, address City, score 50.0. A missing '#' throws StringIndexOutOfBoundsException
        // and a non-numeric lng, lat, rank or score throws NumberFormatException.
        int index = latLngString.indexOf("#");
        lng = Double.valueOf(latLngString.substring(0, index));
        latLngString = latLngString.substring(index + 1);
        index = latLngString.indexOf("#");
        lat = Double.valueOf(latLngString.substring(0, index));
        latLngString = latLngString.substring(index + 1);
        index = latLngString.indexOf("#");
        name = latLngString.substring(0, index);
        latLngString = latLngString.substring(index + 1);
        index = latLngString.indexOf("#");
        tag = latLngString.substring(0, index);
        latLngString = latLngString.substring(index + 1);
        index = latLngString.indexOf("#");
        id = latLngString.substring(0, index);
        latLngString = latLngString.substring(index + 1);
        index = latLngString.indexOf("#");
        rank = Integer.valueOf(latLngString.substring(0, index));
        latLngString = latLngString.substring(index + 1);
        index = latLngString.indexOf("#");
        address = latLngString.substring(0, index);
        latLngString = latLngString.substring(index + 1);
        score = Float.valueOf(latLngString);
        // LatLng takes latitude first, the reverse of the string order; position is set only here
        // and by the position setters, so calling setLat or setLng afterwards leaves it unchanged.
        position = new LatLng(lat, lng);
    }

    @Override
    public String toString() {
        StringBuilder entryBuilder = new StringBuilder();
        return entryBuilder.append(lng + "#")
                .append(lat + "#")
                .append(name + "#")
                .append(tag + "#")
                .append(id + "#")
                .append(rank + "#")
                .append(address + "#")
                .append(score).toString();
    }

    public float getScore() {
        return score;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getProvince() {
        return province;
    }

    public int getType() {
        return type;
    }

    public String getDistrict() {
        return district;
    }

    public String getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // Other names the callers use: id holds the location's timestamp, address its city, name
    // its description, province its POI and score its radius (accuracy).
    public String getTimestamp() { return id; }

    public void setTimestamp(String timestamp) { this.id = timestamp; }

    public String getCity() { return address; }

    public void setCity(String city) { this.address = city; }

    public String getCityName() { return address; }

    public String getDescription() { return name; }

    public void setDescription(String description) { this.name = description; }

    public String getPoi() { return province; }

    public void setPoi(String poi) { this.province = poi; }

    /**
     * The cast drops the fraction toward zero, so a score of 12.7 reads as 12.
     */
    public int getAccuracy() { return (int) score; }

    public void setAccuracy(int accuracy) { this.score = accuracy; }

    /**
     * The Integer is unboxed, so a null radius throws NullPointerException.
     */
    public void setRadius(Integer radius) { this.score = radius; }

    public LatLng getLatLng() { return position; }

    /**
     * Changes only position: lat and lng, which toString writes, keep their old values.
     */
    public void setLatLng(LatLng latLng) { this.position = latLng; }

    public double getLatitude() { return lat; }

    public void setLatitude(double latitude) { this.lat = latitude; }

    public double getLongitude() { return lng; }

    public void setLongitude(double longitude) { this.lng = longitude; }

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }
}
