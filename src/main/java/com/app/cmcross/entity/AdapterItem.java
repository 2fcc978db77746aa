package com.app.cmcross.entity;

/**
 * One reading in CameraActivity's result list: its title and the value shown beside it.
 */
public class AdapterItem {
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
