/*
 * Drives a camera through the legacy android.hardware.Camera API behind ICamera. A Builder gathers
 * the TextureView, camera id, preview size, rotation and listener, and start() opens the camera at
 * once if the view's surface exists, or else waits for the surface texture listener.
 * handleRequestCamera opens the device and sets NV21 format, exposure and focus.
 * configCameraParams then picks the callback mode and frame rate from Constant.devicesType,
 * applies the view transform and commits the parameters before preview starts and the listener
 * gets onCameraOpened. Frames pass through onPreviewFrame to onPreview, and stop() tears down
 * under the instance lock; mCamera, specificCameraId, rotation and mPreviewSize are shared,
 * mutable state.
 */
package com.app.cmcross.camera.camera1;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.TextView;

import com.app.cmcross.Constant;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.ImageUtil;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * camera1访问类
 */
public class Camera1Helper implements ICamera, Camera.PreviewCallback {

    private static final String TAG = "CAMERA1";
    /**
     * When true, the constructor flips the TextureView horizontally; onCameraOpened is still told
     * false.
     */
    private final boolean isMirror;
    /**
     * Holds a Surface.ROTATION_* constant, not degrees; it starts from the builder and is
     * rewritten by configureTransform, configCameraParams and the size-changed listener, and it
     * picks the branch in configureTransform.
     */
    private int rotation;
    /**
     * 0 selects the RGB config from CameraConfigTools and any other value selects the IR config,
     * for both preview rotation and frame rate.
     */
    private int arithmeticType = 0;
    private final Point previewViewSize;
    /**
     * configCameraParams always uses this as the preview size, so it must be non-null by the time
     * a camera opens.
     */
    private final Point specificPreviewSize;
    private final Point maxPreviewSize;
    private final Point minPreviewSize;
    private boolean isPreview;
    /**
     * Set by handleRequestCamera or getCameraInstance and nulled by stop(); null means no camera
     * is open.
     */
    Camera mCamera;
    private final Context context;
    private ICameraListener cameraListener;
    /**
     * Null until configCameraParams runs; configureTransform returns early while it is null, and
     * the buffer size and frame rotation depend on it.
     */
    private Size mPreviewSize;

    private TextureView mTextureView;
    List<Camera.Size> pictures = null ;
    /**
     * Only logged; the id actually opened comes from specificCameraId.
     */
    String mCameraId = "0";
    /**
     * Parsed as an int on each open, may be lowered by handleRequestCamera, and is toggled by
     * switchCamera.
     */
    private String specificCameraId;
    public static final String CAMERA_ID_FRONT = "1";
    public static final String CAMERA_ID_THREE = "2";
    public static final String CAMERA_ID_BACK = "0";

    private int exposureCompensation = 0;
    private boolean autoExposureLock = true;

    /**
     * Calls made while no camera is open are ignored. The stored values are only read by
     * handleRequestCamera on the next open (for example after switchCamera); nothing is applied to
     * the running camera here.
     */
    @Override
    public void setExposureCompensation(int exposureCompensation) {
        if (mCamera != null) {
            this.exposureCompensation = exposureCompensation;
            autoExposureLock = false;
        }
    }

    /**
     * specificCameraId must be non-null because equals is called on it; build() has already
     * ensured the TextureView is non-null.
     */
    private Camera1Helper(Builder builder) {
        this.mTextureView = builder.previewDisplayView;
        this.specificCameraId = builder.specificCameraId;
        this.cameraListener = builder.cameraListener;
        this.rotation = builder.rotation;
        this.previewViewSize = builder.previewViewSize;
        this.specificPreviewSize = builder.previewSize;
        this.maxPreviewSize = builder.maxPreviewSize;
        this.minPreviewSize = builder.minPreviewSize;
        this.arithmeticType = builder.arithmeticType;
        this.isPreview = builder.isPreview;
        this.isMirror = builder.isMirror;
        this.context = builder.context;
        if (specificCameraId.equals(CAMERA_ID_FRONT)){
            if (DevicesType.BYD_1.getType() == Constant.devicesType){
            }
        }

        if (isMirror){
            mTextureView.setScaleX(-1.0f);
        }
    }


