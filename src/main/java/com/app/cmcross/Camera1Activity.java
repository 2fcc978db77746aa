/*
 * Shows a live camera preview and runs each preview frame through SdmDetector, writing the
 * returned vital-sign and face values into one of two layout blocks chosen by screen orientation.
 * Camera start is deferred: onGlobalLayout fires once the TextureView has a size, permissions are
 * checked, then initModel and initCamera run, and the Camera1Helper built there calls back into
 * onPreview. Frames are dropped until jniInit has returned 0. The counter count throttles screen
 * updates, and a rotation rebuilds the helper, rebinds the text views and resizes the face overlay
 * canvas. Static flags in Constant decide the portrait lock, the preview size and the debug log
 * state.
 */
package com.app.cmcross;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.app.cmcr.aidetect.DetectorResult;
import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.camera.camera1.Camera1Helper;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.ModelUtils;
import com.app.cmcross.util.UtilHelper;
import com.app.cmcross.view.FaceView;

import java.text.DecimalFormat;

/**
 * CameraActivity
 */

public class Camera1Activity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener, ICameraListener, View.OnLongClickListener {

    private final static String TAG = "Camera1Activity";

    private final static int PEOPLE_MSG = 1;
    //设置分辨率
    private Point pictureSize = new Point(640, 480);
    /**
     * Landscape and portrait preview sizes that setOrientation copies into pictureSize for two
     * DevicesType values; other devices keep the 640x480 default in both orientations.
     */
    private Point horizontalSize = new Point(864, 480);
    private Point verticalSize = new Point(480, 640);
    private static final int MSG_RES_CHANGE = 17;

    private static final int MSG_RES_FACE = 18;
    private TextureView textureView;
    private FaceView faceView;
    private ImageView btnBack;

    //ui
    private TextView hr;
    private TextView hSnr;
    private TextView stressSnr;
    private TextView stress;

    private TextView relax;
    private TextView spo2;
    private TextView bpH;
    private TextView bpL;
    private TextView hrv;
    private TextView tvFps;
    private TextView tvBpChange;
    private TextView tvDeltaBp;
    private TextView tvMsg;
    private TextView tvStatus;
    private TextView tvPhyAge;
    private TextView tvPressureIndex;
    private TextView tvActiveLevel;
    private TextView tvCardiovascularRisk;
    private ImageButton ibSwitchCamera;
    private TextView haveFace;
    private TextView debugLog;

    View linearSpo2;
    View linearBpH;
    View linearBpL;
    View linearBpChange;
    View linearDeltaBp;
    private TextView tvAge;
    private TextView tvSex;
    private TextView tvEmotion;
    private View itemHorizontal;
    private View itemVertical;

    private Handler pyResultHandle;
    private static final int ACTION_REQUEST_PERMISSIONS = 0x2;

    private ICamera cameraHelper;

    int time = 0;
    private int orientation = 0;

    private SdmDetector sdmDetector = new SdmDetector();
    private int fpscounter = 0;
    /**
     * Timestamp of the first preview frame; it is set once and never reset, so fps is an average
     * over every frame since the first one.
     */
    private long startCallTime = 0;
    private long endCallTime = 0;
    float fps = 0;

    private String RGBCONFIG = ModelUtils.getConfigPath() + "/engine_config_rgb.txt";
    private String IRCONFIG = ModelUtils.getConfigPath() + "/engine_config_ir.txt";
    /**
     * Result of sdmDetector.jniInit; it stays -2 until initModel runs, and onPreview processes
     * frames only while it is 0.
     */
    private int modelStatus = -2;

    /**
     * Frame counter for both throttles in setValue; it wraps to 0 once it passes 10,000,000.
     */
    private int count = 0;
    /**
     * The age, sex and emotion refresh runs every (updateInterval - 30) frames, and only on frames
     * that are already a multiple of 30. With 60 both are every 30th frame. The value must not be
     * 30, since count % 0 throws ArithmeticException.
     */
    private int updateInterval = 60;


