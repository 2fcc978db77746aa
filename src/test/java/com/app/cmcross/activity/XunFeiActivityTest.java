/*
 * Robolectric tests for XunFeiActivity on the HS device type. Camera frames are made by
 * TestSupport.faceFrame, copied into the preview buffer the activity queued and handed to its
 * preview callback. The checks then read the face and hr texts, the face box drawn over the
 * preview, and the camera and detector taken from private fields. The frame field carries the
 * frame count from one push call to the next, so the beat keeps its phase within a test.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.Constant;
import com.app.cmcross.MainActivity;
import com.app.cmcross.R;
import com.app.cmcross.TestSupport;
import com.app.cmcross.enums.DevicesType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XunFeiActivityTest {

    /**
     * JUnit makes a new instance for each test, so the count starts at 0 every time.
     */
    private int frame;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        Constant.devicesType = DevicesType.HS.getType();
        TestSupport.installModels();
        TestSupport.addCameras();
    }

    @Test
    public void irButtonOpensCameraAndEverySecondFrameFeedsReadingsAndMirroredFaceBox() {
        // With the permissions already granted, the screen opens the camera as soon as the surface
        // is there.
        TestSupport.grantCameraAndStorage();
        RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0).edit()
                .putBoolean("IS_FAST_RUN", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ir).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(XunFeiActivity.class.getName(), intent.getComponent().getClassName());
        // The IR button sends type 1; camera 1 is the one opened below.
        assertEquals(1, intent.getIntExtra("type", -1));

        ActivityController<XunFeiActivity> controller = Robolectric.buildActivity(XunFeiActivity.class, intent).setup();
        XunFeiActivity activity = controller.get();
        TextureView texture = activity.findViewById(R.id.texture_preview);
        TestSupport.makeAvailable(texture);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera(activity);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);

        // 91 frames: 46 reach the detector, fewer than the 60 (4 s at 15 fps) it needs for hr
        push(camera, 91);
        assertEquals("检测到人脸", text(activity, R.id.have_face));
        assertEquals("检测中...", text(activity, R.id.hr));
        // 30 more frames put 15 more through the detector, 61 in all, past the 60 it needs, so hr
        // is shown: 72 within 3.
        push(camera, 30);
        assertEquals(72f, Float.parseFloat(text(activity, R.id.hr)), 3f);

        // the box (100,120)-(340,360) of the 640x480 frame, scaled to the view and mirrored
        float w = texture.getWidth(), h = texture.getHeight();
        RectF box = TestSupport.drawnFaceBoxes(activity.findViewById(R.id.face_rect_view)).get(0);
        assertArrayEquals(new float[]{w - 340 * w / 640, 120 * h / 480, w - 100 * w / 640, 360 * h / 480},
                new float[]{box.left, box.top, box.right, box.bottom}, 0.01f);

        // Taken before destroy so the detector can be called after the activity is gone.
        SdmDetector detector = ReflectionHelpers.getField(activity, "sdmDetector");
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        // A blank 640x480 YUV 4:2:0 frame is 640*480*3/2 = 460800 bytes; the destroyed screen's
        // detector must still answer, with code 1.
        assertEquals(1, detector.jniResult(new byte[640 * 480 * 3 / 2], 640, 480, true).getCode());
    }

    @Test
    public void clearCacheLoadsTheModelAgainAndDetectionGoesOn() {
        TestSupport.grantCameraAndStorage();
        // Started without an intent, so no type extra is set.
        XunFeiActivity activity = Robolectric.buildActivity(XunFeiActivity.class).setup().get();
        TestSupport.makeAvailable(activity.findViewById(R.id.texture_preview));
        Camera camera = camera(activity);
        push(camera, 30);
        activity.findViewById(R.id.clear_cache).performClick();
        // 150 frames after the cache is cleared give 75 detector frames, enough for the 60 hr
        // needs once the model is loaded again; frame keeps counting, so the beat phase runs on
        // across the clear.
        push(camera, 150);
        assertEquals("检测到人脸", text(activity, R.id.have_face));
        assertEquals(72f, Float.parseFloat(text(activity, R.id.hr)), 3f);
    }

    @Test
    public void deniedPermissionShowsToastAndOpensNoCamera() {
        XunFeiActivity activity = Robolectric.buildActivity(XunFeiActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Request code 2 with both permissions denied: the permission toast shows and cameraHelper
        // is never set.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(activity, "cameraHelper"));
    }

    @Test
    public void longPressOnSwitchCameraTogglesTheDebugLog() {
        XunFeiActivity activity = Robolectric.buildActivity(XunFeiActivity.class).setup().get();
        View switchCamera = activity.findViewById(R.id.ib_switch_camera);
        View debugLog = activity.findViewById(R.id.item_vertical).findViewById(R.id.debug_log);
        // Each long press flips both the debug log view and Constant.ISDEBUG.
        switchCamera.performLongClick();
        assertEquals(View.VISIBLE, debugLog.getVisibility());
        assertTrue(Constant.ISDEBUG);
        switchCamera.performLongClick();
        assertEquals(View.GONE, debugLog.getVisibility());
        assertFalse(Constant.ISDEBUG);
    }

    private static Camera camera(XunFeiActivity activity) {
        // Reads the Camera1 object through the activity's cameraHelper field and then that
        // helper's mCamera field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera");
    }

    /**
     * Frames with a bright face beating at 72 bpm, through the one queued buffer; the detector (at
     * 15 fps) sees every second one, so two frames share a beat phase.
     */
    private void push(Camera camera, int frames) {
        // The first buffer the activity added is reused for every frame; get(0) throws if none was
        // added.
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        for (int i = 0; i < frames; i++, frame++) {
            byte[] face = TestSupport.faceFrame(640, 480, 100, 120, 240, 240, frame / 2, 15, 72);
            System.arraycopy(face, 0, buffer, 0, face.length);
            shadowOf(camera).invokePreviewCallback(buffer);
        }
    }

    private static String text(XunFeiActivity activity, int id) {
        // The readings are looked up inside the item_vertical layout.
        return ((TextView) activity.findViewById(R.id.item_vertical).findViewById(id)).getText().toString();
    }
}
