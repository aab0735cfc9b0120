/*
 * Plain bean for one user entry, set field by field and read back by the adapters. Every field is
 * a String, so values such as age, like and the online state stay as the server's text and are
 * never parsed here.
 */
package com.xd.chat.model;

/**
 * A user row: friends list, block list, search results and call suggestions.
 */
public class FriendsModel {

    private String name;
    private String username;
    /**
     * FriendsAdapter shows the green dot only for the exact text "online"; any other value,
     * including one with different letter case, shows the red dot.
     */
    private String online;
    /**
     * May hold several comma-separated picture URLs. The adapters load only the part before the
     * first comma, while FriendsAdapter passes the whole value on as "profile" to the friend
     * actions dialog.
     */
    private String profile_url;
    private String IMG_badge;
    private String last_message_text;
    /**
     * FriendsAdapter compares this as text with the time stored in LastMessageRead.json, so the
     * unread mark is right only when later times sort as greater strings.
     */
    private String last_message_time;
    private String last_message_username;
    private String age;
    private String location;
    private String gender;
    private String like;
    private String thumbnail_video_call_url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public String getIMG_badge() {
        return IMG_badge;
    }

    public void setIMG_badge(String IMG_badge) {
        this.IMG_badge = IMG_badge;
    }

    public String getLast_message_text() {
        return last_message_text;
    }

    public void setLast_message_text(String last_message_text) {
        this.last_message_text = last_message_text;
    }

    public String getLast_message_time() {
        return last_message_time;
    }

    public void setLast_message_time(String last_message_time) {
        this.last_message_time = last_message_time;
    }

    public void setLast_message_username(String last_message_username) {
        this.last_message_username = last_message_username;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public String getThumbnail_video_call_url() {
        return thumbnail_video_call_url;
    }

    public void setThumbnail_video_call_url(String thumbnail_video_call_url) {
        this.thumbnail_video_call_url = thumbnail_video_call_url;
    }
}