    /**
     * Expects a fastjson JSONObject in msg.obj with an emotion object plus gender.value and
     * age.value fields, and passes them to setPeople.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PEOPLE_MSG:
                    JSONObject response = (JSONObject) msg.obj;
                    Log.v("http：succeed", response.toJSONString());
                    JSONObject emotion = response.getJSONObject("emotion");
                    String gender = response.getJSONObject("gender").getString("value");
                    int years = response.getJSONObject("age").getInteger("value");
                    setPeople(gender, years, emotion);
                    break;
            }
        }

    };

    //camera param start
    private String cameraId = "0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_r);
        // Only the phone device type is locked to portrait.
        if (Constant.devicesType == DevicesType.PHONE.getType()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The camera id comes from the RGB camera config; initCamera later parses it back with
        // Integer.valueOf for the face view.
        cameraId = String.valueOf(CameraConfigTools.getInstance().getRGBCameraConfig().getCameraId());

        faceView = findViewById(R.id.face_rect_view);
        textureView = findViewById(R.id.texture_preview);
        ibSwitchCamera = findViewById(R.id.ib_switch_camera);
        // Camera setup waits for the first layout pass, because initCamera hands the TextureView's
        // measured width and height to the face overlay.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ibSwitchCamera.setOnLongClickListener(this::onLongClick);
        orientation = this.getResources().getConfiguration().orientation;
        // initView must run before setOrientationShow and setRGBText, which use the view fields it
        // assigns.
        initView();
        // Picks pictureSize for the starting orientation before any camera helper is built.
        setOrientation(orientation);
        setOrientationShow(orientation);
        setRGBText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector is stopped only when a camera helper was created, which is also the only
        // path on which initModel ran.
        if (cameraHelper != null) {
            cameraHelper.stop();
            sdmDetector.stop();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener makes this run once, so later layout passes do not request
        // permissions again.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (cameraHelper == null) {
            autoObtainCameraPermission();
        }
    }


    @Override
    public void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
    }

    @Override
    public void onPreview(byte[] nv21, Size previewSize) {
        // Once 5 s have passed since the first frame, fps is recomputed on every frame: e.g. 150
        // frames over 5000 ms gives 5000/150 = 33 ms per frame and 1000/33 = 30 with integer
        // division, so fps only holds whole numbers.
        fpscounter++;
        if (startCallTime == 0) {
            startCallTime = System.currentTimeMillis();
            endCallTime = startCallTime;
        } else {
            endCallTime = System.currentTimeMillis();
            long elapsed = endCallTime - startCallTime;
            if (elapsed >= 5 * 1000) {
                long frameInterval = elapsed / fpscounter;
                fps = 1000 / frameInterval;
            }
        }
        Log.d(TAG, "onPreview: fps is" + fps);
        // Timing is counted before this check, so null frames still count toward fps.
        if (nv21 == null) {
            return;
        }
        // Frames are dropped until jniInit has succeeded, which includes the -2 state before
        // initModel runs.
        if (modelStatus != 0) {
            return;
        }
        // Returns only when the flag is false and no helper exists at the same time.
        if (!Constant.isOpenCamera && cameraHelper == null) {
            return;
        }

        // Every accepted frame goes through detection; setValue then decides how often the screen
        // reflects the result.
        DetectorResult jniResult = sdmDetector.jniResult(nv21, previewSize.getWidth(), previewSize.getHeight(), false);
        setValue(jniResult, "RBG算法");
        // The base image string is only logged, and only when it is non-empty.
        if (!TextUtils.isEmpty(jniResult.getBaseImage())) {
            Log.v("Camera1Activityresult=", jniResult.getBaseImage());
        }
    }


    /**
     * Throttles screen work by count: text fields on every 30th call, the face box on every 3rd.
     * E.g. count 0 and 30 update both, count 3 updates only the box and count 31 neither; count is
     * incremented after both checks, so the very first call updates everything.
     */
    private void setValue(DetectorResult result, String cmd) {
        if (count % 30 == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            String hrSnr = decimalFormat.format(result.getHr_snr());
            // DecimalFormat renders the sentinel -3 as "-3.00", so it is shown as a plain -3,
            // matching the red-colour test below.
            if (hrSnr.equals("-3.00")) {
                hrSnr = "-3";
            }
            hSnr.setText(hrSnr);

            stress.setText("" + result.getStress());
            String pressureSnr = decimalFormat.format(result.getStress_snr());
            stressSnr.setText(pressureSnr);
            relax.setText("" + result.getRelax());
            spo2.setText(result.getSpo2());
            hrv.setText("" + result.getHrv());
            bpH.setText("" + result.getBp_h());
            bpL.setText("" + result.getBp_l());
            tvDeltaBp.setText("" + result.getDelta_bp());
            tvBpChange.setText("" + result.getHrv_change());
            tvStatus.setText("" + result.getInstant_status());
            tvPhyAge.setText(String.valueOf(result.getPhy_age()));
            tvActiveLevel.setText(String.valueOf(result.getActive_level()));
            tvCardiovascularRisk.setText(String.valueOf(result.getCardiovascular_risk()));
            tvPressureIndex.setText(String.valueOf(result.getPressure_index()));
            tvMsg.setText("" + result.getCode());

            if (count % (updateInterval - 30) == 0) {
                tvSex.setText(result.getSex() == 1 ? "女" : "男");
                tvEmotion.setText(UtilHelper.cMEmotionLevel(result.getEmotion()));
                tvAge.setText(UtilHelper.toAge(result.getAge()));
            }
            // The detector's own fps is shown without decimals, next to the fps field measured in
            // onPreview.
            DecimalFormat decimalFormat1 = new DecimalFormat("##0");
            tvFps.setText(decimalFormat1.format(result.getFps_()) + "  " + fps);
            if (result.isHave_face()) {
                haveFace.setTextColor(getColor(R.color.chartreuse));
            } else {
                haveFace.setTextColor(getColor(R.color.value_red));
            }
            // Red when the SNR is -3 or not above 0.12, and the negated comparison also catches
            // NaN; e.g. 0.10 is red, while 0.25 is green and also overwrites the hrv field with
            // hrv_change.
            if (result.getHr_snr() == -3 || !(result.getHr_snr() > 0.12)) {
                hr.setTextColor(getColor(R.color.value_red));
                hSnr.setTextColor(getColor(R.color.value_red));
            } else {
                hr.setTextColor(getColor(R.color.chartreuse));
                hSnr.setTextColor(getColor(R.color.chartreuse));
                hrv.setText("" + result.getHrv_change());
            }
            hr.setText(result.getHr());

            haveFace.setText(result.isHave_face() ? "检测到人脸" : "未检测到人脸");
        }

        // Face box coordinates are truncated to int, and postInvalidate asks the overlay to
        // redraw.
        if (count % 3 == 0) {
            Rect rect = new Rect();
            rect.top = (int) result.getFaceTop();
            rect.bottom = (int) result.getFaceBottom();
            rect.left = (int) result.getFaceLeft();
            rect.right = (int) result.getFaceRight();
            faceView.setRect(rect);
            faceView.postInvalidate();
        }
        count++;
        // Keeps count from growing without bound; the reset to 0 lines up with both throttles
        // again.
        if (count > 10000000) {
            count = 0;
        }
    }

