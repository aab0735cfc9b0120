/*
 * Plain holder for a suggested or liking user, filled through setters. SuggestedAdapter reads
 * name, username and profile_url. profile_url may list several comma-separated URLs, and only the
 * first of them is shown.
 */
package com.xd.chat.model;

/**
 * A suggested user (friends screen) or a user who liked this one (like list).
 */
public class SuggestedModel {

    private String name;
    private String username;
    private String profile_url;
    private String IMG_badge;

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

    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public void setIMG_badge(String IMG_badge) {
        this.IMG_badge = IMG_badge;
    }
}
