/*
 * Opens the camera whose ID is "0" through the camera2 API and streams its preview to a
 * TextureView and to a 1280x720 YUV ImageReader at once, passing each frame's luminance plane to
 * an ICameraListener. init must run before startCamera, because init creates the background
 * HandlerThread (whose Handler startCamera and the camera callbacks use) and the ImageReader whose
 * surface the session targets. Device and session setup happen in callbacks on that thread, while
 * releaseCamera may be called from another; the object's monitor and the cameraWanted flag keep
 * the two from crossing. releaseCamera leaves the thread and the reader in place, so the camera
 * can be started again.
 */
package com.app.cmcross.camera.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.app.cmcross.CrashApplication;
import com.app.cmcross.camera.ICameraListener;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Camera2Impl {
    private static final String TAG = "Camera2Impl";

    private ICameraListener iCameraListener;
    private TextureView textureView;
    private HandlerThread cameraBackgroundThread = null;    //相机后台线程
    private Handler cameraBackgroundHandler = null;    //相机后台线程的Handler
    /**
     * Non-null only between a wanted onOpened and the next releaseCamera; that call closes it.
     */
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession = null;
    /**
     * Null before onOpened and after releaseCamera; onConfigured reads null as a sign that the
     * camera was released.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private Surface previewSurface;
    /**
     * Set by startCamera and cleared by releaseCamera, so a device that opens after the release is
     * closed at once.
     */
    private boolean cameraWanted = false;

    /**
     * A second call keeps the running thread and the existing reader but replaces the listener and
     * the view.
     */
    public void init(ICameraListener iCameraListener, TextureView textureView) {
        this.iCameraListener = iCameraListener;
        this.textureView = textureView;
        startCameraThread();
        if (cameraImageReader == null) {
            // The reader holds at most two images, and the listener takes them with
            // acquireLatestImage, so when frames come faster than they are handled, older ones are
            // dropped rather than queued.
            cameraImageReader = ImageReader.newInstance(IMAGE_WIDTH, IMAGE_HEIGHT, mImageFormat, 2);
            // A null handler delivers frames on the looper of the thread that calls init, not on
            // the camera thread, so that thread needs a Looper.
            cameraImageReader.setOnImageAvailableListener(cameraImageAvailableListener, null);
        }
    }

    /**
     * The thread is started once; later calls leave the running thread and its Handler as they
     * are.
     */
    private void startCameraThread() {
        if (cameraBackgroundThread == null) {
            cameraBackgroundThread = new HandlerThread("CameraReadThread");
            cameraBackgroundThread.start();
            cameraBackgroundHandler = new Handler(cameraBackgroundThread.getLooper());
        }
    }

    public void startCamera() {
        // Clears any message still queued on the camera thread before a new open is requested.
        // cameraBackgroundHandler is set only through init, so calling this first throws a
        // NullPointerException.
        cameraBackgroundHandler.removeCallbacksAndMessages(null);
        // Set before openCamera, so onOpened, which checks it under the lock, accepts the device.
        cameraWanted = true;

        CameraManager cameraManager = (CameraManager) CrashApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdS = cameraManager.getCameraIdList();
            if (cameraIdS != null && cameraIdS.length > 0) {
                // Every ID is parsed as an integer, but only the one equal to 0 is opened. With
                // IDs "0" and "1", one openCamera call is made; with no "0", nothing opens and no
                // callback runs.
                for (int i = 0; i < cameraIdS.length; i++) {
                    String cameraID = cameraIdS[i];
                    Log.d(TAG, "cameraID is:" + cameraID);
                    int intCameraID = Integer.valueOf(cameraID).intValue();
                    if (intCameraID == 0) {
                        // Opening is asynchronous: the result arrives in cameraStateCallback on
                        // the camera thread.
                        cameraManager.openCamera(cameraID, cameraStateCallback, cameraBackgroundHandler);
                    }
                }
            } else {
                Log.e(TAG, "cameraIDS is null");
            }
        } catch (CameraAccessException e) {
            Log.d(TAG, "CameraAccessException:" + e.getMessage());
        }
    }

    /**
     * Tears down in reverse order of setup: the request target, then the repeating request, then
     * the device and its preview surface. Each field is nulled, so a second call does nothing. It
     * holds the lock that the camera thread's callbacks take, so they see it whole or not at all.
     */
    public synchronized void releaseCamera() {
        cameraWanted = false;
        if (null != this.mCaptureRequestBuilder) {
            mCaptureRequestBuilder.removeTarget(cameraImageReader.getSurface());
            this.mCaptureRequestBuilder = null;
        }

        if (null != this.mCameraCaptureSession) {
            try {
                this.mCameraCaptureSession.stopRepeating();
                this.mCameraCaptureSession.abortCaptures();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            this.mCameraCaptureSession = null;
        }
        if (null != this.mCameraDevice) {
            this.mCameraDevice.close();
            this.mCameraDevice = null;
        }
        if (null != this.previewSurface) {
            this.previewSurface.release();
            this.previewSurface = null;
        }
    }

    public static final int IMAGE_WIDTH =  1280;
    public static final int IMAGE_HEIGHT = 720;
    private static final int mImageFormat = ImageFormat.YUV_420_888;
    private ImageReader cameraImageReader = null;    //相机输出ImageReader
    int yLen = IMAGE_WIDTH * IMAGE_HEIGHT;
    /**
     * Holds 1280 * 720 = 921600 bytes, one per pixel of the Y plane. The same array is refilled
     * for each frame and handed to the listener, so a listener that keeps it sees it overwritten
     * by the next frame.
     */
    byte[] mYBytes = new byte[yLen];
    private ImageReader.OnImageAvailableListener cameraImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Log.d(TAG, "onImageAvailable");
            Image image = reader.acquireLatestImage();
            if (null == image) {
                return;
            }
            ByteBuffer yByteBuffer = image.getPlanes()[0].getBuffer(); //Y
            Log.d(TAG, "onImageAvailable 1212 len " + yLen + " mYBytes len " + mYBytes.length);
            Log.d(TAG, "onImageAvailable remaining " + yByteBuffer.limit() + ", " + yByteBuffer.position());
            // Caps the read at width times height, so exactly mYBytes.length bytes are copied from
            // the start of plane 0.
            yByteBuffer.limit(yLen);
            yByteBuffer.get(mYBytes, 0, yLen);
            Log.d(TAG, "onImageAvailable 122");
            if (iCameraListener != null) {
                iCameraListener.onPreview(mYBytes, new Size(IMAGE_WIDTH, IMAGE_HEIGHT));
            }
            // Closing returns the image to the reader's two slots; without it, acquireLatestImage
            // would soon have no image to give.
            image.close();
        }
    };

    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "camera onOpened");
            synchronized (Camera2Impl.this) {
                // releaseCamera ran before the device opened, so nothing else would close it.
                if (!cameraWanted) {
                    camera.close();
                    return;
                }
                try {
                    // Stored only after the cameraWanted check, so releaseCamera closes a device
                    // only once it belongs to this object.
                    mCameraDevice = camera;
                    mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                    SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                    previewSurface = new Surface(surfaceTexture);
                    // Both surfaces become targets of one preview request, so each frame goes to
                    // the screen and to the reader.
                    mCaptureRequestBuilder.addTarget(previewSurface);
                    mCaptureRequestBuilder.addTarget(cameraImageReader.getSurface());

                    // The session's outputs must include every target the request adds, hence the
                    // same two surfaces. Its callbacks also run on the camera thread.
                    mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, cameraImageReader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession session) {
                                    synchronized (Camera2Impl.this) {
                                        // releaseCamera ran while the session was configuring.
                                        if (mCaptureRequestBuilder == null) {
                                            return;
                                        }
                                        // Stored under the lock, so releaseCamera stops this
                                        // session's repeating request.
                                        mCameraCaptureSession = session;
                                        CaptureRequest previewRequest = mCaptureRequestBuilder.build();
                                        try {
                                            // Repeats until releaseCamera calls stopRepeating. No
                                            // capture callback is given, so per-frame results are
                                            // not observed.
                                            int sequenceId = mCameraCaptureSession.setRepeatingRequest(previewRequest, null, cameraBackgroundHandler);
                                            Log.d(TAG, "mCameraCaptureSession.setRepeatingRequest ret:" + sequenceId);
                                        } catch (CameraAccessException e) {
                                            Log.d(TAG, "CameraAccessException:" + e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                }
                            }, cameraBackgroundHandler
                    );
                } catch (CameraAccessException e) {
                    Log.d(TAG, "CameraAccessException:" + e.getMessage());
                }
            }


        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "camera onDisconnected");

            // Takes the same lock as onOpened and clears cameraWanted, so a stored device is
            // closed and the session state is dropped.
            releaseCamera();
            // It may come in place of onOpened, with the device not stored yet.
            camera.close();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.d(TAG, "camera onError");
            releaseCamera();
            // It may come in place of onOpened, with the device not stored yet.
            camera.close();
        }
    };
}
