/*
 * Immutable pair of a binding's id and its phone number, both kept as strings.
 */
package com.dalreto.settings;

/**
 * 一个已绑定的亲情号码
 */
public class BindingListEntity {
    private String id;
    private String mobile;

    public BindingListEntity(String id, String mobile) {
        this.id = id;
        this.mobile = mobile;
    }

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }
}
