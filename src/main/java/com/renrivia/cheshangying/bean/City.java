/*
 * Value holder for one city, set once in the constructor: the name to show, the pinyin its index
 * letter comes from, and the id.
 */
package com.renrivia.cheshangying.bean;

/**
 * A city in the A-Z city list; pinyin gives its index letter.
 */
public class City {

    private String name;
    private String pinyin;
    private String id;

    public City(String name, String pinyin, String id) {
        this.name = name;
        this.pinyin = pinyin;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getId() {
        return id;
    }
}
