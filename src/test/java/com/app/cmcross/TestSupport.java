package com.app.cmcross;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;

import com.app.cmcross.util.FileUtil;
import com.app.cmcross.util.ModelUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the device and an earlier run would have left: cameras, permissions, mounted storage, the
 * copied model files, and camera frames with a bright face in them.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Static state the app keeps across screens, back to a fresh start; storage mounted and empty.
     */
    public static void freshStart() {
        Constant.devicesType = 0;
        Constant.isOpenCamera = false;
        Constant.ISDEBUG = false;
        Constant.IS_RECORDING_HINT = false;
        Constant.ISSAVELOG = false;
        Constant.IS_SHOW_EXPOSURE = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileUtil.deleteDirectory(new File(ModelUtils.getConfigPath()).getParent());
        ShadowCamera.clearCameraInfo();
    }

    /**
     * The model and config files as MainActivity copies them on the first run.
     */
    public static void installModels() {
        Application app = RuntimeEnvironment.getApplication();
        ModelUtils.copyFileFromRawToOthers(app, R.raw.edgecnn, ModelUtils.getEdgecnnModelPath());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.edgecnn1, ModelUtils.getEdgecnnParamModelPath());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.engine_config_rgb, ModelUtils.getEngineConfigRGBPath());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.engine_config_ir, ModelUtils.getEngineConfigIRPath());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.face_detector, ModelUtils.getFaceDetectorPath());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.face_landmarker_pts5, ModelUtils.getFaceLandmarkerPts5Path());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.gender_predictor, ModelUtils.getGenderPredictorPath());
        ModelUtils.copyFileFromRawToOthers(app, R.raw.sdm, ModelUtils.getSdmPath());
    }

    public static void grantCameraAndStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Camera1 cameras 0 (back) and 1 (front).
     */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * The preview surface coming up, as the device's compositor would make it.
     */
    public static void makeAvailable(TextureView textureView) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surfaceTexture);
        TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surfaceTexture, textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * Frame i of an NV21 width x height sequence at fps: a dark background with a bright box (left,
     * top, boxWidth, boxHeight) whose brightness beats at bpm.
     */
    public static byte[] faceFrame(int width, int height, int left, int top, int boxWidth, int boxHeight,
                                   int i, int fps, int bpm) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 40);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int luma = (int) Math.round(170 + 20 * Math.sin(2 * Math.PI * bpm / 60.0 * i / fps));
        for (int y = top; y < top + boxHeight; y++) {
            java.util.Arrays.fill(frame, y * width + left, y * width + left + boxWidth, (byte) luma);
        }
        return frame;
    }

    /**
     * The face boxes (green rectangles) FaceView draws, in view coordinates.
     */
    public static List<RectF> drawnFaceBoxes(View faceView) {
        List<RectF> boxes = new ArrayList<>();
        faceView.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                if (paint.getColor() == Color.GREEN) {
                    boxes.add(new RectF(rect));
                }
            }
        });
        return boxes;
    }
}
