/*
 * Singleton front end to native detection. Its static block loads native-lib when the class is
 * initialized, before INSTANCE is handed out. The two jniResult overloads turn either the camera
 * facing or the rotation in degrees into the rotate code that jniDetect receives.
 */
package com.app.cmcr.aidetect;

public class SdmDetector {
    private static final String TAG = "Detector";
    private static SdmDetector INSTANCE = new SdmDetector();

    public static SdmDetector getInstance() {
        return INSTANCE;
    }


    static {
        System.loadLibrary("native-lib"); // 必须是lib后面的名字
    }


    /**
     * 初始化
     *
     * @param path
     * @return
     */
    public native int jniInit(String path, int type, int resolution);

    public native DetectorResult jniDetect(byte[] img, int w, int h, int rotate);

    public native boolean stop();

    public native NativeParam jinNativeParam();


    public DetectorResult jniResult(byte[] data, int width, int height, boolean isBackCamera) {
        // The back camera sends rotate code 1 and any other camera sends 2.
        return jniDetect(data, width, height, isBackCamera ? 1 : 2);
    }

    public DetectorResult jniResult(byte[] data, int width, int height, int orientation) {
        int rotate = 2;

        // 90 maps to 0, 180 to 1 and 270 to -1; any other value, 0 included, falls to 2, the code
        // the boolean overload uses for a non-back camera.
        switch (orientation) {
            case 90:
                rotate = 0;
                break;
            case 180:
                rotate = 1;
                break;
            case 270:
                rotate = -1;
                break;
            default:
                rotate = 2;
                break;
        }
        return jniDetect(data, width, height, rotate);
    }
}
