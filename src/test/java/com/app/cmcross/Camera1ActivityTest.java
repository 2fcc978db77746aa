/*
 * Robolectric tests of Camera1Activity. setUp prepares each test through TestSupport. open builds
 * the activity, makes the preview texture available so the camera opens, and takes the opened
 * Camera from cameraHelper's mCamera by reflection. push then feeds synthetic face frames through
 * the shadow camera's preview callback, and the assertions read the reading texts and FaceView's
 * private rect. The frame counter runs on across push calls, so the synthetic pulse continues from
 * one call to the next.
 */
package com.app.cmcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.app.cmcross.enums.DevicesType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Camera1ActivityTest {

    private ActivityController<Camera1Activity> controller;
    private Camera1Activity activity;
    private Camera camera;
    /**
     * This is a running frame index shared by every push call; push(1) followed by push(120)
     * delivers frames 0..120, 121 in all.
     */
    private int frame;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        TestSupport.installModels();
        TestSupport.grantCameraAndStorage();
        TestSupport.addCameras();
    }

    @Test
    public void opensRgbCameraAndFramesFillReadingsAndFaceBox() {
        open();
        // These values match the RGB default that CameraConfigTools.reset gives a phone: camera 1
        // at 640x480.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);

        // the first frame takes setValue's text path (count 0); the face has no pulse reading yet
        push(1, 640, 480, 200, 120);
        assertEquals("检测到人脸", text(R.id.have_face));
        assertEquals("检测中...", text(R.id.spo2));
        assertEquals("检测中...", text(R.id.hr));
        assertEquals(activity.getColor(R.color.value_red), hr().getCurrentTextColor());
        // the box (200,120)-(440,360) of the 640x480 frame, drawn scaled to the view
        View texture = activity.findViewById(R.id.texture_preview);
        float w = texture.getWidth(), h = texture.getHeight();
        RectF box = TestSupport.drawnFaceBoxes(activity.findViewById(R.id.face_rect_view)).get(0);
        // Example: on a 1280x960 texture view, the box should be drawn at (400,240)-(880,720);
        // this holds only with no rotation and no mirror.
        assertEquals(new RectF(200 * w / 640, 120 * h / 480, 440 * w / 640, 360 * h / 480), box);
        push(120, 640, 480, 200, 120);
        // the 121st frame refreshes the texts with a clean pulse: hr_snr above 0.12 turns hr green
        assertEquals(72f, Float.parseFloat(text(R.id.hr)), 3f);
        assertEquals(activity.getColor(R.color.chartreuse), hr().getCurrentTextColor());
    }

    @Test
    public void bydFramesAreTurnedHalfwayRoundBeforeDetection() {
        // The type is set before open, so the default config is built for BYD: camera 0 and
        // preview rotation 0.
        Constant.devicesType = DevicesType.BYD.getType();
        open();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // portrait BYD: 480x640 frames, the face in the top-left corner
        push(1, 480, 640, 0, 0);
        // Worked case: a 240x240 face at (0,0) in a 480x640 frame, turned halfway round, lands at
        // x 480-240=240..480 and y 640-240=400..640.
        assertEquals(new Rect(240, 400, 480, 640), ReflectionHelpers.getField(faceView(), "rect"));
    }

    @Test
    public void backgroundReleasesTheCameraAndReturningOpensItAgain() {
        open();
        // Pausing must release the camera; resuming opens a new Camera object, so the field is
        // read again for push to use.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera");
        assertNotNull(camera);
        push(1, 640, 480, 200, 120);
        assertEquals("检测到人脸", text(R.id.have_face));
    }

    @Test
    public void rotationWhileThePermissionDialogIsUpLeavesTheCameraToTheGrant() {
        // With the camera permission denied, setup ends with the permission request still waiting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(Camera1Activity.class).setup().get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The orientation change arrives while the request is still pending; the grant that
        // follows must still open the camera.
        activity.onConfigurationChanged(landscape);
        TestSupport.grantCameraAndStorage();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The texture turns available only after the grant, and the camera must open from that
        // event.
        TestSupport.makeAvailable((TextureView) activity.findViewById(R.id.texture_preview));
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera"));
    }

    private void open() {
        controller = Robolectric.buildActivity(Camera1Activity.class).setup();
        activity = controller.get();
        TestSupport.makeAvailable((TextureView) activity.findViewById(R.id.texture_preview));
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera");
    }

    /**
     * Frames at 30 fps with a 240x240 face at (left, top) beating at 72 bpm; through the queued
     * buffer when the camera was given one.
     */
    private void push(int frames, int width, int height, int left, int top) {
        // If the activity queued callback buffers, each frame is copied into the first one, so the
        // activity gets back the very array it queued.
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        for (int i = 0; i < frames; i++, frame++) {
            byte[] face = TestSupport.faceFrame(width, height, left, top, 240, 240, frame, 30, 72);
            if (!buffers.isEmpty()) {
                System.arraycopy(face, 0, buffers.get(0), 0, face.length);
                face = buffers.get(0);
            }
            shadowOf(camera).invokePreviewCallback(face);
        }
    }

    private Object faceView() {
        return activity.findViewById(R.id.face_rect_view);
    }

    private TextView hr() {
        // The reading texts live inside the item_vertical container, so they are looked up from
        // there.
        return activity.findViewById(R.id.item_vertical).findViewById(R.id.hr);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(R.id.item_vertical).findViewById(id)).getText().toString();
    }
}
