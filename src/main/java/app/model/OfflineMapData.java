package app.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Offline map catalogue holding a flat city list and provinces that each hold their own cities.
 */
public class OfflineMapData extends BaseItem {
    private LocationInfo info;
    private ArrayList<FamilyGroup> provinces;
    private int totalSize;
    private ArrayList<WatchInfo> cities;
    private WatchInfo defaultCity;

    /**
     * Copies only display and state fields; id, code and name stay those of destCity.
     */
    private void copyCityFields(WatchInfo destCity, WatchInfo srcCity) {
        destCity.setStatus(srcCity.getStatus());
        destCity.setState(srcCity.getState());
        destCity.setIcon(srcCity.getIcon());
        destCity.setPhone(srcCity.getPhone());
        destCity.setVersion(srcCity.getVersion());
        destCity.setTitle(srcCity.getTitle());
    }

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
     * The same city may sit in both the flat list and a province list, so both are updated; a city
     * with a null id throws.
     */
    public void updateCity(WatchInfo city) {
        if (this.getCities() != null && this.getCities().size() > 0) {
            Iterator cityIterator = this.getCities().iterator();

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

        if (this.provinces != null && this.provinces.size() > 0) {
            Iterator provinceIterator = this.provinces.iterator();

            while (provinceIterator.hasNext()) {
                FamilyGroup province = (FamilyGroup) provinceIterator.next();

                // Each province must have a non-null city list or this throws.
                Iterator ite = (province).getCities().iterator();

                while (ite.hasNext()) {
                    WatchInfo localCity = (WatchInfo) ite.next();

                    if (localCity.getId().equals(city.getId())) {
                        this.copyCityFields(localCity, city);
                        break;
                    }
                }
            }
        }

    }

    public String getProvinceName(WatchInfo city) {
        // Throws if provinces was never set.
        Iterator provinceIterator = this.provinces.iterator();

        while (provinceIterator.hasNext()) {
            FamilyGroup province = (FamilyGroup) provinceIterator.next();
            if (province.getId().equals(city.getProvinceId())) {
                return province.getName();
            }
        }

        return null;
    }

    public WatchInfo getDefaultCity() {
        // Falls back lazily to the first city and keeps it, so later changes to the list do not
        // move the default.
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
                if (city.getId().equals(s)) {
                    cityName = city.getTitle();
                    break;
                }
            }
        }

        // If no flat-list city matches, the name comes from the store id of a matching province
        // item.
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
                    // Reached only after no match in this item, so it stops the inner loop at most
                    // one item late; the outer loop carries on over the rest of the provinces.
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

    public ArrayList<LabeledItem> getProvinceItems(String s) {
        ArrayList items = null;
        Iterator provinceIterator = this.provinces.iterator();

        // Scans every province with no early exit, so the last province with id s wins; null if
        // none.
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
     * Compares the province name with this object's key.
     */
    public boolean isInCurrentProvince(WatchInfo watchInfo) {
        String n;
        return (n = this.getProvinceName(watchInfo)) != null && n.equals(this.getKey());
    }

    public void setProvinces(ArrayList<FamilyGroup> arrayList) {
        this.provinces = arrayList;
    }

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
}