    /**
     * Called from the PEOPLE_MSG handler. Any gender other than exactly "Female" is shown as male,
     * the emotion object is reduced by UtilHelper.getMaxValue, and the age label is followed by
     * the raw years.
     */
    private void setPeople(String gender, int years, JSONObject emotion) {
        tvSex.setText(gender.equals("Female") ? "女" : "男");
        tvEmotion.setText(UtilHelper.cMEmotionLevel(UtilHelper.getMaxValue(emotion)));
        tvAge.setText(UtilHelper.toAge(years) + "  " + years);
    }


    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraError(Exception e) {
    }

    private void initCamera() {
        // Minimum, maximum and preview size all come from pictureSize, so the helper is asked for
        // exactly one size; tvMsg is handed to the helper as well.
        cameraHelper = new Camera1Helper.Builder()
                .cameraListener(this)
                .maxPreviewSize(new Point(pictureSize.x, pictureSize.y))
                .minPreviewSize(new Point(pictureSize.x, pictureSize.y))
                .specificCameraId(cameraId)
                .context(getApplicationContext())
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .previewOn(textureView)
                .textView(tvMsg)
                .previewSize(new Point(pictureSize.x, pictureSize.y))
                .build();

        // Horizontal mirroring of the face box is turned on for one device type only.
        boolean reverseX = false;
        if (DevicesType.BYD_1.getType() == Constant.devicesType) {
            reverseX = true;
        }

        // The overlay maps coordinates from the pictureSize frame onto the TextureView's measured
        // size, which is why initCamera must run after layout.
        faceView.init(reverseX, pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(), 0, Integer.valueOf(cameraId));
        // Shows the texture size until setValue's next text update overwrites tvMsg with the
        // result code.
        tvMsg.setText("宽：" + textureView.getWidth() + " " + "\n 高：" + textureView.getHeight());
        cameraHelper.start();
    }


