/*
 * Wraps a province City with its cities, copying the province's fields when built and answering
 * exact lookups and substring searches over itself and the array given to setSubCities. Both
 * lookups test the province before any of its cities.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A province of the city picker with its cities. */
public class CityGroup extends City {
    private City[] subCities = new City[0];

    public CityGroup(City city) {
        id = city.id;
        parentId = city.parentId;
        level = city.level;
        indexKey = city.indexKey;
        // The same names map object is shared with the given city, so a later change to either
        // shows in both.
        names = city.names;
    }

    public void setSubCities(City[] subCities) {
        this.subCities = subCities;
    }

    public City[] getSubCities() {
        return subCities;
    }

    /**
     * The province itself or one of its cities whose id or name (in any locale) is the given text,
     * else null.
     */
    public City findCity(String nameOrId) {
        // The province is tested first, so it wins when a city has the same id or name; a null
        // text throws at equals.
        if (matches(this, nameOrId)) return this;
        for (City city : subCities) {
            if (matches(city, nameOrId)) return city;
        }
        return null;
    }

    private static boolean matches(City city, String nameOrId) {
        return nameOrId.equals(city.id) || city.names.containsValue(nameOrId);
    }

    /** The province and those of its cities with a name, in any locale, containing the lower-case key. */
    public Collection<? extends City> search(String lowerCaseKey) {
        List<City> found = new ArrayList<>();
        // The key must already be lower case, since only the names are lowered (default locale);
        // an empty key matches the province and every city.
        if (nameContains(this, lowerCaseKey)) found.add(this);
        for (City city : subCities) {
            if (nameContains(city, lowerCaseKey)) found.add(city);
        }
        return found;
    }

    private static boolean nameContains(City city, String lowerCaseKey) {
        for (String name : city.names.values()) {
            if (name.toLowerCase().contains(lowerCaseKey)) return true;
        }
        return false;
    }
}
