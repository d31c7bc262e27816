/*
 * Value holder for one brand, set once through the constructor and read back through getters. No
 * field changes after construction, and getFirstletter returns the stored pinyin unchanged, so
 * taking its first letter is left to callers.
 */
package com.renrivia.cheshangying.bean;

/**
 * A brand in the A-Z brand list. firstletter holds the name's lower-case pinyin.
 */
public class Brand {

    private String name;
    private String id;
    private String firstletter;
    private String picurl;

    public Brand(String name, String id, String firstletter, String picurl) {
        this.name = name;
        this.id = id;
        this.firstletter = firstletter;
        this.picurl = picurl;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getFirstletter() {
        return firstletter;
    }

    public String getPicurl() {
        return picurl;
    }
}
