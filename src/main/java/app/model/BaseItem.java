/*
 * Holds one item's id, key, name, alias and code, plus a Relation created with the object that
 * keeps further values. The store methods only forward to that Relation, so the store id and
 * lookups come from it, and the later one-line methods read and write the same fields under other
 * names.
 */
package app.model;

public class BaseItem {
    private String id;
    private String key;
    private String name;
    private Relation store;
    private String alias;
    private String version = "0";
    private String code;

    {
        // store is private and assigned only here, so every instance has its own Relation and the
        // store methods never see null.
        store = new Relation();
    }

    // Truncates the stored code to at most 16 characters.
    public String getCode() {
        // The cut is written back to the field, so a 20-character code loses its last 4 characters
        // for good on the first read, and getNickname returns the same 16.
        if (this.code != null && this.code.length() > 16) {
            this.code = this.code.substring(0, 16);
        }

        return this.code;
    }

    public String getAlias() {
        return alias;
    }

    public Relation getStore() {
        return this.store;
    }

    public String getKey() {
        return this.key;
    }

    public String getStoreId() {
        return this.store.getId();
    }

    public String lookup(String mapName) {
        return this.store.lookup(mapName);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void removeStoreKey(String storeName) {
        this.store.remove(storeName);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void putStoreValue(String key, String value) {
        this.store.put(value, key);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Aliases used by callers: key = eid / user key, code = nickname, store id = head image key.
    public String getEid() { return getKey(); }

    public String getUserKey() { return getKey(); }

    public String getUserId() { return getKey(); }

    public String getNickname() { return getCode(); }

    public void setNickname(String nickname) { setCode(nickname); }

    public String getHeadKey() { return getStoreId(); }

    public String getHeadImage() { return getStoreId(); }

    public void setHeadKey(String headKey) { this.store.setId(headKey); }

    public String getXiaomiId() { return getName(); }

    public void setXiaomiId(String xiaomiId) { setName(xiaomiId); }
}
