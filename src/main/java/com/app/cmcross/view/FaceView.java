/*
 * Holds the drawing state that callers set through init and the setters, and uses it only inside
 * onDraw; none of the setters asks for a redraw, so new values appear at the next onDraw. Nothing
 * is drawn until init has given a frame size above zero. The layers are painted in a fixed order:
 * grey frame, reference box, margin lines, and the face box on top. Every shape goes through map,
 * which turns, scales and mirrors frame coordinates onto the canvas.
 */
package com.app.cmcross.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.app.cmcr.aidetect.NativeParam;

/**
 * Drawn over the camera preview: the detector's face box, the reference box and the two margin
 * lines, all given in preview coordinates and scaled to the canvas; behind them, the last frame
 * handed in with setNv21, shown in grey.
 */
public class FaceView extends View {

    private final Paint facePaint = new Paint();
    private final Paint refPaint = new Paint();
    private final Paint marginPaint = new Paint();

    private boolean mirror;
    private int previewWidth;
    private int previewHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int faceRotation;
    private boolean showRect = true;
    /**
     * The face box in frame coordinates; it is skipped while it is null, empty, or showRect is
     * false.
     */
    private Rect rect;
    private NativeParam nativeParam;
    /**
     * These are distances in frame pixels from the frame's left and right edges; when both are
     * zero, no margin line is drawn.
     */
    private float left_margin;
    private float right_margin;
    /**
     * Only the first previewWidth*previewHeight bytes are read, which is the Y plane of the frame.
     */
    private byte[] nv21;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(4);
        facePaint.setColor(Color.GREEN);
        refPaint.setStyle(Paint.Style.STROKE);
        refPaint.setStrokeWidth(2);
        refPaint.setColor(Color.YELLOW);
        marginPaint.setStrokeWidth(2);
        marginPaint.setColor(Color.CYAN);
    }

    /**
     * The preview's frame size and the canvas size that frame is shown on; faceRotation (0, 90,
     * 180 or 270) turns the frame's coordinates clockwise onto the canvas.
     * The camera id is not needed to draw.
     */
    public void init(boolean mirror, int previewWidth, int previewHeight, int viewWidth, int viewHeight, int faceRotation, int cameraId) {
        this.mirror = mirror;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        // The view size passed here becomes the canvas size; setCanvasWidth and setCanvasHeight
        // can change it later without calling init again.
        this.canvasWidth = viewWidth;
        this.canvasHeight = viewHeight;
        this.faceRotation = faceRotation;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public void setShowRect(boolean showRect) {
        this.showRect = showRect;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public void setNativeParam(NativeParam nativeParam) {
        this.nativeParam = nativeParam;
    }

    public void setLeft_margin(float left_margin) {
        this.left_margin = left_margin;
    }

    public void setRight_margin(float right_margin) {
        this.right_margin = right_margin;
    }

    public void setNv21(byte[] nv21) {
        this.nv21 = nv21;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        // The field is read once, so the length check and the grey conversion work on the same
        // array even if setNv21 swaps it meanwhile.
        byte[] frame = nv21;
        if (frame != null && frame.length >= previewWidth * previewHeight) {
            // Mapping the whole frame always gives the whole canvas, so the picture is stretched
            // over the view; it is neither turned nor flipped, only the boxes are.
            canvas.drawBitmap(toGrey(frame), null, map(0, 0, previewWidth, previewHeight), null);
        }
        // The reference box from the engine's parameters is drawn only when both its width and its
        // height are positive.
        if (nativeParam != null && nativeParam.getRef_pnt_width() > 0 && nativeParam.getRef_pnt_height() > 0) {
            canvas.drawRect(map(nativeParam.getRef_pnt_x(), nativeParam.getRef_pnt_y(),
                    nativeParam.getRef_pnt_x() + nativeParam.getRef_pnt_width(),
                    nativeParam.getRef_pnt_y() + nativeParam.getRef_pnt_height()), refPaint);
        }
        if (left_margin != 0 || right_margin != 0) {
            // margins are the distances from the frame's left and right edges
            RectF left = map(left_margin, 0, left_margin, previewHeight);
            // Example: for a frame 640 wide with margins of 100 and 100, the lines fall at x=100
            // and x=540 and run the full frame height. When faceRotation is 90 or 270 they come
            // out horizontal.
            RectF right = map(previewWidth - right_margin, 0, previewWidth - right_margin, previewHeight);
            canvas.drawLine(left.left, left.top, left.right, left.bottom, marginPaint);
            canvas.drawLine(right.left, right.top, right.right, right.bottom, marginPaint);
        }
        // The face box is drawn last, so it stays on top of the frame, the reference box and the
        // margins.
        if (showRect && rect != null && !rect.isEmpty()) {
            canvas.drawRect(map(rect.left, rect.top, rect.right, rect.bottom), facePaint);
        }
    }

    /**
     * Maps a box in frame coordinates onto the canvas: turned by faceRotation, scaled, and
     * mirrored when asked.
     */
    private RectF map(float left, float top, float right, float bottom) {
        // A quarter turn swaps the frame's sides, so the scale divides by the turned size.
        // Example: a 640x480 frame at 90 degrees fills the canvas as a frame 480 wide and 640
        // tall.
        boolean turned = faceRotation == 90 || faceRotation == 270;
        int width = turned ? previewHeight : previewWidth;
        int height = turned ? previewWidth : previewHeight;
        RectF box;
        switch (faceRotation) {
            case 90:
                // Clockwise quarter turn: the new x is height minus y and the new y is x. Example:
                // in a 640x480 frame the box (200,120)-(440,360) becomes (120,200)-(360,440).
                box = new RectF(previewHeight - bottom, left, previewHeight - top, right);
                break;
            case 180:
                box = new RectF(previewWidth - right, previewHeight - bottom, previewWidth - left, previewHeight - top);
                break;
            case 270:
                // Counter-quarter turn: the new x is y and the new y is width minus x, so the box
                // (200,120)-(440,360) in a 640-wide frame becomes (120,200)-(360,440) measured
                // from the other side.
                box = new RectF(top, previewWidth - right, bottom, previewWidth - left);
                break;
            default:
                box = new RectF(left, top, right, bottom);
                break;
        }
        // Example: a 640x480 frame on a 1280x960 canvas scales by 2 on both axes; a canvas with
        // other proportions stretches each axis on its own.
        float scaleX = (float) canvasWidth / width;
        float scaleY = (float) canvasHeight / height;
        box.set(box.left * scaleX, box.top * scaleY, box.right * scaleX, box.bottom * scaleY);
        if (mirror) {
            // The mirror flips across the canvas's vertical centre after scaling. Example: on a
            // 1280-wide canvas, the span 200..600 becomes 680..1080.
            box.set(canvasWidth - box.right, box.top, canvasWidth - box.left, box.bottom);
        }
        return box;
    }

    private Bitmap toGrey(byte[] frame) {
        int[] pixels = new int[previewWidth * previewHeight];
        for (int i = 0; i < pixels.length; i++) {
            // Java bytes are signed, so the mask keeps a luma of 200 at 200 instead of letting -56
            // spread its sign bits into the other channels.
            int y = frame[i] & 0xff;
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        // A new bitmap is built on every draw from the Y values, made opaque with equal red, green
        // and blue.
        return Bitmap.createBitmap(pixels, previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
    }
}
