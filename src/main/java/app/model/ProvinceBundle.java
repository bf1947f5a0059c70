/*
 * Public-field pair of one WatchInfo and a list of FamilyMember items.
 */
package app.model;

import java.util.ArrayList;

public class ProvinceBundle {
    public WatchInfo city;
    public ArrayList<FamilyMember> items;
}
