/*
 * Base of every main-list card: an id, a name, a model used to read the saved list back, and a
 * sort place. Sorting compares only order, while equality needs the same class and the same id
 * from getId, so a subclass that overrides getId changes which cards count as duplicates.
 */
package com.brarilor.app.air.device;

import com.brarilor.app.air.manager.PhoneManager;

import java.io.Serializable;

import unnamed.ActivityHelper;
import unnamed.ContextHolder;

/**
 * One card of the main list: a city or a device. Cards are saved with Gson and read back by their
 * "model" ("city", "snow" or "goose"), so each kind sets it.
 */
public class Card implements Comparable<Card>, Serializable {
    public String id;
    public String name;
    public String model;
    /** The place the user gave the card in the list; cards with the same place keep their order. */
    public int order;

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A reading in °C, in the unit the user chose: a unit without "C" is Fahrenheit, as the charts tell them. */
    static String tempInUnit(float celsius) {
        // The check looks for an upper-case C in the stored unit text; otherwise 25 °C becomes 25
        // × 1.8 + 32 = 77.
        boolean inCelsius = PhoneManager.getInstance(ContextHolder.getContext()).getTempUnit().contains("C");
        return ActivityHelper.formatTemp(inCelsius ? celsius : celsius * 1.8f + 32);
    }

    @Override
    public int compareTo(Card other) {
        return Integer.compare(order, other.order);
    }

    /** Cards are the same when they are of one kind with one id. */
    @Override
    public boolean equals(Object o) {
        // A card whose id is null equals no card.
        return o instanceof Card && o.getClass() == getClass() && getId() != null && getId().equals(((Card) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }
}
