/*
 * Immutable value object for one nearby shop. It holds a numeric id, name, picture, address,
 * phone, distance, longitude and latitude; everything except the id is kept as a string.
 */
package com.dalreto.nearbys;

/**
 * 一家附近的药店
 */
public class SearchListEntity {
    private int id;
    private String name;
    private String pic;
    private String address;
    private String tell;
    private String distance;
    /**
     * The coordinates are strings, so code that converts them, such as HttpUtils.bd09Decrypt, must
     * parse them to double first.
     */
    private String lng;
    private String lat;

    public SearchListEntity(int id, String name, String pic, String address, String tell, String distance, String lng, String lat) {
        this.id = id;
        this.name = name;
        this.pic = pic;
        this.address = address;
        this.tell = tell;
        this.distance = distance;
        this.lng = lng;
        this.lat = lat;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getAddress() {
        return address;
    }

    public String getTell() {
        return tell;
    }

    public String getDistance() {
        return distance;
    }

    public String getLng() {
        return lng;
    }

    public String getLat() {
        return lat;
    }
}
