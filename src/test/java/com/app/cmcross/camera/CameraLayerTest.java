/*
 * Tests the camera layer with Robolectric's cameras set up for both APIs: TestSupport.addCameras
 * for Camera1 and camera "0" on the shadow CameraManager for Camera2, with a 640x480 TextureView
 * as the preview target. A shared ICameraListener writes each open, close and error into events,
 * which the tests compare as ordered lists. Exceptions from any thread land in crashes instead of
 * the app's handler. The Camera2 tests pause the looper of Camera2Impl's background thread so a
 * release can be placed before onOpened or onConfigured runs.
 */
package com.app.cmcross.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.app.cmcross.Constant;
import com.app.cmcross.TestSupport;
import com.app.cmcross.camera.camera1.Camera1Helper;
import com.app.cmcross.camera.camera2.Camera2Impl;
import com.app.cmcross.enums.DevicesType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Camera1Helper and Camera2Impl built and driven as the camera screens do, on Robolectric's
 * cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {

    /**
     * Listener calls in the order they came: "opened WxH", "closed" or "error ...".
     */
    private final List<String> events = new ArrayList<>();
    private final List<Throwable> crashes = new ArrayList<>();
    private Thread.UncaughtExceptionHandler appHandler;
    private TextureView textureView;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        TestSupport.grantCameraAndStorage();
        TestSupport.addCameras();
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        textureView = new TextureView(RuntimeEnvironment.getApplication());
        // A fixed layout gives the view a size without attaching it to a window.
        textureView.layout(0, 0, 640, 480);
        // the app's crash reporter would end the run: an exception on a camera thread is kept here
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        // Puts the saved handler back so the swap does not outlive this test.
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    /**
     * A camera held by another app: Camera.open fails as the device's camera service refuses it.
     */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Thrown at every open, so getCameraInstance can never get a camera here.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraInstanceReturnsNullInsteadOfWaitingForever() throws Exception {
        Camera1Helper helper = camera1(true);
        // getCameraInstance runs on its own thread, so a call that never returns ends in a
        // TimeoutException after 5 seconds, not a hung run.
        Future<Camera> instance = Executors.newSingleThreadExecutor().submit(helper::getCameraInstance);
        try {
            assertNull(instance.get(5, TimeUnit.SECONDS));
        } finally {
            // cancel(true) interrupts the worker if it is still stuck.
            instance.cancel(true);
        }
    }

    @Test
    public void camera1OpensWithoutMinPreviewSize() {
        Camera1Helper helper = camera1(false);
        TestSupport.makeAvailable(textureView);
        // The surface is ready before start, and with no minimum size the preview still opens at
        // 640x480.
        helper.start();
        assertEquals(List.of("opened 640x480"), events);
        helper.stop();
    }

    @Test
    public void tvSurfaceResizedAfterStopDoesNotCrash() {
        Constant.devicesType = DevicesType.TV.getType();
        Camera1Helper helper = camera1(true);
        // On the TV type, start comes before the surface, and the camera opens when makeAvailable
        // reports it.
        helper.start();
        TestSupport.makeAvailable(textureView);
        assertEquals(List.of("opened 640x480"), events);
        helper.stop();
        // the TV turns the screen: the preview surface changes size with the camera stopped
        textureView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(textureView.getSurfaceTexture(), 480, 640);
        // The resize after stop must not open the camera again: events end with the one "closed".
        assertEquals(List.of("opened 640x480", "closed"), events);
    }

    @Test(timeout = 10000)
    public void camera2ReleasedBeforeOpenedOrConfiguredClosesTheDevice() {
        Camera2Impl impl = camera2();
        ShadowLooper cameraLooper = cameraLooper(impl);
        // While paused, the background looper holds the open callback, so releaseCamera runs while
        // the device is still opening.
        cameraLooper.pause();
        impl.startCamera();
        impl.releaseCamera();
        cameraLooper.unPause();
        cameraLooper.idle(); // onOpened
        // No callback may throw after the release, and the device that was opened must end closed.
        assertEquals(List.of(), crashes);
        assertClosed(lastDevice());

        // opened again, then released while the session configures
        cameraLooper.pause();
        impl.startCamera();
        // runOneTask delivers onOpened alone, which asks for the capture session; the release then
        // comes before onConfigured.
        cameraLooper.runOneTask(); // onOpened: asks for the session
        impl.releaseCamera();
        cameraLooper.unPause();
        cameraLooper.idle(); // onConfigured
        assertEquals(List.of(), crashes);
        // The session set up after release must not be kept.
        assertNull(ReflectionHelpers.getField(impl, "mCameraCaptureSession"));
        assertClosed(lastDevice());
    }

    @Test(timeout = 10000)
    public void camera2ErrorBeforeOpenedClosesTheDevice() {
        Camera2Impl impl = camera2();
        ShadowLooper cameraLooper = cameraLooper(impl);
        cameraLooper.pause();
        impl.startCamera();
        // the camera service fails the open: it reports onError in place of onOpened
        Handler cameraHandler = ReflectionHelpers.getField(impl, "cameraBackgroundHandler");
        // Removing every queued message drops the pending onOpened, and onError is posted in its
        // place.
        cameraHandler.removeCallbacksAndMessages(null);
        CameraDevice device = lastDevice();
        CameraDevice.StateCallback callback = ReflectionHelpers.getField(impl, "cameraStateCallback");
        cameraHandler.post(() -> callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE));
        cameraLooper.unPause();
        cameraLooper.idle();
        assertEquals(List.of(), crashes);
        assertClosed(device);
    }

    /**
     * As CameraActivity builds it; Camera1Activity and XunFeiActivity differ only in id and type.
     */
    private Camera1Helper camera1(boolean withMinPreviewSize) {
        Camera1Helper.Builder builder = new Camera1Helper.Builder()
                .cameraListener(listener())
                .maxPreviewSize(new Point(640, 480))
                .specificCameraId("0")
                .context(RuntimeEnvironment.getApplication())
                .rotation(0)
                .previewOn(textureView)
                .isMirror(false)
                .previewSize(new Point(640, 480));
        if (withMinPreviewSize) {
            builder.minPreviewSize(new Point(640, 480));
        }
        return builder.build();
    }

    /**
     * As Camera2Helper opens it once the preview surface is there; releaseCamera is its stop.
     */
    private Camera2Impl camera2() {
        // The surface is made available before init, as the Camera2 path opens only once it is
        // there.
        TestSupport.makeAvailable(textureView);
        Camera2Impl impl = new Camera2Impl();
        impl.init(listener(), textureView);
        return impl;
    }

    private static ShadowLooper cameraLooper(Camera2Impl impl) {
        // The background thread is private, so its looper is reached by reflection and wrapped in
        // a ShadowLooper to pause, step and idle it.
        Looper looper = ((HandlerThread) ReflectionHelpers.getField(impl, "cameraBackgroundThread")).getLooper();
        return shadowOf(looper);
    }

    private static CameraDevice lastDevice() {
        // ShadowCameraManager keeps the device it opened last in this static field.
        return ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
    }

    /**
     * A closed device refuses new requests; one still held would build them.
     */
    private static void assertClosed(CameraDevice device) {
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    private ICameraListener listener() {
        return new ICameraListener() {
            @Override
            public void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize,
                                       int displayOrientation, boolean isMirror) {
                // Size.toString gives "640x480", the form the tests compare.
                events.add("opened " + previewSize);
            }

            @Override
            public void onPreview(byte[] data, Size size) {
            }

            @Override
            public void onCameraClosed() {
                events.add("closed");
            }

            @Override
            public void onCameraError(Exception e) {
                events.add("error " + e);
            }

            @Override
            public void onFaceDetection(Rect[] facesArr) {
            }
        };
    }
}