    /**
     * Must run on a valid SurfaceTexture; configCameraParams has to finish before
     * setPreviewTexture and before mPreviewSize is read for onCameraOpened.
     */
    private void handleRequestCamera(SurfaceTexture surface) {
        Log.i(TAG, "handleRequestCamera");
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras == 0) {
                if (cameraListener != null){
                    // With no cameras at all, the listener gets onCameraError with a null
                    // exception.
                    cameraListener.onCameraError(null);
                }
                return;
            }
            int cameraId = Integer.parseInt(specificCameraId);
            // With two cameras and id 2, the id drops to 1, so the camera that opens is 1.
            if (cameraId >= numberOfCameras) {
                cameraId--;
            }
            // Written back so that getCameraInstance and switchCamera see the id that was actually
            // opened.
            specificCameraId = String.valueOf(cameraId);
            mCamera = Camera.open(cameraId);
            Log.i(TAG, "handleRequestCamera mCameraId = " + mCameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            // NV21 matches the width times height times 3/2 buffer that configCameraParams
            // allocates.
            parameters.setPreviewFormat(ImageFormat.NV21);  // setting preview format:NV21
            pictures = parameters.getSupportedPictureSizes();

            // The lock stays true until setExposureCompensation has been called.
            parameters.setAutoExposureLock(autoExposureLock);
            //手动控制曝光/白平衡
            if (!autoExposureLock) {
                parameters.setExposureCompensation(exposureCompensation);
                parameters.setAutoWhiteBalanceLock(false);
            }

            //是否支持自动聚焦
            if (Constant.AUTO_FOCUSING) {
                List<String> modes = parameters.getSupportedFocusModes();
                if (modes != null && modes.size() > 0) {
                    if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
            }
            // Whatever was chosen above, auto exposure ends up unlocked on every open, because
            // this call comes later.
            parameters.setAutoExposureLock(false);

            Logger.d("maxExposure:" + parameters.getMaxExposureCompensation() + "  minExposure:" + parameters
                    .getMinExposureCompensation());

            // configCameraParams replaces this with the builder's previewSize. minPreviewSize is
            // optional in build(), so it is applied only when given.
            if (minPreviewSize != null) {
                parameters.setPreviewSize(minPreviewSize.x, minPreviewSize.y);
            }

            // Replaces any size set above, sets mPreviewSize and the callbacks, and commits the
            // parameters.
            configCameraParams(parameters);
            Logger.d("maxNumFocusAreas:" + parameters.getMaxNumFocusAreas());
            mCamera.setPreviewTexture(surface);
            // Preview only starts when a listener is set; without one, the camera is left open but
            // not previewing.
            if (cameraListener != null){
                mCamera.startPreview();
                cameraListener.onCameraOpened(null, mCamera, specificCameraId, new Size(mPreviewSize.getWidth(), mPreviewSize.getHeight()), 0, false);
            }
        } catch (Exception e) {
            // Any failure from open, a parameter call or setParameters is reported through
            // onCameraError.
            if (cameraListener != null) {
                cameraListener.onCameraError(e);
            }
            Log.e(TAG, "handleRequestCamera error = " + e.getMessage());
        }
    }

