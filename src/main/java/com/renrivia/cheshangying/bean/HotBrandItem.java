/*
 * Value holder for one hot brand, set once in the constructor; unlike Brand, its id is an int and
 * its picture field is named imgUrl.
 */
package com.renrivia.cheshangying.bean;

/**
 * A brand in the "热门品牌" header grid.
 */
public class HotBrandItem {

    private int id;
    private String imgUrl;
    private String name;

    public HotBrandItem(int id, String imgUrl, String name) {
        this.id = id;
        this.imgUrl = imgUrl;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }
}
