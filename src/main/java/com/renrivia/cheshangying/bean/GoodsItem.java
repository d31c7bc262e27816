/*
 * Value holder for one points-mall item, set once in the constructor. Its id, name, price, img_url
 * and perfectType match the goods extras that DetailsWebPageActivity reads, where perfectType 1
 * sends the user through bank-card binding before the exchange. price is an int, the type
 * ExchangeNowActivity is given.
 */
package com.renrivia.cheshangying.bean;

/**
 * A goods item of the points mall; price is in points.
 */
public class GoodsItem {

    private int id;
    private String name;
    private int price;
    private String img_url;
    private int type;
    private int perfectType;

    public GoodsItem(int id, String name, int price, String img_url, int type, int perfectType) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.img_url = img_url;
        this.type = type;
        this.perfectType = perfectType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public String getImg_url() {
        return img_url;
    }

    public int getPerfectType() {
        return perfectType;
    }
}
