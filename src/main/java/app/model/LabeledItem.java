package app.model;

/**
 * BaseItem with a label; nothing in this class reads the label back.
 */
public class LabeledItem extends BaseItem {
    private String label;

    public void setLabel(String label) {
        this.label = label;
    }

    // Setters under the DB column names (UserRelationDao) and the relation store.
    public void setUid(String uid) { setId(uid); }

    public void setEid(String eid) { setKey(eid); }

    public void setHeadPath(String headPath) { setHeadKey(headPath); }

    public void setCellphone(String cellphone) { setAlias(cellphone); }


    public Relation getRelation() { return getStore(); }
}
