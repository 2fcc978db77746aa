/*
 * Tests IRActivity on the common device type (5) with Camera1 and installed models. It covers the
 * hint dialog on entry, the back camera at 640x480, face status and heart rate from beating-box
 * frames, and the face box's position in view coordinates. It also covers clearing the cache, the
 * usage dialog, the debug toggle, heart rate colouring by SNR, camera release and reopen across
 * pause and resume, permission denial, and camera type 2 selecting the camera2 helper. Frames are
 * copied into the camera's own callback buffer. frameIndex keeps the pulse phase running across
 * pushFrames calls within a test.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcr.aidetect.DetectorResult;
import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.Constant;
import com.app.cmcross.MainActivity;
import com.app.cmcross.R;
import com.app.cmcross.TestSupport;
import com.app.cmcross.camera.camera1.Camera1Helper;
import com.app.cmcross.camera.camera2.Camera2Helper;
import com.app.cmcross.entity.CameraConfig;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.view.FaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IRActivityTest {
    // the bright "face" in each 640x480 frame
    private static final int LEFT = 200, TOP = 120, WIDTH = 160, HEIGHT = 200;

    /**
     * Shared by every pushFrames call in a test, so the 72 bpm sine continues without a jump.
     */
    private int frameIndex;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        // With 5 the IR button starts IRActivity. Camera2IRActivityTest sets 4 and gets
        // Camera2IRActivity.
        Constant.devicesType = 5; // COMMON
        TestSupport.installModels();
        // Camera 0 is back and 1 is front. This screen opens 0, the RGB screen 1.
        TestSupport.addCameras();
    }

    @Test
    public void fromHomeShowsHintOpensCameraAndShowsReadingsAndFaceBox() {
        // Granted before the activity is built, unlike the denial test, which leaves permissions
        // ungranted.
        TestSupport.grantCameraAndStorage();
        IRActivity activity = startFromHome();

        // The hint dialog is up as soon as the activity is set up.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals("重要提示", ((TextView) hint.findViewById(R.id.tv_pop_title)).getText().toString());
        // The dialog's theme is translucent.
        assertTrue(hint.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // The hint list holds four entries.
        assertEquals(4, ((RecyclerView) hint.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        Camera camera = openCamera(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);

        // 150 frames is 5 s at 30 fps. Every other frame reaches the detector, so it sees 75,
        // enough for a heart rate.
        pushFrames(camera, 150, true);
        assertEquals(activity.getString(R.string.face_detected), text(activity, R.id.have_face));
        // parseFloat throws and fails the test if the field still holds text instead of a number.
        Float.parseFloat(text(activity, R.id.hr)); // a number, no longer 检测中...

        FaceView faceView = activity.findViewById(R.id.face_rect_view);
        TextureView textureView = activity.findViewById(R.id.texture_preview);
        List<RectF> boxes = TestSupport.drawnFaceBoxes(faceView);
        assertEquals(1, boxes.size());
        RectF box = boxes.get(0);
        // Scales from the 640x480 frame to the view, with no rotation or mirroring, unlike the
        // camera2 IR test. A 1280x960 view, for example, gives scale 2 and a box of 400,240 to
        // 720,640.
        float scaleX = textureView.getWidth() / 640f, scaleY = textureView.getHeight() / 480f;
        assertEquals(LEFT * scaleX, box.left, 0.01);
        assertEquals(TOP * scaleY, box.top, 0.01);
        assertEquals((LEFT + WIDTH) * scaleX, box.right, 0.01);
        assertEquals((TOP + HEIGHT) * scaleY, box.bottom, 0.01);
    }

    @Test
    public void clearCacheReloadsModelUsageDialogAndDebugToggle() {
        TestSupport.grantCameraAndStorage();
        IRActivity activity = Robolectric.buildActivity(IRActivity.class).setup().get();
        // Holds the hint dialog so that the usage dialog can be shown to reuse the same instance.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Camera camera = openCamera(activity);
        pushFrames(camera, 150, true);

        View clearCache1 = activity.findViewById(R.id.clear_cache1);
        assertEquals(View.VISIBLE, clearCache1.getVisibility());
        // Clearing the cache puts modelStatus back to 0 and forces a reload of the model.
        clearCache1.performClick();
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "modelStatus"));
        // Only 30 frames after the reload: enough for the face status, not for a heart rate.
        pushFrames(camera, 30, true);
        assertEquals(activity.getString(R.string.face_detected), text(activity, R.id.have_face));
        // the reloaded detector starts its heart-rate history afresh
        assertEquals("检测中...", text(activity, R.id.hr));

        // The usage hint reuses the dialog object already held, with new title and list, instead
        // of creating another dialog.
        activity.findViewById(R.id.item_vertical).findViewById(R.id.health_hint).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("使用说明", ((TextView) dialog.findViewById(R.id.tv_pop_title)).getText().toString());
        // Lets the RecyclerView lay out its rows. Without this, getChildAt(0) has no child to
        // return.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // One row per entry in the ir_health_hint string array.
        assertEquals(activity.getResources().getStringArray(R.array.ir_health_hint).length, list.getAdapter().getItemCount());
        assertEquals("● 心率", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("每分钟心跳次数", ((TextView) list.getChildAt(0).findViewById(R.id.tvValue)).getText().toString());

        View debugLog = activity.findViewById(R.id.item_vertical).findViewById(R.id.debug_log);
        // A long press on the switch-camera button toggles debug mode and the debug log's
        // visibility. A second press restores both.
        activity.findViewById(R.id.ib_switch_camera).performLongClick();
        assertTrue(Constant.ISDEBUG);
        assertEquals(View.VISIBLE, debugLog.getVisibility());
        activity.findViewById(R.id.ib_switch_camera).performLongClick();
        assertFalse(Constant.ISDEBUG);
        assertEquals(View.GONE, debugLog.getVisibility());
    }

    @Test
    public void noFaceShowsNotDetectedInRed() {
        TestSupport.grantCameraAndStorage();
        IRActivity activity = Robolectric.buildActivity(IRActivity.class).setup().get();
        pushFrames(openCamera(activity), 30, false);
        TextView haveFace = activity.findViewById(R.id.item_vertical).findViewById(R.id.have_face);
        assertEquals(activity.getString(R.string.no_face_detected), haveFace.getText().toString());
        assertEquals(activity.getColor(R.color.value_red), haveFace.getCurrentTextColor());
    }

    @Test
    public void heartRateIsGreenOnlyAboveSnrThreshold() {
        TestSupport.grantCameraAndStorage();
        IRActivity activity = Robolectric.buildActivity(IRActivity.class).setup().get();
        TextView hr = activity.findViewById(R.id.item_vertical).findViewById(R.id.hr);
        TextView hrSnr = activity.findViewById(R.id.item_vertical).findViewById(R.id.hr_snr);
        // Only 0.15 turns green. 0.12 is already red, so the cut-off lies above 0.12 and at or
        // below 0.15.
        float[] snrs = {0.15f, 0.12f, 0.10f, -3f};
        int[] colours = {R.color.chartreuse, R.color.value_red, R.color.value_red, R.color.value_red};
        for (int i = 0; i < snrs.length; i++) {
            DetectorResult result = new DetectorResult();
            result.setHr(72);
            result.setHr_snr(snrs[i]);
            // Message what=1 carries a DetectorResult straight to the UI handler, with no camera
            // or detector involved.
            activity.handler.sendMessage(Message.obtain(activity.handler, 1, result));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("snr " + snrs[i], activity.getColor(colours[i]), hr.getCurrentTextColor());
            assertEquals("snr " + snrs[i], activity.getColor(colours[i]), hrSnr.getCurrentTextColor());
        }
        // A whole SNR is shown with no decimal part.
        assertEquals("-3", hrSnr.getText().toString());
    }

    @Test
    public void backgroundFreesTheCameraReturningReopensItAndLeavingStopsTheDetector() {
        TestSupport.grantCameraAndStorage();
        ActivityController<IRActivity> controller = Robolectric.buildActivity(IRActivity.class).setup();
        IRActivity activity = controller.get();
        Camera camera = openCamera(activity);
        controller.pause();
        // Pausing releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        // The helper's camera field is read again after resume, because the released camera is no
        // longer used.
        pushFrames(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "mCamera"), 30, true);
        assertEquals(activity.getString(R.string.face_detected), text(activity, R.id.have_face));

        controller.pause().stop().destroy();
        // After destroy, a new SdmDetector's jniResult on a blank frame answers code 1.
        assertEquals(1, new SdmDetector().jniResult(new byte[640 * 480 * 3 / 2], 640, 480, 0).getCode());
    }

    @Test
    public void deniedPermissionShowsToastAndOpensNoCamera() {
        // No permissions are granted here, so the activity asks for camera and storage read.
        IRActivity activity = Robolectric.buildActivity(IRActivity.class).setup().get();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, requested[0]);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, requested[1]);
        // The request code is 2, with both results denied.
        activity.onRequestPermissionsResult(2, requested,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // No camera helper is created after the denial.
        assertNull(ReflectionHelpers.getField(activity, "cameraHelper"));
    }

    @Test
    public void cameraType2ChoosesCamera2() {
        TestSupport.grantCameraAndStorage();
        CameraConfig config = CameraConfigTools.getInstance().getIRCameraConfig();
        // Camera type 2 in the IR config makes the activity build a Camera2Helper instead of a
        // Camera1Helper.
        config.setCameraType(2);
        CameraConfigTools.getInstance().setConfig(config);
        IRActivity activity = Robolectric.buildActivity(IRActivity.class).setup().get();
        assertTrue(ReflectionHelpers.getField(activity, "cameraHelper") instanceof Camera2Helper);
    }

    private IRActivity startFromHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0).edit().putBoolean("IS_FAST_RUN", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ir).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IRActivity.class.getName(), intent.getComponent().getClassName());
        // The IR button sends type 1.
        assertEquals(1, intent.getIntExtra("type", 0));
        return Robolectric.buildActivity(IRActivity.class, intent).setup().get();
    }

    /**
     * Brings the preview surface up; the Camera1 helper then opens the camera.
     */
    private static Camera openCamera(IRActivity activity) {
        TestSupport.makeAvailable(activity.findViewById(R.id.texture_preview));
        Object helper = ReflectionHelpers.getField(activity, "cameraHelper");
        // The default IR config yields the Camera1 helper, whose private camera is returned.
        assertTrue(helper instanceof Camera1Helper);
        return ReflectionHelpers.getField(helper, "mCamera");
    }

    /**
     * Frames through the camera's buffer callback; the detector sees every other one, so at 30
     * frames a second its 15 a second.
     */
    private void pushFrames(Camera camera, int n, boolean face) {
        // The helper registers a callback buffer, and each frame is copied into it. The callback
        // then receives that array, as on a device using buffered preview.
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        for (int i = 0; i < n; i++, frameIndex++) {
            // A faceless frame keeps the dark background through a zero-size box, and its timing
            // is unchanged.
            byte[] frame = TestSupport.faceFrame(640, 480, LEFT, TOP, face ? WIDTH : 0, face ? HEIGHT : 0, frameIndex, 30, 72);
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            shadowOf(camera).invokePreviewCallback(buffer);
        }
        // Runs the results the detector posted, so the views are current when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(IRActivity activity, int id) {
        // This screen's readings sit under item_vertical.
        return ((TextView) activity.findViewById(R.id.item_vertical).findViewById(id)).getText().toString();
    }
}
