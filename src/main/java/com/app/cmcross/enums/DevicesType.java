package com.app.cmcross.enums;

/**
 * Device types the app adapts its screens to. PHONE..COMMON are the positions of the home screen's
 * device-type picker (0..5); TV is chosen in the camera settings only.
 */
public enum DevicesType {
    PHONE(0, "手机版"),
    BYD(1, "车机版一"),
    BYD_1(2, "车机版二"),
    HS(3, "驾乘版"),
    XUNFEI(4, "车机Camera2版"),
    COMMON(5, "通用版"),
    TV(6, "TV版");

    private final int type;
    private final String str;

    DevicesType(int type, String str) {
        this.type = type;
        this.str = str;
    }

    public int getType() {
        return type;
    }

    /**
     * A readable name for the log; an unknown code gives its digits.
     */
    public static String getStr(int type) {
        for (DevicesType devicesType : values()) {
            if (devicesType.type == type) {
                return devicesType.str;
            }
        }
        return String.valueOf(type);
    }
}
