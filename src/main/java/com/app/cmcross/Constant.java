/*
 * Holds app-wide settings as static fields: fixed keys and config paths, plus mutable flags such
 * as devicesType, ISDEBUG and isOpenCamera that activities read and write, so a change is seen by
 * every class in the process.
 */
package com.app.cmcross;

import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.ModelUtils;

public class Constant {

    public static final int ALGORITHM_VERSION = 1210;

    public static String CAMERA_ID = "1";

    public static final String DEVICES_TYPE = "DEVICES_TYPE";

    public static final String ISCAMERATYPE_1 = "ISCAMERATYPE";

    public static final String IS_FAST_RUN = "IS_FAST_RUN";

    public static final String ISRECORDINGHINT = "IS_RECORDING_HINT";

    public static final boolean ISNEWBYD = false;

    /**
     * Read by Camera1Activity for the portrait lock, the preview sizes and face mirroring; it
     * starts as the phone type.
     */
    public static int devicesType = DevicesType.PHONE.getType();

    public static String[] devicesTypeArr = new String[]{"手机版", "车机版", "TV版", "智慧屏"};

    /**
     * Flipped by Camera1Activity's long-press handler, which also shows or hides its debug log.
     */
    public static boolean ISDEBUG = false;
    public static boolean AUTO_FOCUSING = true;

    public static final String RGBCONFIG = ModelUtils.getConfigPath() + "/engine_config_rgb.txt";
    public static final String IRCONFIG = ModelUtils.getConfigPath() + "/engine_config_ir.txt";

    public static int ISCAMERATYPE = 0;

    public static String VERSIONNAME = "V " + "1.2.3";

    public static boolean ISSAVELOG = false;

    public static boolean AUTOUPDATE = true;

    public static final String serverUrl = "http://api.vendor.example/api/v1/proc";

    /**
     * Camera1Activity's onResume restarts the camera only while this is false.
     */
    public static boolean isOpenCamera = false;

    public static boolean IS_RECORDING_HINT = false;

    public static boolean IS_SHOW_EXPOSURE = false;
}
