package com.xd.chat.model;

/**
 * One picture of the profile slider.
 */
public class SliderItemModel {

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
