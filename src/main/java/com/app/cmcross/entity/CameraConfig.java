/*
 * Plain settings holder for a camera, turned into a JSON string and back with fastjson through its
 * two static helpers. fastjson writes values through the setters, so the rule in setCameraType
 * also applies to parsed JSON. The array fields are stored and returned as the same reference, not
 * copied.
 */
package com.app.cmcross.entity;

import com.alibaba.fastjson.JSON;

public class CameraConfig {
    /**
     * The getter returns this same array, so changes a caller makes to it show in the config.
     */
    private int[] Resolution;

    private int[] fpsRange;

    private int dataRotation;
    private int previewRotation;
    private int type;
    private int cameraId;
    private int cameraType;
    private int faceRotation;
    private boolean autoupdate;
    private int devicesType;
    /**
     * Starts false, as the other booleans do; parsed JSON without this property leaves it false.
     */
    private boolean isHiddenCopyright = false;
    private int order;
    private boolean isMirror;

    public int[] getResolution() {
        return Resolution;
    }

    public void setResolution(int[] resolution) {
        Resolution = resolution;
    }

    public int[] getFpsRange() {
        return fpsRange;
    }

    public void setFpsRange(int[] fpsRange) {
        this.fpsRange = fpsRange;
    }

    public int getDataRotation() {
        return dataRotation;
    }

    public void setDataRotation(int dataRotation) {
        this.dataRotation = dataRotation;
    }

    public int getPreviewRotation() {
        return previewRotation;
    }

    public void setPreviewRotation(int previewRotation) {
        this.previewRotation = previewRotation;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        // Zero is stored as 1. For example, setCameraType(0) followed by getCameraType() gives 1,
        // while 2 stays 2. A field whose setter was never called still reads 0.
        this.cameraType = cameraType == 0 ? 1 : cameraType;
    }

    public int getFaceRotation() {
        return faceRotation;
    }

    public void setFaceRotation(int faceRotation) {
        this.faceRotation = faceRotation;
    }

    public boolean isAutoupdate() {
        return autoupdate;
    }

    public int getDevicesType() {
        return devicesType;
    }

    public void setDevicesType(int devicesType) {
        this.devicesType = devicesType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setAutoupdate(boolean autoupdate) {
        this.autoupdate = autoupdate;
    }



    public boolean isHiddenCopyright() {
        return isHiddenCopyright;
    }

    public void setHiddenCopyright(boolean hiddenCopyright) {
        isHiddenCopyright = hiddenCopyright;
    }

    public static String beanTojson(CameraConfig cameraConfig) {
        return JSON.toJSONString(cameraConfig);
    }

    public static CameraConfig jsonStrToJavaBean(String cameraConfigString) {
        // Properties absent from the string keep their defaults: 0, false, or null for the arrays.
        return JSON.parseObject(cameraConfigString, CameraConfig.class);
    }

    public boolean isMirror() {
        return isMirror;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }
}
