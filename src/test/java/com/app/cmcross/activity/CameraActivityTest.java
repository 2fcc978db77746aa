/*
 * Tests CameraActivity in RGB mode (type 0) on Camera1. Cameras 0 (back) and 1 (front) are
 * registered, models are installed and permissions granted. Frames go in through the shadow
 * camera's preview callback. Synthetic NV21 frames carry a box whose brightness beats at 72 bpm,
 * so the heart rate reading can be checked. The frame field keeps counting across every push in a
 * test, so the beat's phase stays continuous as face and faceless runs alternate.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.TextureView;

import com.app.cmcross.MainActivity;
import com.app.cmcross.R;
import com.app.cmcross.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Set by open and read by value, so value only works after open.
     */
    private CameraActivity activity;
    /**
     * The running frame index given to faceFrame. It is never reset within a test, so the sine
     * phase carries over between push calls.
     */
    private int frame;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        TestSupport.installModels();
        TestSupport.grantCameraAndStorage();
        // Back is id 0 and front is id 1, so the opened id tells which camera the activity chose.
        TestSupport.addCameras();
    }

    @Test
    public void rgbButtonOpensFrontCameraAndFramesFillTheReadings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0).edit()
                .putBoolean("IS_FAST_RUN", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_rgb).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The RGB button sends type 0. IRActivityTest's IR button sends 1.
        assertEquals(0, intent.getIntExtra("type", -1));

        Camera camera = open(intent);
        // Id 1 is the front camera registered by addCameras.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);

        // the list refreshes every 30th frame; hr needs 120 face frames (4 s at 30 fps)
        push(camera, 119, true);
        assertEquals("检测到人脸", value(4, 3));
        // After 119 frames the face status has updated but the heart rate still shows the pending
        // text.
        assertEquals("检测中...", value(1, 0));
        push(camera, 1, true);
        // The 120th face frame yields a rate that must lie within 3 of the 72 bpm that faceFrame
        // beats at.
        assertEquals(72f, Float.parseFloat(value(1, 0)), 3f);
    }

    @Test
    public void valuesStayUntilTheFaceIsGoneForMoreThanFaceTimeFrames() {
        // Built directly with type 0, skipping the home screen.
        Camera camera = open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("type", 0));
        push(camera, 30, true);
        // faceTime (60) faceless frames keep the last values; the next refresh (frame 120) clears them
        push(camera, 60, false);
        assertEquals("检测到人脸", value(4, 3));
        assertEquals("检测中...", value(1, 0));
        push(camera, 30, false);
        assertEquals("未检测到人脸", value(4, 3));
        // Once cleared, the heart rate reads "0.0" rather than the pending text.
        assertEquals("0.0", value(1, 0));
    }

    private Camera open(Intent intent) {
        activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TestSupport.makeAvailable((TextureView) activity.findViewById(R.id.texture_preview));
        // The Camera1 helper keeps its camera in a private field, which the preview surface makes
        // it open.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera");
    }

    /** Frames at 30 fps with (or without) a bright face beating at 72 bpm. */
    private void push(Camera camera, int frames, boolean face) {
        for (int i = 0; i < frames; i++, frame++) {
            // Faceless frames are all zero bytes, with no box and no pulse.
            shadowOf(camera).invokePreviewCallback(face
                    ? TestSupport.faceFrame(640, 480, 200, 120, 240, 240, frame, 30, 72)
                    : new byte[640 * 480 * 3 / 2]);
        }
    }

    private String value(int group, int row) {
        // Group 4 row 3 holds the face status and group 1 row 0 the heart rate, as the assertions
        // use them.
        return activity.list.get(group).getAdapterItems().get(row).getValue();
    }
}