    /**
     * @return 获取camera实例
     */
    public Camera getCameraInstance() {
        // Opens the camera on a new HandlerThread and blocks the caller until that runnable ends.
        // Because that thread has a Looper, the Camera API delivers the camera's callbacks there.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Log.d(TAG, "getCameraInstance: " + Thread.currentThread().getName());
        HandlerThread handlerThread = new HandlerThread("CameraThread");
        handlerThread.start();
        Handler threadHandler = new Handler(handlerThread.getLooper());
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: " + Thread.currentThread().getName());
                // A failed open (camera busy or invalid id) still ends the wait, and the field is
                // returned as it stands.
                try {
                    mCamera = Camera.open(Integer.parseInt(specificCameraId));
                } catch (RuntimeException e) {
                    Log.e(TAG, "getCameraInstance error = " + e.getMessage());
                }
                countDownLatch.countDown();
            }
        });
        try {
            // If the wait is interrupted, mCamera is returned at once, possibly before the open
            // has finished.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mCamera;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // The frame buffer is queued again for every device type except PHONE; in buffered mode,
        // no further frame arrives until this happens.
        if (!(Constant.devicesType ==DevicesType.PHONE.getType()) || Constant.devicesType == DevicesType.TV.getType()){
            camera.addCallbackBuffer(bytes);
        }
        if (bytes == null){
            return;
        }

        if (DevicesType.BYD.getType() == Constant.devicesType){
           // For this device type, frames are turned 180 degrees; the width and height passed in
           // are the preview's own, since a 180-degree turn keeps the dimensions.
           bytes = ImageUtil.rotateYUV420(bytes, mPreviewSize.getWidth(), mPreviewSize.getHeight(), 180);
        }else if (DevicesType.BYD_1.getType() == Constant.devicesType){

        }

        // The listener gets the possibly rotated frame together with mPreviewSize.
        cameraListener.onPreview(bytes, mPreviewSize);
    }

    /**
     * Builds the TextureView matrix from the view size and mPreviewSize. The local rotation, in
     * degrees from the RGB or IR config, shadows the field, which keeps a Surface.ROTATION_*
     * value.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (mTextureView == null || mPreviewSize == null ) {
            return;
        }

        int rotation;
        if (arithmeticType == 0){
            rotation = CameraConfigTools.getInstance().getRGBCameraConfig().getPreviewRotation();
        }else {
            rotation = CameraConfigTools.getInstance().getIRCameraConfig().getPreviewRotation();
        }
        if (DevicesType.COMMON.getType() == Constant.devicesType){
            // On COMMON devices, configured degrees of 90 or 270 both map to ROTATION_90 and 180
            // maps to ROTATION_180; 0 and other values leave the field unchanged.
            switch (rotation){
                case 90:
                case 270:
                    this.rotation = Surface.ROTATION_90;
                    break;
                case 180:
                    this.rotation = Surface.ROTATION_180;
                    break;
                default:
                    break;
            }
        }else if (DevicesType.TV.getType() == Constant.devicesType){
            if (arithmeticType == 0){
                rotation = CameraConfigTools.getInstance().getRGBCameraConfig().getPreviewRotation();
            }else {
                rotation = CameraConfigTools.getInstance().getIRCameraConfig().getPreviewRotation();
            }
            // stop() nulls the camera, but the surface can still change size afterwards.
            if (mCamera != null) {
                mCamera.setDisplayOrientation(rotation);
            }
        }


        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);




        // Width and height are swapped because, after a quarter turn, the buffer's long side lies
        // along the view's other axis.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == this.rotation || Surface.ROTATION_270 == this.rotation) {
            // Centres the swapped buffer rectangle on the view, so the scale and rotation below
            // act about the same point.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Takes the larger ratio so the preview fills the view and crops: a 1080x1920 view
            // with a 1280x720 preview gives max(1920/720, 1080/1280), which is about 2.67.
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
                    (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // The sign comes from the field: with 90 degrees, ROTATION_90 (1) gives 90*(1-2) = -90
            // and ROTATION_270 (3) gives 90*(3-2) = +90.
            matrix.postRotate(rotation * (this.rotation - 2) % 360, centerX, centerY);
        } else if (Surface.ROTATION_180 == this.rotation) {
            // A half turn only rotates; no scaling is needed because the axes do not swap.
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    private void configCameraParams(Camera.Parameters parameters) {
        // The builder's previewSize is always used here, replacing any minPreviewSize set by the
        // caller.
        mPreviewSize = new Size(specificPreviewSize.x, specificPreviewSize.y);

        if (Constant.devicesType == DevicesType.PHONE.getType() || Constant.devicesType == DevicesType.TV.getType()) {
            // PHONE and TV use the plain callback, where the camera allocates a buffer per frame;
            // every other type uses one buffer that onPreviewFrame must hand back.
            mCamera.setPreviewCallback(this);
            parameters.setRecordingHint(Constant.IS_RECORDING_HINT);
        } else {
            mCamera.setPreviewCallbackWithBuffer(this);
            // One NV21 frame is width*height*3/2 bytes, so 640x480 needs 460800 bytes.
            mCamera.addCallbackBuffer(new byte[mPreviewSize.getWidth() * mPreviewSize.getHeight() * 3 / 2]);
        }
        parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        if (DevicesType.PHONE.getType() == Constant.devicesType) {
            CameraConfigTools cameraConfigTools = CameraConfigTools.getInstance();
            if (arithmeticType == 0) {//rgb
                mCamera.setDisplayOrientation(CameraConfigTools.getInstance().getRGBCameraConfig().getPreviewRotation());// 浏览时横竖屏的转变
                // Both ends of the range use the first configured value, which fixes the rate.
                // Camera1 ranges are in thousandths of a frame per second, so 30000 gives 30 for
                // preview-frame-rate.
                parameters.setPreviewFpsRange(cameraConfigTools.getRGBCameraConfig().getFpsRange()[0], cameraConfigTools.getRGBCameraConfig().getFpsRange()[0]);
                parameters.set("preview-frame-rate", cameraConfigTools.getRGBCameraConfig().getFpsRange()[0] / 1000);
            } else {
                mCamera.setDisplayOrientation(CameraConfigTools.getInstance().getIRCameraConfig().getPreviewRotation());// 浏览时横竖屏的转变
                parameters.setPreviewFpsRange(cameraConfigTools.getIRCameraConfig().getFpsRange()[0], cameraConfigTools.getIRCameraConfig().getFpsRange()[0]);
                parameters.set("preview-frame-rate", cameraConfigTools.getIRCameraConfig().getFpsRange()[0] / 1000);
            }

        } else if (DevicesType.BYD.getType() == Constant.devicesType) {
            parameters.setPictureSize(640, 480);
            // For this type, ROTATION_270 is replaced by ROTATION_0 before configureTransform
            // reads the field.
            if (rotation == Surface.ROTATION_270) {
                rotation = Surface.ROTATION_0;
            }

        } else if (DevicesType.BYD_1.getType() == Constant.devicesType) {
            parameters.setPictureSize(640, 480);
            // For this type, ROTATION_270 becomes ROTATION_90 instead.
            if (rotation == Surface.ROTATION_270) {
                rotation = Surface.ROTATION_90;
            }
        }


        // Runs after the device-specific block, so the fixed 30 fps here, or the configured rate,
        // is the value that gets committed.
        if (Constant.devicesType == DevicesType.BYD_1.getType() || Constant.devicesType == DevicesType.BYD.getType()) {
            //BYD 设备强制帧率为30
            parameters.setPreviewFpsRange(30000, 30000);
            parameters.set("preview-frame-rate", "30");
        } else { //其他设备按配置的帧率
            CameraConfigTools cameraConfigTools = CameraConfigTools.getInstance();
            if (arithmeticType == 0) { //rgb
                parameters.setPreviewFpsRange(cameraConfigTools.getRGBCameraConfig().getFpsRange()[0],
                        cameraConfigTools.getRGBCameraConfig().getFpsRange()[0]);
                parameters.set("preview-frame-rate", cameraConfigTools.getRGBCameraConfig().getFpsRange()[0] / 1000);
            } else {
                parameters.setPreviewFpsRange(cameraConfigTools.getIRCameraConfig().getFpsRange()[0],
                        cameraConfigTools.getIRCameraConfig().getFpsRange()[0]);
                parameters.set("preview-frame-rate", cameraConfigTools.getIRCameraConfig().getFpsRange()[0] / 1000);
            }
        }
        // Uses the view's current size, which is 0 by 0 if the view has not been laid out yet.
        configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
        // Commits every parameter at once; an unsupported value makes this throw, and
        // handleRequestCamera's catch reports the exception.
        mCamera.setParameters(parameters);
    }

    @Override
    public void start() {
        // The global flag is set before the camera opens, even if opening later fails.
        Constant.isOpenCamera = true;
        Log.i(TAG, "startPreview");
        if (mTextureView.isAvailable()) {
            handleRequestCamera(mTextureView.getSurfaceTexture());
        } else {
            //设置监听事件看是否可用
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);

        }
    }

    @Override
    public void stop() {
        Constant.isOpenCamera = false;
        // The lock makes close-and-null a single step for callers that stop on different threads.
        synchronized (this) {
            if (mCamera == null) {
                return;
            }
            // The frame callback is cleared before stopping, so no frame reaches a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            if (cameraListener != null) {
                cameraListener.onCameraClosed();
            }
        }
    }

    @Override
    public void release() {
        // When no camera is open, nothing happens and onCameraClosed is not sent.
        if (mCamera != null) {
            // stop() releases the camera and notifies the listener
            stop();
        }
    }

    @Override
    public void switchCamera() {
        // Only ids 0 and 1 are toggled; any other id, such as 2, is kept, and the same camera is
        // reopened.
        if (CAMERA_ID_BACK.equals(specificCameraId)) {
            specificCameraId = CAMERA_ID_FRONT;
        } else if (CAMERA_ID_FRONT.equals(specificCameraId)) {
            specificCameraId =CAMERA_ID_BACK;
        }
        stop();
        start();
    }


    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        // Tracks which step of the BYD_1 toggle comes next.
        private boolean isFastRotation = false;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureAvailable: ");
            handleRequestCamera(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged: ");
            Logger.d(TAG + ": onSurfaceTextureSizeChanged:" + rotation);
            // For BYD_1, each size change alternates the rotation: 90 becomes 0 with the flag set,
            // then 0 becomes 90 with the flag cleared; any other value becomes 90.
            if (Constant.devicesType == DevicesType.BYD_1.getType()) {
                if (!isFastRotation) {
                    if (rotation == Surface.ROTATION_90) {
                        rotation = Surface.ROTATION_0;
                        isFastRotation = true;
                    } else {
                        rotation = Surface.ROTATION_90;
                    }
                } else if (rotation == Surface.ROTATION_0) {
                    rotation = Surface.ROTATION_90;
                    isFastRotation = false;
                }
            }
            configureTransform(width, height);


        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG, "onSurfaceTextureDestroyed: ");
            // Returning true lets the TextureView release the SurfaceTexture; the camera itself is
            // not stopped here.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };


    /**
     * Collects the settings, and only build() checks them; the camera opens later, in start().
     */
    public static final class Builder {
        /**
         * 预览显示的view
         */
        private TextureView previewDisplayView;

        /**
         * 是否镜像显示
         */
        private boolean isMirror;

        private boolean isPreview;
        /**
         * 预览尺寸
         */
        private Point previewSize;

        private Point maxPreviewSize;

        private Point minPreviewSize;

        private int arithmeticType;

        public Builder minPreviewSize(Point val) {
            minPreviewSize = val;
            return this;
        }

        public Builder previewViewSize(Point val) {
            previewViewSize = val;
            return this;
        }

        /**
         * 预览view的尺寸
         */
        private Point previewViewSize;

        /**
         * 预览旋转方向
         */
        private int rotation;

        private TextView textView;

        /**
         * 指定的相机ID
         */
        private String specificCameraId;

        /**
         * 事件回调
         */
        private ICameraListener cameraListener;

        /**
         * 上下文
         */
        private Context context;

        public Builder previewOn(TextureView val) {
            previewDisplayView = val;
            return this;
        }

        public Builder isMirror(boolean val) {
            isMirror = val;
            return this;
        }

        public Builder isPreview(boolean val) {
            isPreview = val;
            return this;
        }

        public Builder previewSize(Point val) {
            previewSize = val;
            return this;
        }

        public Builder maxPreviewSize(Point val) {
            maxPreviewSize = val;
            return this;
        }

        public Builder arithmeticType(int val) {
            arithmeticType = val;
            return this;
        }


        public Builder rotation(int val) {
            rotation = val;
            return this;
        }

        public Builder textView(TextView val) {
           textView = val;
            return this;
        }

        public Builder specificCameraId(String val) {
            specificCameraId = val;
            return this;
        }

        public Builder cameraListener(ICameraListener val) {
            cameraListener = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        /**
         * Only the preview view is required. A missing listener or preview view size is only
         * logged, and previewSize and specificCameraId are not checked even though the constructor
         * and open path read them.
         */
        public Camera1Helper build() {
            if (previewViewSize == null) {
                Log.e(TAG, "previewViewSize is null, now use default previewSize");
            }
            if (cameraListener == null) {
                Log.e(TAG, "camera2Listener is null, callback will not be called");
            }
            if (previewDisplayView == null) {
                throw new NullPointerException("you must preview on a textureView or a surfaceView");
            }

            if (maxPreviewSize != null && minPreviewSize != null) {
                // Both axes are checked separately: max 1280x720 with min 640x800 fails because
                // 720 is less than 800.
                if (maxPreviewSize.x < minPreviewSize.x || maxPreviewSize.y < minPreviewSize.y) {
                    throw new IllegalArgumentException("maxPreviewSize must greater than minPreviewSize");
                }
            }

            return new Camera1Helper(this);
        }
    }


    private void initFaceDetect() {
    }
}
