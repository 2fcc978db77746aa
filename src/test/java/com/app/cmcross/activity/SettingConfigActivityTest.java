/*
 * Robolectric tests for SettingConfigActivity, the camera settings screen. Each spinner or switch
 * writes its choice at once: device and camera type go to Constant and the "crcmoss" preferences,
 * and camera fields go into the RGB or IR CameraConfig held by the CameraConfigTools singleton,
 * which the test reads back through the same instance. The camera-type spinner decides which of
 * the two configs the other spinners load and edit. In one test CountingCamera replaces Camera1 to
 * check that every camera the screen opens is released.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.app.cmcross.Constant;
import com.app.cmcross.MainActivity;
import com.app.cmcross.R;
import com.app.cmcross.TestSupport;
import com.app.cmcross.entity.CameraConfig;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.ModelUtils;
import com.orhanobut.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingConfigActivityTest {

    private static final String NO_CAMERA = "未检测到摄像头，请检查设备";

    private SharedPreferences prefs;
    private final CameraConfigTools tools = CameraConfigTools.getInstance();

    @Before
    public void setUp() {
        TestSupport.freshStart();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0);
        // commit() writes at once, so the flag is in the file before any activity reads it.
        prefs.edit().putBoolean("IS_FAST_RUN", false).commit();
    }

    /**
     * A Spinner reports a new selection through queued main-thread work; idling runs it so the
     * listener has acted before the asserts.
     */
    private static void select(SettingConfigActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the adapter item: a String for the camera, resolution and API spinners, an Integer
     * for the rotation ones, so assertEquals(90, ...) compares two Integers.
     */
    private static Object selected(SettingConfigActivity activity, int spinnerId) {
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem();
    }

    @Test
    public void spinnersFromHomeLoadAndStoreTheChosenConfig() {
        TestSupport.addCameras();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_setting_camera).performClick();
        // The intent MainActivity sent is used as is, so the screen starts with the extras the
        // home button gives.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingConfigActivity activity = Robolectric.buildActivity(SettingConfigActivity.class, intent).setup().get();
        assertNotEquals(NO_CAMERA, ShadowToast.getTextOfLatestToast());

        // Position 1 of the device spinner is COMMON; the choice lands in both
        // Constant.devicesType and DEVICES_TYPE.
        select(activity, R.id.sp_devices_type, 1);
        assertEquals(DevicesType.COMMON.getType(), Constant.devicesType);
        assertEquals(DevicesType.COMMON.getType(), prefs.getInt("DEVICES_TYPE", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardView).getVisibility());
        // the stored RGB default (phone: front camera 1, 640x480, preview turned 90)
        assertEquals("相机1", selected(activity, R.id.sp_camera));
        assertEquals("640*480", selected(activity, R.id.sp_resolution));
        assertEquals(90, selected(activity, R.id.sp_preview_rotation));

        // Each choice is stored as soon as it is made; no save button is pressed. Traced: camera 0
        // gives id 0, resolution 0 gives 320x240, fps 1 gives 10000-30000, and rotation positions
        // 1, 2, 3 give 90, 180, 270, so the rotation lists run 0, 90, 180, 270; API position 1
        // gives camera type 2.
        select(activity, R.id.sp_camera, 0);
        select(activity, R.id.sp_resolution, 0);
        select(activity, R.id.sp_fps, 1);
        select(activity, R.id.sp_data_rotation, 1);
        select(activity, R.id.sp_face_rotation, 2);
        select(activity, R.id.sp_preview_rotation, 3);
        select(activity, R.id.sp_camera_api, 1);
        CameraConfig rgb = tools.getRGBCameraConfig();
        assertEquals(0, rgb.getCameraId());
        assertArrayEquals(new int[]{320, 240}, rgb.getResolution());
        assertArrayEquals(new int[]{10000, 30000}, rgb.getFpsRange());
        assertEquals(90, rgb.getDataRotation());
        assertEquals(180, rgb.getFaceRotation());
        assertEquals(270, rgb.getPreviewRotation());
        assertEquals(2, rgb.getCameraType());

        // the IR config is loaded in its turn and takes the next choices
        select(activity, R.id.sp_camera_type, 1);
        assertEquals(1, prefs.getInt("ISCAMERATYPE", 0));
        // With the IR config loaded, the spinners show its values (preview rotation 0 and API
        // "Camera1"), not the RGB ones set above.
        assertEquals(0, selected(activity, R.id.sp_preview_rotation));
        assertEquals("Camera1", selected(activity, R.id.sp_camera_api));
        select(activity, R.id.sp_preview_rotation, 1);
        assertEquals(90, tools.getIRCameraConfig().getPreviewRotation());
        // The IR change leaves the RGB preview rotation at 270: the two configs are stored apart.
        assertEquals(270, tools.getRGBCameraConfig().getPreviewRotation());
    }

    @Test
    public void switchesStoreTheirSettingsAndRowsOpenScreens() throws Exception {
        TestSupport.addCameras();
        SettingConfigActivity activity = Robolectric.buildActivity(SettingConfigActivity.class).setup().get();
        activity.findViewById(R.id.isMirror).performClick();
        assertTrue(tools.getRGBCameraConfig().isMirror());
        assertFalse(tools.getIRCameraConfig().isMirror());
        activity.findViewById(R.id.is_hidden_copyright).performClick();
        assertTrue(tools.getRGBCameraConfig().isHiddenCopyright());
        assertTrue(tools.getIRCameraConfig().isHiddenCopyright());
        activity.findViewById(R.id.is_fps).performClick();
        assertTrue(Constant.IS_RECORDING_HINT);
        assertTrue(prefs.getBoolean("IS_RECORDING_HINT", false));
        activity.findViewById(R.id.is_exposure).performClick();
        assertTrue(Constant.IS_SHOW_EXPOSURE);
        activity.findViewById(R.id.isNpu).performClick();
        assertEquals("暂未实现", ShadowToast.getTextOfLatestToast());

        // while saving is on, Logger lines are also written to a file in the log folder
        Switch saveLog = activity.findViewById(R.id.isSaveLog);
        // The first click turns saving on and the second turns it off; only the line logged
        // between them must reach a file.
        saveLog.performClick();
        Logger.d("line-while-saving");
        saveLog.performClick();
        Logger.d("line-after-saving");
        assertFalse(Constant.ISSAVELOG);
        StringBuilder logs = new StringBuilder();
        // The log file name is not fixed, so every file in the folder is read; listFiles gives
        // null if the folder was never made, failing the test there.
        for (File file : new File(ModelUtils.getLogPath()).listFiles()) {
            logs.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(logs.toString().contains("line-while-saving"));
        assertFalse(logs.toString().contains("line-after-saving"));

        activity.findViewById(R.id.btn_rgb).performClick();
        // getNextStartedActivity takes intents off a queue, so each call returns the one the last
        // click started.
        Intent rgb = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), rgb.getComponent().getClassName());
        assertEquals(0, rgb.getIntExtra("type", -1));
        activity.findViewById(R.id.btn_ir).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
        activity.findViewById(R.id.linear_version).performClick();
        assertEquals(VersionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void defaultsDialogResetsTheIrOrRgbConfig() {
        TestSupport.addCameras();
        Constant.devicesType = DevicesType.COMMON.getType();
        for (CameraConfig config : new CameraConfig[]{tools.getRGBCameraConfig(), tools.getIRCameraConfig()}) {
            config.setPreviewRotation(180);
            tools.setConfig(config);
        }
        SettingConfigActivity activity = Robolectric.buildActivity(SettingConfigActivity.class).setup().get();
        assertEquals(180, selected(activity, R.id.sp_preview_rotation));

        activity.findViewById(R.id.cmcr_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tools.getRGBCameraConfig().getPreviewRotation());
        assertEquals(180, tools.getIRCameraConfig().getPreviewRotation());
        assertEquals(0, selected(activity, R.id.sp_preview_rotation));

        activity.findViewById(R.id.cmcr_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tools.getIRCameraConfig().getPreviewRotation());
    }

    /**
     * The device's Camera1, counting the cameras opened and released.
     */
    @Implements(Camera.class)
    public static class CountingCamera extends ShadowCamera {
        /**
         * Static because open is static; the test zeroes both before building the activity so only
         * its own calls count.
         */
        static int opened;
        static int released;

        @Implementation
        protected static Camera open(int cameraId) {
            opened++;
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void release() {
            released++;
            super.release();
        }
    }

    @Test
    @Config(shadows = CountingCamera.class)
    public void aStoredConfigWithoutFpsRangeStillReleasesTheCamera() {
        TestSupport.addCameras();
        CameraConfig rgb = tools.getRGBCameraConfig();
        // A stored config with no fps range: the screen must still release every camera it opens
        // while it reads them.
        rgb.setFpsRange(null);
        tools.setConfig(rgb);
        CountingCamera.opened = 0;
        CountingCamera.released = 0;
        Robolectric.buildActivity(SettingConfigActivity.class).setup();
        // opened > 0 keeps the equality below from passing with no camera opened at all.
        assertTrue(CountingCamera.opened > 0);
        assertEquals(CountingCamera.opened, CountingCamera.released);
    }

    @Test
    public void withoutCameraItSaysSoAndStillWorks() {
        SettingConfigActivity activity = Robolectric.buildActivity(SettingConfigActivity.class).setup().get();
        assertEquals(NO_CAMERA, ShadowToast.getTextOfLatestToast());
        select(activity, R.id.sp_devices_type, 1);
        select(activity, R.id.sp_camera_type, 1);
        select(activity, R.id.sp_camera_api, 1);
        // The camera and resolution spinners stay empty, yet choosing IR and API position 1 still
        // stores camera type 2 in the IR config.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.sp_camera)).getCount());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.sp_resolution)).getCount());
        assertEquals(2, tools.getIRCameraConfig().getCameraType());
    }

    @Test
    public void configDefaultsFollowTheDeviceTypeAndCameraTypeZeroReadsAsCamera1() {
        // With nothing stored, the RGB config comes from the phone defaults: camera 1, preview 90,
        // 30000-30000 fps, 640x480.
        CameraConfig rgb = tools.getRGBCameraConfig();
        assertEquals(1, rgb.getCameraId());
        assertEquals(90, rgb.getPreviewRotation());
        assertArrayEquals(new int[]{30000, 30000}, rgb.getFpsRange());
        assertArrayEquals(new int[]{640, 480}, rgb.getResolution());

        // reset(devicesType, 1) returns the IR config and stores it; both copies carry COMMON
        // defaults: camera 0, preview 0, 15000-15000 fps.
        CameraConfig ir = tools.reset(DevicesType.COMMON.getType(), 1);
        for (CameraConfig stored : new CameraConfig[]{ir, tools.getIRCameraConfig()}) {
            assertEquals(1, stored.getType());
            assertEquals(DevicesType.COMMON.getType(), stored.getDevicesType());
            assertEquals(0, stored.getCameraId());
            assertEquals(0, stored.getPreviewRotation());
            assertArrayEquals(new int[]{15000, 15000}, stored.getFpsRange());
        }
        assertEquals(DevicesType.PHONE.getType(), tools.getRGBCameraConfig().getDevicesType());

        // Writes the RGB JSON straight into the preferences with camera type 0; the next assert
        // shows the text really changed, so reading back 1 is not vacuous, and preview 90 shows
        // the other fields survive.
        prefs.edit().putString("RGB_CAMERA_CONFIG", CameraConfig.beanTojson(rgb).replace("\"cameraType\":1", "\"cameraType\":0")).commit();
        assertTrue(prefs.getString("RGB_CAMERA_CONFIG", "").contains("\"cameraType\":0"));
        assertEquals(1, tools.getRGBCameraConfig().getCameraType());
        assertEquals(90, tools.getRGBCameraConfig().getPreviewRotation());
    }
}
