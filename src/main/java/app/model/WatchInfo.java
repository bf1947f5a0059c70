package app.model;

import java.util.ArrayList;
import java.util.List;

import model.GroupMember;

/**
 * One bound watch. Callers reach the same property under several accessor names, so each
 * property is one field and the other names are one-line aliases.
 */
public class WatchInfo {
    /** Watch id (JSON EID, DB watch_id). */
    private String eid;
    /** Family group id (JSON TGID/GID, DB family_id). */
    private String groupId;
    /** Nickname (JSON NickName, DB watchname). */
    private String nickname;
    /** Hash name of the avatar image file. */
    private String headId;
    private String simNo;
    private String iccid;
    private String imsi;
    /** QR code / serial number of the watch. */
    private String qrCode;
    private int battery;
    private LocationInfo location;
    /** yyyyMMdd */
    private String birthday;
    private double height = 110.0;
    private double weight = 18.0;
    private int sex;
    private Relation customInfo = new Relation();
    private boolean wifiConnected;
    private String wifiSsid;
    private int operationMode;
    private Boolean powerOffRequested = Boolean.FALSE;
    private int autoUpgrade;
    private boolean contactSaved;
    private ArrayList<GroupMember> members = new ArrayList<GroupMember>();
    private int state;
    private int status;
    private String version;

    // watch id
    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getWatchId() { return eid; }

    public void setWatchId(String watchId) { this.eid = watchId; }

    public String getId() { return eid; }

    public String getDeviceId() { return eid; }

    public String getImei() { return eid; }

    public String getDeviceNumber() { return eid; }

    public String getOwnerId() { return eid; }

    /** The family group of the watch: chat keys are "GP/<tag>/MSG/…". */
    public String getTag() { return groupId; }

    public String getLocationKey() { return eid; }

    /** Prefix of this watch's preference keys. */
    public String getKeyPrefix() { return eid; }

    public String getCityCode() { return eid; }

    // family group id
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFamilyId() { return groupId; }

    public void setFamilyId(String familyId) { this.groupId = familyId; }

    public String getGid() { return groupId; }

    public void setGid(String gid) { this.groupId = gid; }

    public String getTgid() { return groupId; }

    public String getGroupKey() { return groupId; }

    public String getWatchKey() { return groupId; }

    public String getProvinceId() { return groupId; }

    // nickname
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickName() { return nickname; }

    public void setNickName(String nickName) { this.nickname = nickName; }

    public String getName() { return nickname; }

    public String getDisplayName() { return nickname; }

    public String getWatchName() { return nickname; }

    public void setWatchName(String watchName) { this.nickname = watchName; }

    public String getWatchCode() { return nickname; }

    public String getTitle() { return nickname; }

    public void setTitle(String title) { this.nickname = title; }

    public String getCityName() { return nickname; }

    // avatar
    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }

    public void setHeadName(String headName) { this.headId = headName; }

    public void setHeadMd5(String headMd5) { this.headId = headMd5; }

    public String getHeadPath() { return headId; }

    public String getHeadKey() { return headId; }

    public String getHeadUrl() { return headId; }

    public String getAvatarPath() { return headId; }

    public String getAvatarUrl() { return headId; }

    public String getAvatarId() { return headId; }

    public String getIcon() { return headId; }

    public void setIcon(String icon) { this.headId = icon; }

    // SIM number
    public String getSimNo() {
        return simNo;
    }

    public void setSimNo(String simNo) {
        this.simNo = simNo;
    }

    public String getSimNumber() { return simNo; }

    public void setSimNumber(String simNumber) { this.simNo = simNumber; }

    public String getCellNum() { return simNo; }

    public String getPhoneNumber() { return simNo; }

    public void setPhoneNumber(String phoneNumber) { this.simNo = phoneNumber; }

    public String getPhone() { return simNo; }

    public void setPhone(String phone) { this.simNo = phone; }

    /** A watch without a SIM number still needs one to be set. */
    public boolean needsPhoneNumber() {
        return simNo == null || simNo.length() == 0;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    // QR code / serial number
    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getSerialNo() { return qrCode; }

    public String getSerial() { return qrCode; }

    public String getMachSn() { return qrCode; }

    // battery
    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBatteryLevel() { return battery; }

    // last known location
    public LocationInfo getLocation() {
        return location;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public LocationInfo getLastLocation() { return location; }

    public LocationInfo getCityInfo() { return location; }

    /** True while no location of this watch is known yet. */
    public boolean needsRefresh() {
        return location == null;
    }

    // personal data of the wearer
    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /** The watch's "Custom" setting. */
    public Relation getCustomInfo() {
        return customInfo;
    }

    public Relation getCustomSetting() { return customInfo; }

    // Wi-Fi state
    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    public void setPowerOffRequested(Boolean powerOffRequested) {
        this.powerOffRequested = powerOffRequested;
    }

    public int getAutoUpgrade() {
        return autoUpgrade;
    }

    public void setAutoUpgrade(int autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    /** Whether the watch is already saved as a phone contact. */
    public boolean isContactSaved() {
        return contactSaved;
    }

    public void setContactSaved(boolean contactSaved) {
        this.contactSaved = contactSaved;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // FirstSetActivity / FirstSetOtherRelationshipSet hand these on, through
    // OfflineMapData.getUserInfo(), as the family id, watch id and watch name of a relation row.
    public String getUserId() { return groupId; }

    public String getUserName() { return eid; }

    public String getUserIcon() { return nickname; }

    // DeviceEditActivity looks the family group up by this key.
    public String getDeviceKey() { return groupId; }
}
