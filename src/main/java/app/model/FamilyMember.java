package app.model;

/**
 * One row of a watch's member list (ProvinceBundle.items): a user, a call member or another
 * contact of the watch.
 */
public class FamilyMember {
    /** 0 user, 1 call member, 2 pet / other. */
    public int type;
    public String name;
    public String userId;
    public String number;
    public String subNumber;
    public boolean admin;
    public String title;
    /** Head image key, handed to getHeadImage(res, avatar, userId, def). */
    public String avatar;
    public boolean editable;
}
