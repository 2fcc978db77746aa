/*
 * Holds a reference point's position and size as four floats that default to 0 and are exposed
 * only through getters; SdmDetector.jinNativeParam returns this type.
 */
package com.app.cmcr.aidetect;

public class NativeParam {
    public float getRef_pnt_width() {
        return ref_pnt_width;
    }

    public float getRef_pnt_height() {
        return ref_pnt_height;
    }

    public float getRef_pnt_x() {
        return ref_pnt_x;
    }

    public float getRef_pnt_y() {
        return ref_pnt_y;
    }

    /**
     * 参考点宽
     */
    private float ref_pnt_width = 0;
    /**
     * 参考点高
     */
    private float ref_pnt_height = 0;
    /**
     * 参考点x
     */
    private float ref_pnt_x = 0;
    /**
     * 参考点y
     */
    private float ref_pnt_y = 0;

}
