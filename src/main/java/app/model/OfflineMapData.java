/*
 * Extends the keyed item with a list of WatchInfo entries, a list of FamilyGroup entries, a
 * default entry and a LocationInfo, and answers lookups across them. Each lookup walks its list
 * from the start, compares ids, keys or names, and returns the first match, or null or false when
 * a list is null, empty or has no match. The default entry is picked lazily from the list, and
 * updateCity pushes changed fields into every stored copy of an entry. Many later methods only
 * forward to these under other names, so their rules are those of the method they call.
 */
package app.model;

import java.util.ArrayList;
import java.util.Iterator;

public class OfflineMapData extends BaseItem {
    private LocationInfo info;
    private ArrayList<FamilyGroup> provinces;
    private int totalSize;
    private ArrayList<WatchInfo> cities;
    private WatchInfo defaultCity;

    /**
     * Copies only status, state, icon, phone, version and title, leaving the destination's id and
     * other fields alone; updateCity uses it to change the listed objects in place, so anything
     * holding those objects sees the new values.
     */
    private void copyCityFields(WatchInfo destCity, WatchInfo srcCity) {
        destCity.setStatus(srcCity.getStatus());
        destCity.setState(srcCity.getState());
        destCity.setIcon(srcCity.getIcon());
        destCity.setPhone(srcCity.getPhone());
        destCity.setVersion(srcCity.getVersion());
        destCity.setTitle(srcCity.getTitle());
    }

