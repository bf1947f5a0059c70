package app.model;

import java.util.ArrayList;

/**
 * A family group: its id, name, admin, the members (users) and the watches it holds.
 */
public class FamilyGroup {
    /** Group / family id (JSON GID/TGID, DB family_id). */
    private String groupId;
    private String name;
    private String adminEid;
    private ArrayList<LabeledItem> members = new ArrayList<LabeledItem>();
    private ArrayList<WatchInfo> watches = new ArrayList<WatchInfo>();
    /** Key from which older group messages are requested next. */
    private String nextKey;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGid() { return groupId; }

    public void setGid(String gid) { this.groupId = gid; }

    public String getId() { return groupId; }

    public String getFamilyId() { return groupId; }

    public void setFamilyId(String familyId) { this.groupId = familyId; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // The group's display name is refreshed under these names after a watch changes.
    public void setGroupName(String groupName) { this.name = groupName; }

    public void setGroupData(String groupData) { this.name = groupData; }

    public void setCachePath(String cachePath) { this.name = cachePath; }

    public void setFilePath(String filePath) { this.name = filePath; }

    public String getAdminEid() {
        return adminEid;
    }

    public void setAdminEid(String adminEid) {
        this.adminEid = adminEid;
    }

    public ArrayList<LabeledItem> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<LabeledItem> members) {
        this.members = members;
    }

    public ArrayList<LabeledItem> getItems() { return members; }

    public ArrayList<WatchInfo> getWatches() {
        return watches;
    }

    public void setWatches(ArrayList<WatchInfo> watches) {
        this.watches = watches;
    }

    public ArrayList<WatchInfo> getCities() { return watches; }

    public String getNextKey() {
        return nextKey;
    }

    public void setNextKey(String nextKey) {
        this.nextKey = nextKey;
    }
}
