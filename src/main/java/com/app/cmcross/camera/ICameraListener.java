package com.app.cmcross.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * Camera callback
 */

public interface ICameraListener {
    /**
     * on camera opened
     */
    void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);


    /**
     * on preview data obtained
     *
     * @param data YUV data
     */
    void onPreview(byte[] data, Size size);

    /**
     * on camera closed
     */
    void onCameraClosed();


    /**
     * on camera error occurred
     *
     * @param e Exception
     */
    void onCameraError(Exception e);

    /**
     * 人脸可视范围检测
     * @param facesArr 人脸坐标
     */
    void onFaceDetection(Rect[] facesArr);

}
