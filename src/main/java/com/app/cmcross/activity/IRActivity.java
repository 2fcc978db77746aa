/*
 * Runs a live infrared face analysis screen: it opens a camera, feeds preview frames to a native
 * detector and shows the returned vital-sign readings and a face box over the preview. The first
 * layout pass of the preview sizes the face overlay and, once camera and storage permission are
 * held, loads the detector model and starts the camera. Each frame reaches onPreview, which thins
 * the stream by the running frame counter: every second frame is analysed in result, setValue
 * redraws the box and posts readings to handler, and handler writes them into the text views on
 * the main thread. modelStatus, isStarted and isClearCache gate that path, and initView rebinds
 * the text view fields when the orientation changes so that handler writes to the visible layout.
 */
package com.app.cmcross.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcr.aidetect.DetectorResult;
import com.app.cmcr.aidetect.NativeParam;
import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.BaseActivity;
import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.adapter.PopWindowAdapter;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.camera.camera1.Camera1Helper;
import com.app.cmcross.camera.camera2.Camera2Helper;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.ModelUtils;
import com.app.cmcross.util.ScreenUtils;
import com.app.cmcross.util.UtilHelper;
import com.app.cmcross.view.FaceView;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class IRActivity extends BaseActivity implements ICameraListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {
    /**
     * Message codes for handler: PEOPLE_MSG and NO_PEOPLE_MSG carry a DetectorResult in obj, the
     * first for a full update and the second for only the fps and face flag, while PEOPLE_MSG_TIME
     * carries nothing and refreshes the clock.
     */
    private static final int PEOPLE_MSG = 1;
    private static final int PEOPLE_MSG_TIME = 2;
    private static final String TAG = "Camera1Activity";
    private static final int NO_PEOPLE_MSG = 3;
    private static final int ACTION_REQUEST_PERMISSIONS = 0x02;
    private static final int MSG_RES_CHANGE = 17;
    private static final int MSG_RES_FACE = 18;
    private FaceView faceView;
    private TextureView textureView;
    private ImageButton ibSwitchCamera;
    /**
     * Set by initCamera to a Camera1Helper or a Camera2Helper; it stays null until permissions are
     * granted, and several callbacks treat null as "camera not set up yet".
     */
    private ICamera cameraHelper;
    private TextView tvTime;
    /**
     * Requested camera resolution, also given to faceView; onCreate overwrites it from the IR
     * camera config, and setOrientation may point the field at horizontalSize or verticalSize
     * instead.
     */
    private Point pictureSize = new Point(640, 480);
    private Point horizontalSize = new Point(864, 480);
    private Point verticalSize = new Point(864, 480);
    private RelativeLayout relativeLayout;
    int time = 0;
    private int orientation;
    private TextView hr;
    private TextView hSnr;
    private TextView haveFace;
    private TextView stress;
    private TextView stressSnr;
    private TextView relax;
    private TextView spo2;
    private TextView bpH;
    private TextView bpL;
    private TextView brFace;
    private ImageView healthHint;
    private TextView hrv;
    private TextView tvFps;
    private TextView tvBpChange;
    private TextView tvDeltaBp;
    private TextView tvMsg;
    private TextView tvStatus;
    private TextView debugLog;
    private View itemVertical;
    private View itemHorizontal;
    /**
     * fpscounter, startCallTime and endCallTime measure the app-side frame rate in onPreview; fps
     * holds the last measured value, shown next to the detector's own rate.
     */
    private int fpscounter = 0;
    private long startCallTime = 0;
    private long endCallTime = 0;
    float fps = 0;
    private ImageView clearCache;
    private ImageView clearCache1;
    private TextView appType;
    /**
     * Config paths built under ModelUtils.getConfigPath(); initModelConfig passes IRCONFIG to the
     * detector.
     */
    private String RGBCONFIG = ModelUtils.getConfigPath() + "engine_config_rgb" + ".txt";
    private String IRCONFIG = ModelUtils.getConfigPath() + "engine_config_ir" + ".txt";
    /**
     * Status returned by jniInit: -2 before any load and during a cache clear, 0 after a
     * successful load. onPreview analyses frames only while it is 0.
     */
    private int modelStatus = -2;
    /**
     * Counts every preview frame since creation, including the first 29 that onPreview discards.
     * The analysis, reading, face box and clock cadences are all remainders of this one value.
     */
    private int count = 0;
    final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(4);
    private int updateInterval = 60;
    private TextView tvPhyAge;
    private TextView tvPressureIndex;
    private TextView tvActiveLevel;
    private TextView tvCardiovascularRisk;
    private TextView resilentIndex;
    View linearSpo2, linearBpH, linearBpL, linearDeltaBp, linearHrvBrFace, linearBpChange;
    View lineTab;
    private int setCanvas = 0;
    private int faceTime = 60;
    /**
     * True from a clear-cache click until initModelConfig finishes; onPreview skips analysis while
     * it is set.
     */
    private boolean isClearCache = false;
    private Point screenSize = null;
    /**
     * result sets this from each analysed frame's face flag right before setValue reads it to
     * choose between NO_PEOPLE_MSG and PEOPLE_MSG.
     */
    private boolean isNoFaceView = false;
    private SdmDetector sdmDetector;
    private ViewTreeObserver.OnGlobalLayoutListener canvasSizeListener;
    /**
     * Frame buffer and size read by runnable, which analyses them only when nv21Data is non-null.
     */
    byte[] nv21Data;
    Size previewSizeView;
    private Handler pyResultHandle;

    /**
     * Created in a field initializer, so it uses the looper of the thread that builds the
     * activity, the main thread; the view writes in handleMessage therefore run on the UI thread
     * even when messages come from the frame path.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (PEOPLE_MSG == msg.what) {
                DetectorResult d = (DetectorResult) msg.obj;
                // "##0.00" keeps two decimals, so an SNR of 0.1234 shows as 0.12; the value -3
                // would show as -3.00 and is shortened to -3.
                DecimalFormat df = new DecimalFormat("##0.00");
                String value = df.format(d.getHr_snr());
                if (value.equals("-3.00")) {
                    value = "-3";
                }
                hSnr.setText(value);
                // The face flag is shown twice over: green or red colour and a detected or
                // not-detected string.
                if (d.isHave_face()) {
                    haveFace.setTextColor(getColor(R.color.chartreuse));
                } else {
                    haveFace.setTextColor(getColor(R.color.value_red));
                }
                haveFace.setText(d.isHave_face() ? getString(R.string.face_detected) : getString(R.string.no_face_detected));
                stress.setText(d.getStress() + "");
                stressSnr.setText(df.format(d.getStress_snr()));
                relax.setText(d.getRelax() + "");
                spo2.setText(d.getSpo2());
                tvSex.setText(d.getSex() == 1 ? getString(R.string.woman) : getString(R.string.man));
                tvEmotion.setText(UtilHelper.cMEmotionLevel((d.getEmotion())));
                tvAge.setText(UtilHelper.toAge((d.getAge())));
                hrv.setText(d.getHrv_change() + "");
                bpH.setText(d.getBp_h());
                bpL.setText(d.getBp_l());
                tvDeltaBp.setText(d.getDelta_bp());
                tvBpChange.setText(d.getHrv_change());
                // Result code 9 puts a fixed warning into tvToast; any other code clears it, so
                // the warning stays only until the next full reading.
                if (d.getCode() == 9) {
                    tvToast.setText("人脸晃动过大");
                } else {
                    tvToast.setText("");
                }
                tvMsg.setText(UtilHelper.toMsg(d.getCode()));
                brFace.setText(d.getBr_face());
                tvStatus.setText(UtilHelper.getInstantStatus((int) d.getInstant_status()));
                // "##0" shows whole numbers; the first figure is the detector's reported rate, the
                // second the fps measured in onPreview.
                DecimalFormat df1 = new DecimalFormat("##0");
                tvFps.setText(df1.format(d.getFps_()) + "  " + df1.format(fps));
                // An SNR above 0.12 colours heart rate and SNR green; 0.05, or the value -3, turns
                // both red.
                if (d.getHr_snr() != -3 && d.getHr_snr() > 0.12) {
                    hr.setTextColor(getColor(R.color.chartreuse));
                    hSnr.setTextColor(getColor(R.color.chartreuse));
                    hrv.setText(d.getHrv_change() + "");
                } else {
                    hr.setTextColor(getColor(R.color.value_red));
                    hSnr.setTextColor(getColor(R.color.value_red));
                }
                hr.setText(d.getHr() + "");
                // result sets this field again before each setValue, so this value holds only
                // until the next analysed frame.
                isNoFaceView = true;
            } else if (PEOPLE_MSG_TIME == msg.what) {
                SimpleDateFormat sdf = null;
                // Phones show only the time; other device types show date, time and weekday.
                if (DevicesType.PHONE.getType() == Constant.devicesType) {
                    sdf = new SimpleDateFormat(" HH:mm:ss ");
                } else {
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss  E");
                }
                String currentTime = sdf.format(new Date());
                cmcrRight.setText(currentTime);
                tvTime.setText(currentTime);
            } else if (NO_PEOPLE_MSG == msg.what) {
                DetectorResult d = (DetectorResult) msg.obj;
                // One decimal here, unlike the whole numbers of the full update; the reading
                // fields keep whatever the last full update wrote.
                DecimalFormat df = new DecimalFormat("##0.0");
                tvFps.setText(df.format(d.getFps_()) + "  " + df.format(fps));
                haveFace.setText(d.isHave_face() ? getString(R.string.face_detected) : getString(R.string.no_face_detected));
                if (d.isHave_face()) {
                    haveFace.setTextColor(getColor(R.color.chartreuse));
                } else {
                    haveFace.setTextColor(getColor(R.color.value_red));
                }
            }
        }
    };
    private boolean isPortrait = true;
    private boolean isCanvasLine = false;
    private boolean isStarted = false;
    List<Float> average = new ArrayList<>();
    private boolean isShowDialog = false;
    private TextView cmcrRight;
    long startTime = System.currentTimeMillis();
    private boolean isRresult = false;

    /**
     * Analyses the stored frame, if any, and posts a clock update when run at a count that is a
     * multiple of 30; count is not advanced here.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (nv21Data != null) {
                result(nv21Data, previewSizeView);
            }
            if (count % 30 == 0) {
                Message message = new Message();
                message.what = PEOPLE_MSG_TIME;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Hides the SpO2, both blood pressure, BP change and tab-line rows and shows the delta BP and
     * HRV/breathing rows. It must run after initView, because it acts on the views initView just
     * bound.
     */
    private void setIrText() {
        linearSpo2.setVisibility(View.GONE);
        linearBpH.setVisibility(View.GONE);
        linearBpL.setVisibility(View.GONE);
        linearDeltaBp.setVisibility(View.VISIBLE);
        linearHrvBrFace.setVisibility(View.VISIBLE);
        linearBpChange.setVisibility(View.GONE);
        lineTab.setVisibility(View.GONE);
    }

    /**
     * Latches after the first call: only the first non-zero margins a detector result reports are
     * passed to faceView, and no shown code resets isCanvasLine.
     */
    private void setCanvas(float ls, float rs) {
        if (isCanvasLine) {
            return;
        }
        faceView.setLeft_margin(ls);
        faceView.setRight_margin(rs);
        faceView.postInvalidate();
        isCanvasLine = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isStarted is true only between onStart and onStop. Detection and the first camera start
        // are gated on it.
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Stops the camera and drops queued PEOPLE_MSG and PEOPLE_MSG_TIME messages so that
     * handleMessage does not write into torn-down views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraHelper != null) {
            cameraHelper.stop();
            handler.removeMessages(PEOPLE_MSG);
            handler.removeMessages(PEOPLE_MSG_TIME);
        }
        // Releases the detector after the camera helper has been told to stop delivering frames.
        sdmDetector.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_r);

        // Phones are locked to portrait; other device types keep rotating and go through
        // onConfigurationChanged.
        if (Constant.devicesType == DevicesType.PHONE.getType()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        hideNavigationBar();
        if (CameraConfigTools.getInstance().getIRCameraConfig().isHiddenCopyright()) {
            TextView copyrightTxt = findViewById(R.id.copyright_txt);
            copyrightTxt.setVisibility(View.GONE);
        }
        appType = findViewById(R.id.appType);
        clearCache1 = findViewById(R.id.clear_cache1);
        cmcrTitle = findViewById(R.id.cmcr_title);
        cmcrRight = findViewById(R.id.cmcr_right);
        tvMessage = findViewById(R.id.tv_message);
        tvSetting = findViewById(R.id.tv_setting);
        cmcrTitle.setText("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cmcrRight.setTextColor(getColor(R.color.white));
        }
        clearCache = findViewById(R.id.clear_cache);
        // The label is a device-class string plus Constant.VERSIONNAME.
        if (Constant.devicesType == DevicesType.COMMON.getType()) {
            appType.setText(getString(R.string.DBS) + " " + Constant.VERSIONNAME);
        } else {
            appType.setText(getString(R.string.NBS) + " " + Constant.VERSIONNAME);
        }
        // Only constructed here; the model is loaded later by initModelConfig, once permissions
        // are held.
        sdmDetector = new SdmDetector();
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both back buttons close the activity, but only btnBack1 is made visible.
        btnBack = findViewById(R.id.btn_back);
        btnBack1 = findViewById(R.id.btn_back_1);
        btnBack.setVisibility(View.GONE);
        btnBack1.setVisibility(View.VISIBLE);
        btnBack1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        relativeLayout = findViewById(R.id.relative_layout);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -2 makes onPreview drop frames until the reload below returns 0. The old
                // detector is stopped before a fresh instance replaces it, so no frame reaches a
                // stopped detector through sdmDetector.
                modelStatus = -2;
                sdmDetector.stop();
                sdmDetector = null;
                sdmDetector = new SdmDetector();
                // initModelConfig clears this flag again at its end; both clear-cache buttons run
                // the same steps, and setOrientationShow keeps only one of them visible.
                isClearCache = true;
                initModelConfig(Constant.IRCONFIG, 1, 15);
            }
        });
        clearCache1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modelStatus = -2;
                sdmDetector.stop();
                sdmDetector = null;
                sdmDetector = new SdmDetector();
                isClearCache = true;
                initModelConfig(Constant.IRCONFIG, 1, 15);
            }
        });

        if (Constant.devicesType != DevicesType.BYD_1.getType() || Constant.devicesType != DevicesType.BYD.getType()) {
            // Copies the configured IR resolution, as width then height, into pictureSize.
            int[] resolution = CameraConfigTools.getInstance().getIRCameraConfig().getResolution();
            pictureSize.x = resolution[0];
            pictureSize.y = resolution[1];
        }
        faceView = findViewById(R.id.face_rect_view);
        textureView = findViewById(R.id.texture_preview);
        ibSwitchCamera = findViewById(R.id.ib_switch_camera);
        tvTime = findViewById(R.id.tv_time);
        // onGlobalLayout finishes setup once the preview has real sizes; the camera is not started
        // from onCreate.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Long-pressing the switch button toggles the debug log through onLongClick.
        ibSwitchCamera.setOnLongClickListener(this::onLongClick);
        // The orientation read here selects the layout in initView, setOrientation and
        // setOrientationShow.
        orientation = getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        // 初始化view
        initView();
        // setOrientation picks pictureSize, setOrientationShow shows the matching layout, and
        // setIrText hides rows in the views initView has bound.
        setOrientation(orientation);
        setOrientationShow(orientation);
        setIrText();
        // On the two device types setOrientation also checks, the two layouts get different
        // backgrounds.
        if (Constant.devicesType == DevicesType.BYD_1.getType() || Constant.devicesType == DevicesType.BYD.getType()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemVertical.setBackgroundColor(getColor(R.color.black));
                itemHorizontal.setBackgroundColor(getColor(R.color.bg_view));
            }
        }

    }


    private PopupWindow popupWindow = null;
    private View rootview = null;
    AlertDialog dialog = null;

    @Override
    public void onGlobalLayout() {
        // Removed first so the setup below runs on the first layout pass only; later passes after
        // rotation use canvasSizeListener.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Hands faceView the frame size, the on-screen preview size and the camera's mirror,
        // rotation and id settings from the IR config.
        faceView.init(CameraConfigTools.getInstance().getIRCameraConfig().isMirror(), pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(), CameraConfigTools.getInstance().getIRCameraConfig().getFaceRotation(), CameraConfigTools.getInstance().getIRCameraConfig().getCameraId());
        screenSize = new Point(textureView.getWidth(), textureView.getHeight());
        // If this pass comes while the activity is stopped, nothing here starts the camera, and
        // onResume only restarts a helper that already exists.
        if (!isStarted) {
            return;
        }
        // With permission held this loads the model and builds the camera; otherwise
        // onRequestPermissionsResult does it later.
        if (cameraHelper == null) {
            autoObtainCameraPermission();
        }
        // The notice dialog is shown while the camera starts, and showFullDialog reuses the same
        // dialog on later calls.
        showFullDialog(getResources().getStringArray(R.array.health_hint_1), "重要提示");
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        // Shows the preview size the camera actually opened with, for example "640*480".
        tvMessage.setText(previewSize.getWidth() + "*" + previewSize.getHeight());
    }

    @Override
    public void onPreview(byte[] nv21, Size previewSize) {
        // Frames 1 to 29 only advance count; from frame 30 on, frames are timed and may be
        // analysed.
        count++;
        if (count < 30) {
            return;
        }
        // fpscounter grows on each timed frame; the very first timed frame only records the start
        // time.
        fpscounter++;
        long stopCallTime = System.currentTimeMillis();
        if (startCallTime == 0) {
            startCallTime = System.currentTimeMillis();
            endCallTime = startCallTime;
        } else {
            endCallTime = System.currentTimeMillis();
            long diffCallTime = endCallTime - startCallTime;// get time difference
            // between call in
            // millis
            if (diffCallTime >= 1000) {
                // Once at least one second has passed, delay is the average gap: 25 frames over
                // 1000 ms gives 40 ms and fps 25. The window then restarts at the current time.
                float delay = diffCallTime / fpscounter;
                fps = 1000 / delay;
                startCallTime = endCallTime;
                fpscounter = 0;
            }
        }
        // No analysis until the model has loaded (status 0) and while the activity is stopped.
        if (modelStatus != 0) {
            return;
        }
        if (!isStarted) {
            return;
        }
        // A clock refresh every 15 frames, at counts 30, 45, 60 and so on.
        if (count % 15 == 0) {
            Message msg1 = new Message();
            msg1.what = PEOPLE_MSG_TIME;
            handler.sendMessage(msg1);
        }
        // Skips analysis while a clear-cache reload is in progress.
        if (isClearCache) {
            return;
        }
        // Only even counts are analysed. Because setValue tests the same count, its multiple-of-15
        // test passes only at multiples of 30 and its multiple-of-3 test only at multiples of 6.
        if (Constant.isOpenCamera || cameraHelper != null) {
            if (count % 2 == 0) {
                result(nv21, previewSize);
            }
        }
    }

    private void result(byte[] nv21, Size previewSize) {
        // A local value that hides the startTime field; the elapsed milliseconds cover the native
        // call and the log line and are passed to setValue as s.
        long startTime = System.currentTimeMillis();
        // The frame is passed with its width, its height and the data rotation from the IR camera
        // config.
        DetectorResult detectorResult = sdmDetector.jniResult(nv21, previewSize.getWidth(), previewSize.getHeight(), CameraConfigTools.getInstance().getIRCameraConfig().getDataRotation());
        Logger.d("msg：" + detectorResult);
        long endTime = System.currentTimeMillis();
        // Only a result that reports a margin can set faceView's margins, and setCanvas accepts
        // only the first such result.
        if (detectorResult.getLeft_margin() != 0 || detectorResult.getRight_margin() != 0) {
            setCanvas(detectorResult.getLeft_margin(), detectorResult.getRight_margin());
        }
        // Both branches call setValue the same way; only the isNoFaceView flag that setValue reads
        // differs.
        if (detectorResult.isHave_face()) {
            isNoFaceView = false;
            setValue(detectorResult, (endTime - startTime) + "ms");
        } else {
            isNoFaceView = true;
            setValue(detectorResult, (endTime - startTime) + "ms");
        }
    }

    /**
     * Throttles UI work: it posts the reading to handler on some frames and redraws the face box
     * on others, with s not used by the shown body.
     */
    private void setValue(DetectorResult detectorResult, String s) {
        // Reached only on even counts, so a reading is posted at count 30, 60, 90 and so on.
        if (count % 15 == 0) {
            Message message = new Message();
            // Reads the spo2 view's current text to choose the message kind.
            String spo2Text = spo2.getText().toString();
            // spo2 shows "0.0" once a faceless result has been shown in full.
            if (isNoFaceView && spo2Text.equals("0.0")) {
                message.what = NO_PEOPLE_MSG;
            } else {
                message.what = PEOPLE_MSG;
            }
            message.obj = detectorResult;
            Logger.d("==:" + detectorResult.getCode());
            handler.sendMessage(message);
        }
        // The face box is redrawn every sixth frame (counts 30, 36, 42...), more often than the
        // readings change.
        if (count % 3 == 0) {
            faceView.setRect(detectorResult.getFaceRect());
            faceView.postInvalidate();
        }
    }

    /**
     * Builds and starts the camera helper from the IR camera config; called only after permission
     * is confirmed and right after initModel.
     */
    private void initCamera() {
        boolean isMirror = false;
        boolean isCamera2Api = false;
        CameraConfigTools instance = CameraConfigTools.getInstance();
        // For this one device type mirroring stays off whatever the config says.
        if (DevicesType.BYD.getType() == Constant.devicesType) {

        } else {
            isMirror = instance.getIRCameraConfig().isMirror();
        }
        // 相机类型为0或1时使用camera1接口
        if (instance.getIRCameraConfig().getCameraType() == 1 || instance.getIRCameraConfig().getCameraType() == 0) {
            isCamera2Api = false;
        } else {
            isCamera2Api = true;
        }
        // Both helpers get pictureSize as minimum, maximum and preview size, pinning the preview
        // resolution; only the Camera2 helper is built with isPreview(true). Rotation comes from
        // the display rotation at build time.
        if (isCamera2Api) {
            cameraHelper = new Camera2Helper.Builder().cameraListener(this).maxPreviewSize(new Point(pictureSize.x, pictureSize.y)).minPreviewSize(new Point(pictureSize.x, pictureSize.y)).specificCameraId(CameraConfigTools.getInstance().getIRCameraConfig().getCameraId() + "").context(getApplicationContext()).isPreview(true).rotation(getWindowManager().getDefaultDisplay().getRotation()).previewOn(textureView).arithmeticType(1).isMirror(isMirror).previewSize(new Point(pictureSize.x, pictureSize.y)).build();
        } else {
            cameraHelper = new Camera1Helper.Builder().cameraListener(this).maxPreviewSize(new Point(pictureSize.x, pictureSize.y)).minPreviewSize(new Point(pictureSize.x, pictureSize.y)).specificCameraId(CameraConfigTools.getInstance().getIRCameraConfig().getCameraId() + "").context(getApplicationContext()).isPreview(false).rotation(getWindowManager().getDefaultDisplay().getRotation()).previewOn(textureView).arithmeticType(1).isMirror(isMirror).previewSize(new Point(pictureSize.x, pictureSize.y)).build();
        }
        // After start, frames arrive at onPreview through the listener passed as this.
        cameraHelper.start();
    }

    /**
     * Binds the reading fields to the layout for the current orientation, so it must run again
     * after a rotation before handler writes to them.
     */
    public void initView() {
        this.itemVertical = findViewById(R.id.item_vertical);
        itemHorizontal = findViewById(R.id.item_horizontal);
        tvToast = findViewById(R.id.tv_toast);
        // 当前方向所用的布局
        View activeView;
        // tvToast is cleared in every branch; only the choice of activeView depends on
        // orientation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            activeView = this.itemVertical;
            if (DevicesType.PHONE.getType() == Constant.devicesType) {
                tvToast.setText("");
            } else {
                tvToast.setText("");
            }
        } else {
            tvToast.setText("");
            activeView = itemHorizontal;
        }
        // These two are always taken from the horizontal layout, whatever activeView is.
        linearHrvBrFace = itemHorizontal.findViewById(R.id.linear_hrv_br_face);
        brFace = itemHorizontal.findViewById(R.id.br_face);
        lineTab = activeView.findViewById(R.id.line_tab);
        hr = activeView.findViewById(R.id.hr);
        hSnr = activeView.findViewById(R.id.hr_snr);
        haveFace = activeView.findViewById(R.id.have_face);
        stress = activeView.findViewById(R.id.stress);
        stressSnr = activeView.findViewById(R.id.stress_snr);
        relax = activeView.findViewById(R.id.relax);
        spo2 = activeView.findViewById(R.id.spo2);
        bpH = activeView.findViewById(R.id.bp_h);
        bpL = activeView.findViewById(R.id.bp_l);
        healthHint = activeView.findViewById(R.id.health_hint);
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
        resilentIndex = activeView.findViewById(R.id.resilent_index);
        linearSpo2 = activeView.findViewById(R.id.linear_spo2);
        linearBpH = activeView.findViewById(R.id.linera_bp_h);
        linearBpL = activeView.findViewById(R.id.linear_bp_l);
        linearBpChange = activeView.findViewById(R.id.linear_bp_change);
        linearDeltaBp = activeView.findViewById(R.id.linear_delta_bp);
        tvEmotion = activeView.findViewById(R.id.tv_emotion);
        tvAge = activeView.findViewById(R.id.tv_age);
        tvSex = activeView.findViewById(R.id.tv_sex);
        // The hint icon and the settings icon both show the usage text in the shared full-screen
        // dialog; rebinding replaces the earlier listeners.
        healthHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] hint = getResources().getStringArray(R.array.ir_health_hint);
                showFullDialog(hint, "使用说明");
            }
        });
        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] hint = getResources().getStringArray(R.array.ir_health_hint);
                showFullDialog(hint, "使用说明");
            }
        });
    }


    /**
     * 获取CAMERA动态权限
     */
    public void autoObtainCameraPermission() {
        // Both camera and storage read permission must already be held; otherwise the request
        // result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initModel();
            initCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, ACTION_REQUEST_PERMISSIONS);
        }
    }

    /**
     * 加载IR模型配置
     */
    private void initModel() {
        // Loads the IR model with algorithm type 1 and 15 fps.
        this.initModelConfig(IRCONFIG, 1, 15);
    }

    /**
     * 初始化算法模型
     *
     * @param sConfig 配置文件路径
     * @param algType 算法类型
     * @param fps     相机的fps
     * @return 模型加载状态，0为成功
     */
    private int initModelConfig(String sConfig, int algType, int fps) {
        // The returned status is stored in modelStatus, which opens the frame gate in onPreview
        // only when it is 0.
        modelStatus = sdmDetector.jniInit(IRCONFIG, algType, 15);
        // The detector's parameters go to faceView, and drawing of the face box is turned on.
        NativeParam param = sdmDetector.jinNativeParam();
        // 设置结构体
        faceView.setNativeParam(param);
        // 是否绘制人脸框
        faceView.setShowRect(true);
        // Clears the clear-cache flag whatever the load result was; with a failed load, frames
        // stay blocked by modelStatus instead.
        isClearCache = false;
        Toast.makeText(this, modelStatus == 0 ? "Model loading succeeded" : "Model loading failure", Toast.LENGTH_SHORT).show();
        Logger.d("rgb算法sdk加载完成modelStatus：" + modelStatus + " algType:" + algType + " fps:" + fps);
        return modelStatus;
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCameraError(Exception e) {
    }

    @Override
    public void onFaceDetection(Rect[] rects) {
    }

    /**
     * 长按事件，切换日志显示
     */
    @Override
    public boolean onLongClick(View v) {
        // Toggles the debug log view and flips Constant.ISDEBUG; being static, the flag keeps its
        // value after this activity closes.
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
        // Before the camera exists, rotation is ignored here; onGlobalLayout then sets things up
        // with the new sizes.
        if (cameraHelper == null) {
            return;
        }
        // Views are looked up again and initView rebinds every reading field to the layout now
        // shown, so later handler writes go to visible views.
        orientation = newConfig.orientation;
        textureView = findViewById(R.id.texture_preview);
        faceView = findViewById(R.id.face_rect_view);
        relativeLayout = findViewById(R.id.relative_layout);
        setOrientationShow(orientation);
        setOrientation(orientation);
        // 初始化view
        initView();
        setIrText();
        // 根据view刷新. The previous rotation's listener is replaced, so only one runs per layout.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(canvasSizeListener);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(canvasSizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                faceView.setCanvasWidth(textureView.getWidth());
                faceView.setCanvasHeight(textureView.getHeight());
            }
        });
    }

    /**
     * Shows the layout for the given orientation and shows only the clear-cache button that
     * belongs to it.
     */
    private void setOrientationShow(int rotation) {
        switch (rotation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏，显示竖屏布局
                itemHorizontal.setVisibility(View.GONE);
                itemVertical.setVisibility(View.VISIBLE);
                // Non-phone portrait screens get a 300 px top padding; landscape resets it to
                // zero.
                if (Constant.devicesType != DevicesType.PHONE.getType()) {
                    relativeLayout.setPadding(0, 300, 0, 0);
                }
                clearCache1.setVisibility(View.VISIBLE);
                clearCache.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:    //横屏，显示横屏布局
                itemVertical.setVisibility(View.GONE);
                itemHorizontal.setVisibility(View.VISIBLE);
                relativeLayout.setPadding(0, 0, 0, 0);
                clearCache.setVisibility(View.VISIBLE);
                clearCache1.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(View view) {
        // Does nothing before the camera helper exists.
        if (cameraHelper != null) {
            cameraHelper.switchCamera();
        }
    }

    private void setOrientation(int orientation) {
        // BYD设备按横竖屏使用固定分辨率
        if (DevicesType.BYD.getType() == Constant.devicesType || DevicesType.BYD_1.getType() == Constant.devicesType) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Both sizes are 864x480; the field is pointed at these objects rather than
                // copied.
                pictureSize = verticalSize;
            } else {
                pictureSize = horizontalSize;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first start comes from initCamera, because cameraHelper is still null at the first
        // onResume; this only restarts a helper stopped in onPause, and only when
        // Constant.isOpenCamera is false.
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
        // Only the request made by autoObtainCameraPermission is handled.
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            // Every entry must be granted; an empty grantResults array leaves isAllGranted true
            // and continues to initModel and initCamera.
            for (int grantResult : grantResults) {
                isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllGranted) {
                initModel();
                initCamera();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private TextView tvMessage;
    private TextView tvAge;
    private TextView tvSex;
    private TextView tvEmotion;
    private ImageView tvSetting;
    private ImageView btnBack;
    private ImageView btnBack1;
    private PopWindowAdapter popWindowAdapter;
    private TextView tvPopTitle;

    /**
     * Builds a new plain dialog on each call.
     */
    private void showDialog(String[] contents) {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialog_layout = layoutInflater.inflate(R.layout.dialog_hint_window, null, false);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialog_layout).create();
        TextView tvMessage = dialog_layout.findViewById(R.id.tv_message);
        String s = "";
        // Each entry is followed by a newline, so {"a","b"} becomes "a\nb\n".
        for (int i = 0; i < contents.length; i++) {
            s = s + contents[i] + "\n";
        }
        tvMessage.setText(s);
        dialog.show();
        // Width is set after show, using integer math: a 1080 px screen gives 1080/4*3 = 810 px.
        dialog.getWindow().setLayout(ScreenUtils.getScreenWidth(this) / 4 * 3, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    private TextView tvToast;
    private TextView cmcrTitle;

    /**
     * Builds the popup only on the first call; later calls use showFullDialog instead.
     */
    private void showDialog1(String[] contents, String title) {
        if (popupWindow == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View popLayout = inflater.inflate(R.layout.dialog_hint_full_window, null);
            if (Constant.devicesType == DevicesType.PHONE.getType()) {
                rootview = LayoutInflater.from(this).inflate(R.layout.activity_i_r_phone, null);
            } else {
                rootview = LayoutInflater.from(this).inflate(R.layout.activity_i_r, null);
            }
            popWindowAdapter = new PopWindowAdapter(contents, this, new PopWindowAdapter.onClickListenerItemAdapter() {
                @Override
                public void onItemClick(View view) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            popupWindow = new PopupWindow(this);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setContentView(popLayout);
            // Alpha 1 also clears any dimming behind the window.
            setWindowAlpha(1.0f);
            popupWindow.setFocusable(false);//触摸设为true时返回事件会被PopupWindow拦截
            popupWindow.setOutsideTouchable(true);//点击外部可取消
            LinearLayout llPop = popLayout.findViewById(R.id.linearLayout);
            tvPopTitle = popLayout.findViewById(R.id.tv_pop_title);
            tvPopTitle.setText(title);
            RecyclerView recyclerView = popLayout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager;
            layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(popWindowAdapter);
            recyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            llPop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // rootview is passed to showAtLocation as the anchor, with the popup at the top edge.
            popupWindow.showAtLocation(rootview, Gravity.TOP, 0, 0);
        } else {
            showFullDialog(contents, title);
        }
    }

    /**
     * Values outside 0 to 1 are ignored; 1 clears the dim flag, and anything lower sets it along
     * with the alpha.
     */
    private void setWindowAlpha(float bgAlpha) {
        if (bgAlpha < 0f) return;
        if (bgAlpha > 1f) return;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = bgAlpha;
        if (bgAlpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setAttributes(layoutParams);
    }


    /**
     * Creates one full-screen dialog on first use and keeps it in the dialog field; later calls
     * only change its title and list and show it again.
     */
    private void showFullDialog(String[] contents, String title) {
        if (dialog == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View dialog_layout = layoutInflater.inflate(R.layout.dialog_hint_full_window, null, false);
            dialog = new AlertDialog.Builder(this, R.style.transcutestyle).setView(dialog_layout).create();
            // Full-screen flag and screen-sized layout make the dialog cover the whole display.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setLayout(ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this));
            LinearLayout llPop = dialog_layout.findViewById(R.id.linearLayout);
            tvPopTitle = dialog_layout.findViewById(R.id.tv_pop_title);
            tvPopTitle.setText(title);
            RecyclerView recyclerView = dialog_layout.findViewById(R.id.recycler_view);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
            linearLayoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager1);
            // Tapping a list item or the container dismisses the dialog and hides the navigation
            // bar again, as closing the dialog can bring the bar back.
            popWindowAdapter = new PopWindowAdapter(contents, this, new PopWindowAdapter.onClickListenerItemAdapter() {
                @Override
                public void onItemClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    hideNavigationBar();
                }
            });
            recyclerView.setAdapter(popWindowAdapter);
            llPop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    hideNavigationBar();
                }
            });
            // Except on TV devices, the dialog re-applies immersive sticky flags whenever the
            // system bars become visible.
            if (DevicesType.TV.getType() != Constant.devicesType) {
                dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // 显示的时候再次隐藏虚拟按键
                        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View
                                .SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        hideNavigationBar();
                    }
                });
            }
            dialog.show();
        } else {
            // The reuse path does not rebuild views: title and adapter contents are swapped in
            // place.
            tvPopTitle.setText(title);
            popWindowAdapter.setArray(contents);
            dialog.show();
        }
    }

    /**
     * Below KitKat only the hide-navigation flag is set, since the immersive flag needs API 19;
     * newer versions get the full immersive set, which keeps the bars hidden until the user
     * swipes.
     */
    private void hideNavigationBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