    @Override
    public void onFaceDetection(Rect[] rects) {
    }

    private void initView() {
        itemVertical = findViewById(R.id.item_vertical);
        itemHorizontal = findViewById(R.id.item_horizontal);
        // Both layout blocks use the same ids, so each field binds to the block for the current
        // orientation and the other block stays unbound.
        View activeView = orientation == Configuration.ORIENTATION_PORTRAIT ? itemVertical : itemHorizontal;
        hr = activeView.findViewById(R.id.hr);
        hSnr = activeView.findViewById(R.id.hr_snr);
        haveFace = activeView.findViewById(R.id.have_face);
        stress = activeView.findViewById(R.id.stress);
        stressSnr = activeView.findViewById(R.id.stress_snr);
        relax = activeView.findViewById(R.id.relax);
        spo2 = activeView.findViewById(R.id.spo2);
        bpH = activeView.findViewById(R.id.bp_h);
        bpL = activeView.findViewById(R.id.bp_l);
        hrv = activeView.findViewById(R.id.hrv);
        tvFps = activeView.findViewById(R.id.fps);
        tvBpChange = activeView.findViewById(R.id.tv_bp_change);
        tvDeltaBp = activeView.findViewById(R.id.tv_delta_bp);
        tvMsg = activeView.findViewById(R.id.msg);
        tvStatus = activeView.findViewById(R.id.tv_status);
        debugLog = activeView.findViewById(R.id.debug_log);
        tvPhyAge = activeView.findViewById(R.id.phy_age);
        tvPressureIndex = activeView.findViewById(R.id.pressure_index);
        tvActiveLevel = activeView.findViewById(R.id.active_level);
        tvCardiovascularRisk = activeView.findViewById(R.id.cardiovascular_risk);
        linearSpo2 = activeView.findViewById(R.id.linear_spo2);
        linearBpH = activeView.findViewById(R.id.linera_bp_h);
        linearBpL = activeView.findViewById(R.id.linear_bp_l);
        linearBpChange = activeView.findViewById(R.id.linear_bp_change);
        linearDeltaBp = activeView.findViewById(R.id.linear_delta_bp);
        tvEmotion = activeView.findViewById(R.id.tv_emotion);
        tvAge = activeView.findViewById(R.id.tv_age);
        tvSex = activeView.findViewById(R.id.tv_sex);
    }

    /**
     * Shows the SpO2 row and both blood-pressure rows and hides the delta and change rows, in
     * whichever block initView bound.
     */
    private void setRGBText() {
        linearSpo2.setVisibility(View.VISIBLE);
        linearBpH.setVisibility(View.VISIBLE);
        linearBpL.setVisibility(View.VISIBLE);
        linearDeltaBp.setVisibility(View.GONE);
        linearBpChange.setVisibility(View.GONE);
    }


