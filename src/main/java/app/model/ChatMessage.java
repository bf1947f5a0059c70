package app.model;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

/**
 * One chat / group message of a family group, as received from the server, shown in the chat
 * list and kept in the group's chat table (ChatDatabase). Messages sort by their time key.
 * Callers reach most properties under several names; each property is one field.
 */
public class ChatMessage implements Comparable<ChatMessage> {
    /** Resends after which a pending message counts as failed. */
    public static final int MAX_RETRY_COUNT = 3;

    /** Family group id (JSON GID, DB family_id). */
    private String groupId;
    /** Eid of the message (JSON EID, DB watch_id). */
    private String eid;
    private String srcId;
    private String dstId;
    /** Time key TS17 (JSON timestamp / Key, DB chat_date). */
    private String time;
    private long sendTime;
    private String content;
    /** Sender nickname of a group message, or a file path that goes with it. */
    private String extra;
    private String path;
    private int duration;
    /** 1 voice, 2 sos, 3 record, 4 group change, 8 security area, 10 sms, 11 battery, 12 steps. */
    private int type;
    /** Sub type of a group / security message, e.g. the member action 1 join, 2 quit, 4 admin. */
    private int subType;
    /** 1 sent, 2 failed, 4 pending, 5 spam. */
    private int sendState;
    private int recordState;
    private int retryCount;
    /** Sent by someone else (shown on the left). */
    private boolean from;
    /** Read / played by this user. */
    private boolean played;
    private boolean deleted;
    private boolean flagged;
    private boolean selected;
    private boolean playing;
    /** The child's place "(lng,lat)" (DB chat_security_latlng). */
    private String securityLatLng;
    /** Fence text "efid(lat,lng)radius" (DB chat_security_efid). */
    private String securityEfid;
    /** Description of the place or time (DB chat_security_desc). */
    private String securityDesc;
    private AnimationDrawable voiceAnim;
    private View unreadView;

    /** Older messages first. */
    @Override
    public int compareTo(ChatMessage other) {
        String a = time == null ? "" : time;
        String b = other.time == null ? "" : other.time;
        return a.compareTo(b);
    }

    // family group id
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGid() { return groupId; }

    public void setGid(String gid) { this.groupId = gid; }

    public String getFamilyId() { return groupId; }

    public void setFamilyId(String familyId) { this.groupId = familyId; }

    // eid of the message
    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getWatchId() { return eid; }

    public void setWatchId(String watchId) { this.eid = watchId; }

    public String getDeviceId() { return eid; }

    public String getSenderEid() { return eid; }

    public void setSenderEid(String senderEid) { this.eid = senderEid; }

    public void setSenderId(String senderId) { this.eid = senderId; }

    public void setOwnerId(String ownerId) { this.eid = ownerId; }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public void setUserId(String userId) { this.srcId = userId; }

    public String getDstId() {
        return dstId;
    }

    public void setDstId(String dstId) {
        this.dstId = dstId;
    }

    // time key
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() { return time; }

    public void setDate(String date) { this.time = date; }

    public String getTimestamp() { return time; }

    public void setTimestamp(String timestamp) { this.time = timestamp; }

    public String getMsgKey() { return time; }

    public String getMsgId() { return time; }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    // content
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessageContent() { return content; }

    public void setMessageContent(String messageContent) { this.content = messageContent; }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getNickName() { return extra; }

    public void setNickName(String nickName) { this.extra = nickName; }

    // media file
    public String getPath() {
        return path;
    }

    public String getFilePath() { return path; }

    public void setFilePath(String filePath) { this.path = filePath; }

    public String getAudioPath() { return path; }

    public void setAudioPath(String audioPath) { this.path = audioPath; }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    // type
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMsgType() { return type; }

    public void setMsgType(int msgType) { this.type = msgType; }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setOptType(Integer optType) { this.subType = optType; }

    public int getOptType() { return subType; }

    public int getMemberAction() { return subType; }

    // send / record state
    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getSendStatus() { return sendState; }

    public void setStatus(int status) { this.sendState = status; }

    public void setState(int state) { this.sendState = state; }

    public void setCategory(int category) { this.sendState = category; }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    // flags
    public boolean isFrom() {
        return from;
    }

    public void setFrom(boolean from) {
        this.from = from;
    }

    public boolean isIncoming() { return from; }

    public void setReceived(boolean received) { this.from = received; }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isRead() { return played; }

    public void setRead(boolean read) { this.played = read; }

    public void setUnread(boolean unread) { this.played = !unread; }

    public void setIsNew(Boolean isNew) { this.played = !isNew; }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    // fence / location
    public String getSecurityLatLng() {
        return securityLatLng;
    }

    public void setSecurityLatLng(String securityLatLng) {
        this.securityLatLng = securityLatLng;
    }

    public void setFenceInfo(String fenceInfo) { this.securityEfid = fenceInfo; }

    public String getLatLng() { return securityLatLng; }

    public String getSecurityEfid() {
        return securityEfid;
    }

    public void setSecurityEfid(String securityEfid) {
        this.securityEfid = securityEfid;
    }

    public String getFenceId() { return securityEfid; }

    public String getSecurityDesc() {
        return securityDesc;
    }

    public void setSecurityDesc(String securityDesc) {
        this.securityDesc = securityDesc;
    }

    public String getLocationDesc() { return securityDesc; }

    public void setLocationDesc(String locationDesc) { this.securityDesc = locationDesc; }

    public void setAddressDesc(String addressDesc) { this.securityDesc = addressDesc; }

    public void setAddress(String address) { this.securityLatLng = address; }

    public void setLocationName(String locationName) { this.securityLatLng = locationName; }

    // views of the chat list row
    public AnimationDrawable getVoiceAnim() {
        return voiceAnim;
    }

    public void setVoiceAnim(AnimationDrawable voiceAnim) {
        this.voiceAnim = voiceAnim;
    }

    public View getUnreadView() {
        return unreadView;
    }

    public void setUnreadView(View unreadView) {
        this.unreadView = unreadView;
    }
}
