/*
 * Immutable value object for one purchase record. It holds the payment type, amount, payment code,
 * balance, shop name, address and creation time, all kept as strings exactly as passed to the
 * constructor. ShopingAdapter shows the name, money and createtime of each record.
 */
package com.dalreto.accounts;

/**
 * 一条消费记录
 */
public class ShopingEntity {
    private String paytype;
    private String money;
    private String paycode;
    private String balance;
    private String name;
    private String address;
    private String createtime;

    public ShopingEntity(String paytype, String money, String paycode, String balance, String name, String address, String createtime) {
        this.paytype = paytype;
        this.money = money;
        this.paycode = paycode;
        this.balance = balance;
        this.name = name;
        this.address = address;
        this.createtime = createtime;
    }

    public String getPaytype() {
        return paytype;
    }

    public String getMoney() {
        return money;
    }

    public String getPaycode() {
        return paycode;
    }

    public String getBalance() {
        return balance;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCreatetime() {
        return createtime;
    }
}
