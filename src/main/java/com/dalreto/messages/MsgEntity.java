/*
 * Immutable value object for one message: a numeric id, a title, content, and a read flag kept as
 * a string.
 */
package com.dalreto.messages;

/**
 * 一条消息
 */
public class MsgEntity {
    private int id;
    private String title;
    private String content;
    private String isread;

    public MsgEntity(int id, String title, String content, String isread) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.isread = isread;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIsread() {
        return isread;
    }
}
