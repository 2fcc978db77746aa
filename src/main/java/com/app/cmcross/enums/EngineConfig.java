package com.app.cmcross.enums;

/**
 * One line of an engine config file: type 0 is a "[section]" header held in name, type 1 a
 * key=value line.
 */
public class EngineConfig {
    private int type;
    private String name = "";
    private String key;
    private String value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
