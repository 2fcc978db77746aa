package com.app.cmcross.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.cmcross.Constant;
import com.app.cmcross.CrashApplication;
import com.app.cmcross.entity.CameraConfig;
import com.app.cmcross.enums.DevicesType;

/**
 * Holds the RGB (type 0) and IR (type 1) camera configs, stored as JSON in the app's "crcmoss"
 * preferences. A config not stored yet is the current device type's default.
 */
public class CameraConfigTools {

    private static final String RGB_CAMERA_CONFIG = "RGB_CAMERA_CONFIG";
    private static final String IR_CAMERA_CONFIG = "IR_CAMERA_CONFIG";

    private static CameraConfigTools instance = new CameraConfigTools();

    public static CameraConfigTools getInstance() {
        return instance;
    }

    public CameraConfig getRGBCameraConfig() {
        return getConfig(0);
    }

    public CameraConfig getIRCameraConfig() {
        return getConfig(1);
    }

    /**
     * Stores the config under its getType(): 0 as the RGB config, any other type as the IR one.
     */
    public void setConfig(CameraConfig cameraConfig) {
        preferences().edit().putString(key(cameraConfig.getType()), CameraConfig.beanTojson(cameraConfig)).commit();
    }

    /**
     * Stores and returns the default config of that device type for the RGB (0) or IR (1) camera.
     */
    public CameraConfig reset(int devicesType, int type) {
        boolean phone = devicesType == DevicesType.PHONE.getType();
        CameraConfig cameraConfig = new CameraConfig();
        cameraConfig.setType(type == 0 ? 0 : 1);
        cameraConfig.setDevicesType(devicesType);
        cameraConfig.setResolution(new int[]{640, 480});
        // in thousandths of a frame a second, as Camera1 takes them
        cameraConfig.setFpsRange(type == 0 ? new int[]{30000, 30000} : new int[]{15000, 15000});
        // the phone's front camera is the RGB one, and its preview is turned upright
        cameraConfig.setCameraId(phone && type == 0 ? 1 : 0);
        cameraConfig.setPreviewRotation(phone ? 90 : 0);
        cameraConfig.setDataRotation(0);
        cameraConfig.setFaceRotation(0);
        cameraConfig.setCameraType(1);
        setConfig(cameraConfig);
        return cameraConfig;
    }

    private CameraConfig getConfig(int type) {
        String json = preferences().getString(key(type), null);
        if (json == null) {
            return reset(Constant.devicesType, type);
        }
        return CameraConfig.jsonStrToJavaBean(json);
    }

    private static String key(int type) {
        return type == 0 ? RGB_CAMERA_CONFIG : IR_CAMERA_CONFIG;
    }

    private static SharedPreferences preferences() {
        return CrashApplication.getInstance().getSharedPreferences("crcmoss", Context.MODE_PRIVATE);
    }
}
