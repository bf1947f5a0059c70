/*
 * Converts a location entry to and from text: id, title and category joined by '+', then a
 * LocationInfo string that parse hands to LocationInfo.parse.
 */
package app.model;

public class LocationEntry {
    private String id;
    private String title;
    private String category;
    private LocationInfo location;

    // Format: id+title+category+<LocationInfo string>
    public void parse(String str){
        // A missing '+' makes indexOf return -1 and substring throw, so id, title and category
        // must all be present and contain no '+'.
        int index = str.indexOf("+");
        id = str.substring(0, index);
        str = str.substring(index + 1);
        index = str.indexOf("+");
        title = str.substring(0, index);
        str = str.substring(index + 1);
        index = str.indexOf("+");
        category = str.substring(0, index);
        str = str.substring(index + 1);
        LocationInfo info = new LocationInfo();
        info.parse(str);
        location = info;
    }

    @Override
    public String toString() {
        StringBuilder entryBuilder = new StringBuilder();
        return entryBuilder.append(id + "+")
                .append(title + "+")
                .append(category + "+")
                .append(location.toString()).toString();
    }
}
