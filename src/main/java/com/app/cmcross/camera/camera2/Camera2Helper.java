/*
 * Wraps Camera2Impl in ICamera by waiting for the TextureView's surface, then giving Camera2Impl
 * the listener and the view and starting it. stop, release and switchCamera all go through
 * releaseCamera on the same Camera2Impl instance. Constant.isOpenCamera is the shared flag: start
 * sets it to true and stop sets it to false. previewOn must be set on the Builder before start is
 * called, because start reads the view at once.
 */
package com.app.cmcross.camera.camera2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.app.cmcross.Constant;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;

/**
 * camera2访问类: runs Camera2Impl behind ICamera. Camera2Impl opens camera "0" at its own frame
 * size, so the Builder takes the ids, sizes and other settings but does not keep them.
 */
public class Camera2Helper implements ICamera {

    /**
     * One instance is used for the helper's whole life, and init is called on it again before each
     * open, so a reopen gets the same listener and view.
     */
    private final Camera2Impl camera2Impl = new Camera2Impl();
    private final ICameraListener cameraListener;
    private final TextureView textureView;

    private Camera2Helper(Builder builder) {
        this.cameraListener = builder.cameraListener;
        this.textureView = builder.previewDisplayView;
        // Mirroring is done by flipping the view horizontally, as Camera1Helper does.
        if (builder.isMirror) {
            // A negative X scale flips the whole preview, which includes anything the camera draws
            // into the view.
            textureView.setScaleX(-1.0f);
        }
    }

    @Override
    public void start() {
        // The flag is raised before the surface check, so it is already true while the open still
        // waits for the texture.
        Constant.isOpenCamera = true;
        // Camera2Impl needs the view's SurfaceTexture when the camera opens.
        if (textureView.isAvailable()) {
            // The surface already exists, for example on a restart after stop, so the camera opens
            // at once.
            openCamera();
        } else {
            // This listener replaces any SurfaceTextureListener set on the view before, and it
            // opens the camera the first time the texture becomes available.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true tells the TextureView to release the SurfaceTexture itself
                    // once it is destroyed.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    private void openCamera() {
        // init must come before startCamera, because Camera2Impl needs the listener and the view's
        // texture before it can open the camera.
        camera2Impl.init(cameraListener, textureView);
        camera2Impl.startCamera();
    }

    @Override
    public void stop() {
        // The flag is lowered before the camera is released, so readers of the flag see it closed
        // while the release is still running.
        Constant.isOpenCamera = false;
        camera2Impl.releaseCamera();
    }

    @Override
    public void release() {
        // Release does no more than stop; the same helper can be started again afterwards.
        stop();
    }

    /**
     * Camera2Impl has only camera "0": it is opened again.
     */
    @Override
    public void switchCamera() {
        stop();
        // When the view's texture is still available, start reopens straight away; otherwise it
        // waits for the texture listener.
        start();
    }

    @Override
    public void setExposureCompensation(int exposureCompensation) {
    }

    /**
     * Only previewOn, isMirror and cameraListener store their value; every other setter returns
     * the builder unchanged, so calls can still be chained.
     */
    public static final class Builder {
        private TextureView previewDisplayView;
        private boolean isMirror;
        private ICameraListener cameraListener;

        public Builder previewOn(TextureView val) {
            previewDisplayView = val;
            return this;
        }

        public Builder isMirror(boolean val) {
            isMirror = val;
            return this;
        }

        public Builder isPreview(boolean val) {
            return this;
        }

        public Builder previewSize(Point val) {
            return this;
        }

        public Builder maxPreviewSize(Point val) {
            return this;
        }

        public Builder minPreviewSize(Point val) {
            return this;
        }

        public Builder arithmeticType(int val) {
            return this;
        }

        public Builder rotation(int val) {
            return this;
        }

        public Builder specificCameraId(String val) {
            return this;
        }

        public Builder cameraListener(ICameraListener val) {
            cameraListener = val;
            return this;
        }

        public Builder context(Context val) {
            return this;
        }

        public Camera2Helper build() {
            // No check is made that a view was given; a missing previewOn only shows up later,
            // when start or mirroring touches the view.
            return new Camera2Helper(this);
        }
    }
}
