package model;

/**
 * A member of a watch's group, as listed by WatchInfo.getMembers().
 */
public class GroupMember {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