    /**
     * Requests camera and storage permissions if missing, otherwise initializes the model and camera.
     */
    public void autoObtainCameraPermission() {
        // Both permissions must already be granted; otherwise both are requested and the flow
        // continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, ACTION_REQUEST_PERMISSIONS);
        } else {
            initModel();
            this.initCamera();
        }
    }


    private void initModel() {
        // Uses the RGB config with license 0 and 30 fps; the returned status is kept in
        // modelStatus, which gates onPreview.
        initModelConfig(RGBCONFIG, 0, 30);
    }

    private int initModelConfig(String configPath, int license, int fps) {
        modelStatus = sdmDetector.jniInit(configPath, license, fps);
        Toast.makeText(this, modelStatus == 0 ? "初始化成功" : "初始化失败", Toast.LENGTH_SHORT).show();
        return modelStatus;
    }


    @Override
    public boolean onLongClick(View v) {
        // Follows the process-wide Constant.ISDEBUG flag rather than the view's current
        // visibility, then flips the flag, so the state carries over to other screens.
        if (Constant.ISDEBUG) {
            debugLog.setVisibility(View.GONE);
            Toast.makeText(this, "关闭日志", Toast.LENGTH_SHORT).show();
        } else {
            debugLog.setVisibility(View.VISIBLE);
            Toast.makeText(this, "打开日志", Toast.LENGTH_SHORT).show();
        }
        Constant.ISDEBUG = !Constant.ISDEBUG;
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotations before the camera helper exists (permission dialog still up) are ignored.
        if (cameraHelper == null) {
            return;
        }
        orientation = newConfig.orientation;
        setOrientationShow(orientation);
        // The old helper is stopped before pictureSize changes and a new helper is built with the
        // new size.
        cameraHelper.stop();
        // setOrientation must come before initCamera so the new helper gets the size for the new
        // orientation, and initView rebinds the text fields to the block that is now visible.
        setOrientation(orientation);
        initCamera();
        initView();
        setRGBText();
        cameraHelper.start();
        // When the two views report the same height, the texture's width becomes the canvas
        // height, and likewise for width: e.g. both 480 wide and 640 tall give a canvas 480 high
        // and 640 wide; otherwise the texture's own sizes are used.
        if (textureView.getHeight() == faceView.getHeight()) {
            faceView.setCanvasHeight(textureView.getWidth());
        } else {
            faceView.setCanvasHeight(textureView.getHeight());
        }

        if (textureView.getWidth() == faceView.getWidth()) {
            faceView.setCanvasWidth(textureView.getHeight());
        } else {
            faceView.setCanvasWidth(textureView.getWidth());
        }
    }

    private void setOrientationShow(int orientation) {
        // Orientations other than landscape and portrait leave both blocks as they are.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                itemVertical.setVisibility(View.GONE);
                itemHorizontal.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                itemHorizontal.setVisibility(View.GONE);
                itemVertical.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Public with a View argument so it can be bound as a layout click handler; it does nothing
     * before the camera exists.
     */
    public void switchCamera(View view) {
        if (cameraHelper != null) {
            cameraHelper.switchCamera();
        }
    }

    private void setOrientation(int orientation) {
        // Only the two listed device types change size; every other device keeps 640x480 in either
        // orientation.
        if (DevicesType.BYD.getType() == Constant.devicesType || DevicesType.BYD_1.getType() == Constant.devicesType) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pictureSize = verticalSize;
            } else {
                pictureSize = horizontalSize;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume no helper exists yet, so the layout and permission path starts the
        // camera; later resumes restart the helper that onPause stopped, unless
        // Constant.isOpenCamera is set.
        if (cameraHelper != null && !Constant.isOpenCamera) {
            cameraHelper.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while in background; onResume starts it again.
        if (cameraHelper != null) {
            cameraHelper.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSIONS:
                boolean isAllGranted = true;
                // Every result must be granted; an empty grantResults array leaves isAllGranted
                // true, so the model and camera are still initialised.
                for (int grantResult : grantResults) {
                    isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
                }
                if (isAllGranted) {
                    initModel();
                    initCamera();
                } else {
                    Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }
}
