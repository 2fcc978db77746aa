package com.app.cmcross.entity;

import java.util.List;

/**
 * One titled group of readings in CameraActivity's result list. type is the group's column count.
 */
public class AdapterListItem {
    private String name;
    private int type;
    private List<AdapterItem> adapterItems;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<AdapterItem> getAdapterItems() {
        return adapterItems;
    }

    public void setAdapterItems(List<AdapterItem> adapterItems) {
        this.adapterItems = adapterItems;
    }
}
