/*
 * Holds one picker entry, which CityDataLoader fills field by field, and orders entries for the
 * indexed list. names is keyed by the same locale strings that AppInfo.getLanguage returns.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A place in the city picker (a province, level 1, or one of its cities, level 2), with its name in
 * each locale ("zh_CN", "en"). Not the city card of the main list.
 */
public class City implements Comparable<City> {
    public String id;
    public String parentId;
    public int level;
    String indexKey;
    Map<String, String> names = new HashMap<>();

    public String getId() {
        return id;
    }

    public String getName(String locale) {
        return names.get(locale);
    }

    /** The letter the place is listed under. */
    public String getIndexKey() {
        return indexKey;
    }

    /** By index letter, then by the English (romanised) name, so each letter's entries read in order. */
    @Override
    public int compareTo(City other) {
        // Both index keys and both "en" names must be set; a null key or name throws
        // NullPointerException.
        int byKey = indexKey.compareTo(other.indexKey);
        return byKey != 0 ? byKey : getName("en").compareTo(other.getName("en"));
    }
}
