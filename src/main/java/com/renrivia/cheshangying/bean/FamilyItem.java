/*
 * Value holder for one car series. The two-argument constructor delegates to the three-argument
 * one with an empty index, so both constructors set all three fields in one place.
 */
package com.renrivia.cheshangying.bean;

/**
 * A car series. index is the maker's name the series is grouped under ("" when not grouped).
 */
public class FamilyItem {

    private String id;
    private String index;
    private String name;

    public FamilyItem(String id, String name) {
        this(id, "", name);
    }

    public FamilyItem(String id, String index, String name) {
        this.id = id;
        this.index = index;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
