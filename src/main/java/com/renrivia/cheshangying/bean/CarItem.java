/*
 * Value holder for one car, set once in the constructor and read through getters. vehiclekey is
 * the value DetailsWebPageActivity takes as its "key" extra, both to load the car page and to
 * compare cars. id and brandid, when a caller passes them, enable the reserve button there. price
 * and click_heat are kept as text.
 */
package com.renrivia.cheshangying.bean;

/**
 * A car in the home grid and the car lists. type 1 shows click_heat as the follower count.
 */
public class CarItem {

    private int id;
    private String name;
    private String price;
    private String img_url;
    private int type;
    private String vehiclekey;
    private String click_heat;
    private String brandid;

    public CarItem(int id, String name, String price, String img_url, int type, String vehiclekey,
                   String click_heat, String brandid) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.img_url = img_url;
        this.type = type;
        this.vehiclekey = vehiclekey;
        this.click_heat = click_heat;
        this.brandid = brandid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getImg_url() {
        return img_url;
    }

    public int getType() {
        return type;
    }

    public String getVehiclekey() {
        return vehiclekey;
    }

    public String getClick_heat() {
        return click_heat;
    }

    public String getBrandid() {
        return brandid;
    }
}
