/*
 * Plain holder of one chat message's fields, filled through setters. ChatAdapter reads only text,
 * time and username_sender; the sender decides between the sent and the received row. The other
 * fields are written but have no getters here.
 */
package com.xd.chat.model;

/**
 * One message of a chat, as chat.java reads it from the cached ChatList payload.
 */
public class ChatModel {

    private String text;
    private String time;
    private String username_sender;
    private String username_receiver;
    private String type;
    /**
     * Primitive, so it stays false unless setSeen_message is called, while the String fields start
     * as null.
     */
    private boolean seen_message;
    private String IMG_badge;
    private String name;
    private String profile;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUsername_sender() {
        return username_sender;
    }

    public void setUsername_sender(String username_sender) {
        this.username_sender = username_sender;
    }

    public void setUsername_receiver(String username_receiver) {
        this.username_receiver = username_receiver;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSeen_message(boolean seen_message) {
        this.seen_message = seen_message;
    }

    public void setIMG_badge(String IMG_badge) {
        this.IMG_badge = IMG_badge;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }
}
