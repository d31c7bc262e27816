/*
 * Immutable value holder: the banner's picture path and target url are set once in the constructor
 * and read through getters.
 */
package com.renrivia.cheshangying.bean;

/**
 * A home banner picture and the page it opens.
 */
public class BannerItem {

    private String picPath;
    private String url;
    private int type;

    public BannerItem(String picPath, String url, int type) {
        this.picPath = picPath;
        this.url = url;
        this.type = type;
    }

    public String getPicPath() {
        return picPath;
    }

    public String getUrl() {
        return url;
    }
}
