/*
 * Tests Camera2IRActivity on the camera2 path, with device type 4, installed models, granted
 * permissions and one camera2 device "0". The first test reaches the activity through the home
 * screen's IR button. It raises the preview surface and runs the camera thread's looper until a
 * capture session exists. It then feeds Y-plane frames straight to the listener the camera impl
 * holds, checks the face text both ways, and checks that teardown clears the device, the session
 * and Constant.isOpenCamera. The second test checks that the IR config's face rotation turns the
 * drawn face box.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.app.cmcross.Constant;
import com.app.cmcross.MainActivity;
import com.app.cmcross.R;
import com.app.cmcross.TestSupport;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.camera.camera2.Camera2Helper;
import com.app.cmcross.entity.CameraConfig;
import com.app.cmcross.util.CameraConfigTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Camera2IRActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
        // Set after freshStart, which zeroes it. With 4 the IR button starts Camera2IRActivity,
        // while IRActivityTest sets 5 and gets IRActivity.
        Constant.devicesType = 4; // XUNFEI
        // Places the model files where MainActivity's first-run copy would, so the detector loads
        // without that flow.
        TestSupport.installModels();
        TestSupport.grantCameraAndStorage();
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Robolectric's CameraManager lists no camera until one is added. Id "0" gets default
        // characteristics.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    @Test
    public void fromHomeOpensCamera2ShowsFaceAndReleasesOnDestroy() {
        // Marks the first run as done, so MainActivity goes straight to the home screen and btn_ir
        // can be clicked with no agreement step.
        RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0).edit().putBoolean("IS_FAST_RUN", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ir).performClick();
        // Robolectric only records the started intent. The target activity is built from it here,
        // keeping the extras the home screen set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Camera2IRActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<Camera2IRActivity> controller = Robolectric.buildActivity(Camera2IRActivity.class, intent).setup();
        Camera2IRActivity activity = controller.get();

        // the camera opens once the preview surface is there; its callbacks run on Camera2Impl's thread
        TestSupport.makeAvailable(activity.findViewById(R.id.texture_preview));
        // The helper, impl and thread are private fields, so reflection is the only way to reach
        // the camera thread's looper.
        Camera2Helper helper = ReflectionHelpers.getField(activity, "cameraHelper");
        Object impl = ReflectionHelpers.getField(helper, "camera2Impl");
        Looper cameraLooper = ((HandlerThread) ReflectionHelpers.getField(impl, "cameraBackgroundThread")).getLooper();
        // Each idle runs only what is queued so far. Opening the device and creating the session
        // each queue further work, so several passes may be needed, capped at 10.
        for (int i = 0; i < 10 && ReflectionHelpers.getField(impl, "mCameraCaptureSession") == null; i++) {
            shadowOf(cameraLooper).idle();
        }
        assertNotNull(ReflectionHelpers.getField(impl, "mCameraDevice"));
        assertNotNull(ReflectionHelpers.getField(impl, "mCameraCaptureSession"));

        // camera2 shadows give no frames: the Y plane goes to the listener Camera2Impl hands it to
        ICameraListener listener = ReflectionHelpers.getField(impl, "iCameraListener");
        // This screen's readings sit in item_horizontal, not item_vertical as in IRActivityTest.
        TextView haveFace = activity.findViewById(R.id.item_horizontal).findViewById(R.id.have_face);
        // The face text is asserted right after a face push and again after a faceless push. This
        // shows both labels are reached from the frames and not from leftover state.
        pushFrames(listener, true);
        assertEquals("检测到人脸", haveFace.getText().toString());
        pushFrames(listener, false);
        assertEquals("未检测到人脸", haveFace.getText().toString());

        // Robolectric's capture session lacks the abort machinery (abortCaptures throws an NPE
        // there): marked as aborting already, its abortCaptures returns at once
        ReflectionHelpers.setField(ReflectionHelpers.getField(impl, "mCameraCaptureSession"), "mAborting", true);
        // Teardown runs the helper's release path. The checks below expect it to null both the
        // device and the session and to clear the static open flag.
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(impl, "mCameraDevice"));
        assertNull(ReflectionHelpers.getField(impl, "mCameraCaptureSession"));
        assertFalse(Constant.isOpenCamera);
    }

    @Test
    public void faceBoxTurnsByTheIrCameraFaceRotation() {
        // The config is stored before the activity is built, so the rotation is already in place
        // when the activity reads the IR config.
        CameraConfig ir = CameraConfigTools.getInstance().getIRCameraConfig();
        ir.setFaceRotation(180);
        CameraConfigTools.getInstance().setConfig(ir);
        Camera2IRActivity activity = Robolectric.buildActivity(Camera2IRActivity.class).setup().get();
        TestSupport.makeAvailable(activity.findViewById(R.id.texture_preview));
        Object impl = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "camera2Impl");
        // One idle pass is enough here to let the listener be taken from the impl.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(impl, "cameraBackgroundThread")).getLooper()).idle();
        pushFrames(ReflectionHelpers.getField(impl, "iCameraListener"), true);

        // the box (500,200)-(760,500) of the 1280x720 frame, turned 180 degrees, scaled and mirrored
        View texture = activity.findViewById(R.id.texture_preview);
        // Trace: the box x 500..760, y 200..500 turned 180 degrees in 1280x720 gives x
        // 1280-760=520..780 and y 720-500=220..720-200=520. Scaled and mirrored, left =
        // w-780·w/1280 and right = w-520·w/1280. At w=1280 that is 500..760 again.
        float w = texture.getWidth(), h = texture.getHeight();
        assertEquals(new RectF(w - 780 * w / 1280, 220 * h / 720, w - 520 * w / 1280, 520 * h / 720),
                TestSupport.drawnFaceBoxes(activity.findViewById(R.id.face_rect_view)).get(0));
    }

    /**
     * 30 frames of 1280x720 luma, enough for one posted result; a bright box when face.
     */
    private static void pushFrames(ICameraListener listener, boolean face) {
        // Luma only, 1280·720 bytes with no chroma plane, since only the Y plane reaches the
        // listener.
        byte[] frame = new byte[1280 * 720];
        Arrays.fill(frame, (byte) 40);
        if (face) {
            for (int y = 200; y < 500; y++) {
                // The bright block spans columns 500..759 and rows 200..499, the box the rotation
                // test expects.
                Arrays.fill(frame, y * 1280 + 500, y * 1280 + 760, (byte) 180);
            }
        }
        for (int i = 0; i < 30; i++) {
            listener.onPreview(frame, new Size(1280, 720));
        }
        // Detection results reach the views through posts to the main looper, and idle delivers
        // them before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
