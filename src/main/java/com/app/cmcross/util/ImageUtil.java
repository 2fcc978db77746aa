package com.app.cmcross.util;

public class ImageUtil {

    /**
     * Rotates an NV21 frame of width x height clockwise by 90, 180 or 270 degrees; for 90 and 270
     * the result is height x width. Any other degree returns the frame as it is.
     */
    public static byte[] rotateYUV420(byte[] nv21, int width, int height, int degree) {
        if (degree != 90 && degree != 180 && degree != 270) {
            return nv21;
        }
        byte[] out = new byte[width * height * 3 / 2];
        int outWidth = degree == 180 ? width : height;
        // Y plane, one byte a pixel
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[target(x, y, width, height, degree, outWidth)] = nv21[y * width + x];
            }
        }
        // VU plane: one interleaved V,U pair for each 2x2 block
        int frame = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                int to = frame + 2 * target(x, y, width / 2, height / 2, degree, outWidth / 2);
                int from = frame + y * width + 2 * x;
                out[to] = nv21[from];
                out[to + 1] = nv21[from + 1];
            }
        }
        return out;
    }

    /**
     * Index in the rotated plane (outWidth wide) of the point x,y of a width x height plane.
     */
    private static int target(int x, int y, int width, int height, int degree, int outWidth) {
        switch (degree) {
            case 90:
                return x * outWidth + (height - 1 - y);
            case 180:
                return (height - 1 - y) * outWidth + (width - 1 - x);
            default:
                return (width - 1 - x) * outWidth + y;
        }
    }
}
