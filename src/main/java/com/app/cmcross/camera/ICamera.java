package com.app.cmcross.camera;

/**
 * 摄像头操作接口
 */
public interface ICamera {

    /**
     * 开始预览
     */
    void start();

    /**
     * 停止预览
     */
    void stop();

    /**
     * 停止预览并释放
     */
    void release();

    /**
     * 切换摄像头
     */
    void switchCamera();

    /**
     * 设置 AE 补偿
     */
    void setExposureCompensation(int exposureCompensation);


}