    /**
     * Matches ignoring case and skips entries without a city name; a null str matches nothing.
     */
    public boolean containsCityName(String str) {
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.getCities().iterator();

            while (cityIterator.hasNext()) {
                WatchInfo city = (WatchInfo) cityIterator.next();
                if (city.getCityName() != null && city.getCityName().equalsIgnoreCase(str)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean containsCityCode(String str) {
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.getCities().iterator();

            while (cityIterator.hasNext()) {
                WatchInfo city = (WatchInfo) cityIterator.next();
                if (city.getCityCode() != null && city.getCityCode().equalsIgnoreCase(str)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares each group's id with equals, so a group with a null id throws NullPointerException;
     * a null s finds nothing, and with duplicate ids the first group wins.
     */
    public FamilyGroup findProvinceById(String s) {
        if (this.getProvinces() != null && this.getProvinces().size() > 0) {
            Iterator provinceIterator = this.provinces.iterator();

            while (provinceIterator.hasNext()) {
                FamilyGroup province = (FamilyGroup) provinceIterator.next();
                if (province.getId().equals(s)) {
                    return province;
                }
            }
        }

        return null;
    }

    /**
     * Entries with a null id are skipped, and the first entry with an equal id is returned.
     */
    public WatchInfo findCityById(String s) {
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.cities.iterator();

            while (cityIterator.hasNext()) {
                WatchInfo city = (WatchInfo) cityIterator.next();
                if (city.getId() != null && city.getId().equals(s)) {
                    return city;
                }
            }
        }

        return null;
    }

    /**
     * The passed entry is only a source of values and is not added to any list; without a matching
     * id nothing changes. Every stored entry compared here needs a non-null id, or equals throws
     * NullPointerException.
     */
    public void updateCity(WatchInfo city) {
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.getCities().iterator();

            // Stops at the first id match, so a later entry with the same id in this list keeps
            // its old values.
            while (true) {
                if (!cityIterator.hasNext()) {
                    break;
                }

                WatchInfo localCity = (WatchInfo) cityIterator.next();
                if (localCity.getId().equals(city.getId())) {
                    this.copyCityFields(localCity, city);
                    break;
                }
            }
        }

        // Runs whether or not the flat list had a match; each group must have a non-null city
        // list, and each is searched separately.
        if (this.provinces != null && this.provinces.size() > 0) {
            Iterator provinceIterator = this.provinces.iterator();

            while (provinceIterator.hasNext()) {
                FamilyGroup province = (FamilyGroup) provinceIterator.next();

                Iterator ite = (province).getCities().iterator();

                while (ite.hasNext()) {
                    WatchInfo localCity = (WatchInfo) ite.next();

                    if (localCity.getId().equals(city.getId())) {
                        this.copyCityFields(localCity, city);
                        // Leaves only this group's loop, so the same id listed in several groups
                        // is updated in each of them.
                        break;
                    }
                }
            }
        }

    }

    /**
     * Needs provinces set, since a null list throws NullPointerException here; returns the name of
     * the first group whose id equals the entry's province id, or null.
     */
    public String getProvinceName(WatchInfo city) {
        Iterator provinceIterator = this.provinces.iterator();

        while (provinceIterator.hasNext()) {
            FamilyGroup province = (FamilyGroup) provinceIterator.next();
            if (province.getId().equals(city.getProvinceId())) {
                return province.getName();
            }
        }

        return null;
    }

    /**
     * The first entry becomes the default on the first call and is kept from then on: with cities
     * [A, B] the call stores and returns A, and after setCities([B]) it still returns A until
     * setDefaultCity changes it.
     */
    public WatchInfo getDefaultCity() {
        if (this.defaultCity == null && this.cities != null && this.cities.size() > 0) {
            this.defaultCity = this.cities.get(0);
        }

        return this.defaultCity;
    }

    public String getCityNameById(String s) {
        String cityName = null;
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.getCities().iterator();

            while (cityIterator.hasNext()) {
                WatchInfo city = (WatchInfo) cityIterator.next();
                // Stored entries need non-null ids here; a match with a null title counts as no
                // match and moves the search on to the groups.
                if (city.getId().equals(s)) {
                    cityName = city.getTitle();
                    break;
                }
            }
        }

        // Fallback through the group items, matching on key and returning that item's store id;
        // provinces, each group's items and each item's key must be non-null when this runs.
        if (cityName == null) {
            Iterator provinceIterator = this.provinces.iterator();

            while (provinceIterator.hasNext()) {
                FamilyGroup province = (FamilyGroup) provinceIterator.next();
                Iterator itemIterator = province.getItems().iterator();

                while (itemIterator.hasNext()) {
                    LabeledItem labeled = (LabeledItem) itemIterator.next();
                    if (labeled.getKey().equals(s)) {
                        cityName = labeled.getStoreId();
                        break;
                    }
                    // Once a name is found, each later group's loop stops after its first item, so
                    // a later group only replaces the result when its first item has the same key.
                    if (cityName != null) {
                        break;
                    }
                }
            }
        }

        return cityName;
    }

    public boolean hasCity(String cityId) {
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.getCities().iterator();

            while (cityIterator.hasNext()) {
                WatchInfo city = (WatchInfo) cityIterator.next();
                if (city.getId().equals(cityId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans every group without stopping, so when several groups share the id the items of the
     * last one are returned; null when none match, and provinces must be non-null.
     */
    public ArrayList<LabeledItem> getProvinceItems(String s) {
        ArrayList items = null;
        Iterator provinceIterator = this.provinces.iterator();

        do {
            if (!provinceIterator.hasNext()) {
                return items;
            }

            FamilyGroup province = (FamilyGroup) provinceIterator.next();
            if (province.getId().equals(s)) {
                items = province.getItems();
            }
        } while (true);
    }

    /**
     * Compares the group's name, not its id, with this object's key: a group named 'X' and key 'X'
     * give true, and no group or a null name gives false.
     */
    public boolean isInCurrentProvince(WatchInfo watchInfo) {
        String n;
        return (n = this.getProvinceName(watchInfo)) != null && n.equals(this.getKey());
    }

    public void setProvinces(ArrayList<FamilyGroup> arrayList) {
        this.provinces = arrayList;
    }

    /**
     * Passing null lets getDefaultCity choose the first entry again on its next call.
     */
    public void setDefaultCity(WatchInfo defaultCity) {
        this.defaultCity = defaultCity;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public void setInfo(LocationInfo info) {
        this.info = info;
    }

    public void setCities(ArrayList<WatchInfo> cities) {
        this.cities = cities;
    }

    public ArrayList<FamilyGroup> getProvinces() {
        return this.provinces;
    }

    public LocationInfo getInfo() {
        return this.info;
    }

    public ArrayList<WatchInfo> getCities() {
        return this.cities;
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    // As the current-user object: cities are the bound watches, provinces the family groups,
    // defaultCity the focus watch and info the phone's own location. The other names below are
    // the ones the callers use for the same properties.

    public ArrayList<WatchInfo> getWatchList() { return getCities(); }

    public ArrayList<WatchInfo> getWatches() { return getCities(); }

    public WatchInfo getCurrentWatch() { return getDefaultCity(); }

    public WatchInfo getFocusWatch() { return getDefaultCity(); }

    public WatchInfo getCurWatch() { return getDefaultCity(); }

    public WatchInfo getFocusDevice() { return getDefaultCity(); }

    public WatchInfo getCurrentDevice() { return getDefaultCity(); }

    public WatchInfo getCurrent() { return getDefaultCity(); }

    public WatchInfo getWatch() { return getDefaultCity(); }

    public WatchInfo getLocation() { return getDefaultCity(); }

    public WatchInfo getLocationData() { return getDefaultCity(); }

    public WatchInfo getLocationStore() { return getDefaultCity(); }

    // Callers pass the focus watch's group id, watch id and nickname on as getUserId(),
    // getUserName() and getUserIcon() of this object (see WatchInfo).
    public WatchInfo getUserInfo() { return getDefaultCity(); }

    /**
     * These eid lookups all forward to findCityById, so eids match exactly with case counting, and
     * an unknown eid gives null.
     */
    public WatchInfo findWatch(String eid) { return findCityById(eid); }

    public WatchInfo findWatchById(String eid) { return findCityById(eid); }

    public WatchInfo getWatch(String eid) { return findCityById(eid); }

    public WatchInfo getWatchById(String eid) { return findCityById(eid); }

    public WatchInfo getWatchByEid(String eid) { return findCityById(eid); }

    public WatchInfo findDevice(String eid) { return findCityById(eid); }

    public WatchInfo getDevice(String eid) { return findCityById(eid); }

    public ArrayList<FamilyGroup> getFamilies() { return getProvinces(); }

    public ArrayList<FamilyGroup> getFamilyGroups() { return getProvinces(); }

    public ArrayList<FamilyGroup> getFamilyList() { return getProvinces(); }

    public ArrayList<FamilyGroup> getGroups() { return getProvinces(); }

    public ArrayList<FamilyGroup> getGroupList() { return getProvinces(); }

    /**
     * A null group list counts as 0 groups.
     */
    public int getFamilyCount() {
        return getProvinces() == null ? 0 : getProvinces().size();
    }

    public FamilyGroup findFamily(String gid) { return findProvinceById(gid); }

    public FamilyGroup getFamilyGroup(String gid) { return findProvinceById(gid); }

    public FamilyGroup getGroup(String gid) { return findProvinceById(gid); }

    public FamilyGroup getGroupById(String gid) { return findProvinceById(gid); }

    public FamilyGroup getGroupByGid(String gid) { return findProvinceById(gid); }

    public FamilyGroup getGroupByKey(String gid) { return findProvinceById(gid); }

    /** The family group of the focus watch, or null. */
    public FamilyGroup getCurrentGroup() {
        // Goes through getDefaultCity, so calling this can fix the first watch as the default; a
        // watch without a matching group gives null.
        WatchInfo watch = getDefaultCity();
        return watch == null ? null : findProvinceById(watch.getGroupId());
    }

    public ArrayList<LabeledItem> getGroupMembers(String gid) { return getProvinceItems(gid); }

    /** Whether this user is the admin of the watch's family group. */
    public boolean isAdmin(WatchInfo watch) {
        // The watch must be non-null; a missing group or a null key of this object gives false.
        FamilyGroup group = findProvinceById(watch.getGroupId());
        return group != null && getKey() != null && getKey().equals(group.getAdminEid());
    }

    public boolean isAdminOf(WatchInfo watch) { return isAdmin(watch); }

    public void updateWatch(WatchInfo watch) { updateCity(watch); }

    /**
     * A screen hands back the watch info it looked up in onCreate. The watch stays in the watch
     * list and in its family group: the lookup took nothing out of them.
     */
    public void releaseWatch(WatchInfo watch) {
    }

    // user fields: key = eid, code = nickname, alias = phone number, name = Xiaomi id
    public void setEid(String eid) { setKey(eid); }

    public String getNickName() { return getCode(); }

    public void setNickName(String nickName) { setCode(nickName); }

    public String getPhone() { return getAlias(); }

    public void setPhone(String phone) { setAlias(phone); }

    public void setCellPhone(String phone) { setAlias(phone); }

    public String getHeadImageKey() { return getStoreId(); }

    /**
     * The head image key of the user, watch or family member with the given eid, or null.
     */
    public String getHeadPath(String eid) {
        if (eid == null) {
            return null;
        }
        // Checked in order: this user, then the watch list, then each group's members; the first
        // hit decides, so a listed watch returns its head id even when that is null, without
        // looking at members.
        if (eid.equals(getKey())) {
            return getStoreId();
        }
        WatchInfo watch = findCityById(eid);
        if (watch != null) {
            return watch.getHeadId();
        }
        if (this.provinces != null) {
            for (FamilyGroup province : this.provinces) {
                for (LabeledItem member : province.getMembers()) {
                    if (eid.equals(member.getKey())) {
                        return member.getHeadKey();
                    }
                }
            }
        }
        return null;
    }

    public String getHeadImagePath(String eid) { return getHeadPath(eid); }

    /** Whether the eid is one of this user's watches. */
    public boolean isDevice(String eid) {
        return findCityById(eid) != null;
    }

    public boolean isActive(WatchInfo watch) {
        // Matches by eid, not by object: any watch object whose eid is in the list counts, and
        // null counts as inactive.
        return watch != null && isDevice(watch.getEid());
    }

    public boolean needsDeviceNumber(WatchInfo watch) {
        return watch != null && watch.needsPhoneNumber();
    }

    /** Whether a watch with this serial number (QR code) is bound already. */
    public boolean isSerialNoBound(String serialNo) {
        if (this.cities != null) {
            for (WatchInfo watch : this.cities) {
                // A null serialNo never matches, not even a watch whose serial is null; a null
                // list gives false.
                if (serialNo != null && serialNo.equals(watch.getSerialNo())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a watch with this IMSI is bound already. */
    public boolean isImsiBound(String imsi) {
        if (this.cities != null) {
            for (WatchInfo watch : this.cities) {
                if (imsi != null && imsi.equals(watch.getImsi())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user's own eid (the phone's location is kept under it). */
    public String getCurrentEid() { return getKey(); }

    public void setCurrent(WatchInfo watch) { setDefaultCity(watch); }

    /** The phone's own last location. */
    public LocationInfo getMyLocation() { return getInfo(); }

    public void setMyLocation(LocationInfo location) { setInfo(location); }
}
