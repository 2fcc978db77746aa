/*
 * Runs a live camera measurement screen. Once the preview TextureView is laid out and camera and
 * storage permissions are granted, it loads SdmDetector with Constant.IRCONFIG and starts
 * Camera1Helper on camera "1" at 640x480. Each preview frame arrives in onPreview, which tracks
 * the callback rate and the clock and, on even frames, passes the NV21 bytes to jniResult.
 * setValue writes results into the panel chosen by screen orientation on every 30th frame and
 * moves the face box on every call. The shared count field paces all of this, and modelStatus must
 * be 0 before any frame is analysed.
 */
package com.app.cmcross.activity;

import android.Manifest;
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
import android.util.Log;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.app.cmcr.aidetect.DetectorResult;
import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.BaseActivity;
import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.camera.camera1.Camera1Helper;
import com.app.cmcross.util.UtilHelper;
import com.app.cmcross.view.FaceView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XunFeiActivity extends BaseActivity implements ICameraListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {
    private static final String TAG = "XunFeiActivity";
    private FaceView faceView;

    private TextView tvFps;
    private TextView tvDeltaBp;
    private TextView tvTime;
    private TextView tvMsg;
    private TextView stress,copyrightTxt;
    private TextView stressSnr;
    View linearStatus;
    View linearSpo2;
    View linearDeltaBp;
    View linearHrvBrFace;
    private TextView tvBpChange;
    private TextView relax;
    private TextView brFace;
    private TextView haveFace;
    private TextView spo2;
    private TextView hr;
    private TextView hSnr;
    private TextView hrv;
    private TextView bpL,tvActiveLevel;//血压
    private TextView bpH;
    private ImageButton ibSwitchCamera;
    View linearBpH, linearBpChange;
    View linearBpL;
    View lineTab;
    private static final int MSG_RES_CHANGE = 17;
    private static final int MSG_RES_FACE = 18;
    private static final int PEOPLE_MSG = 0x01;
    private static final int ACTION_REQUEST_PERMISSIONS = 2;
    private Handler pyResultHandle;
    private ICamera cameraHelper;
    /**
     * 预览尺寸
     */
    private Point pictureSize = new Point(640, 480);


    private View itemHorizontal;
    private View itemVertical;
    private Button btnBack;
    private TextureView textureView;
    private Point horizontalSize = new Point(640, 480);
    private Point verticalSize = new Point(480, 640);
    private String IR_CAMERA_ID;
    private TextView debugLog;
    private ImageView clearCache;
    int time = 0;
    /**
     * Holds getConfiguration().orientation, which initView compares with ORIENTATION_PORTRAIT to
     * choose a panel.
     */
    private int orientation = 0;//旋转角度
    private SdmDetector sdmDetector = new SdmDetector();
    /**
     * Callback count and window start time for the rate shown in tvFps. Both are reset every five
     * seconds in onPreview.
     */
    private int fpscounter = 0;
    private long startCallTime = 0;
    private long endCallTime = 0;
    private TextView tvPressureIndex, tvCardiovascularRisk,tvPhyAge;
    /**
     * Callbacks per second over the last full window. It stays 0 until the first five-second
     * window closes.
     */
    float fps = 0;

    /**
     * Any value other than 0 makes onPreview skip detection. It starts at -2, so frames are
     * ignored until initModel succeeds.
     */
    private int modelStatus = -2;
    private TextView tvStatus,tvAge,tvSex,tvEmotion;
    /**
     * Frame counter shared by onPreview and setValue. Even values run detection, and multiples of
     * 30 refresh the panel and the clock.
     */
    private int count = 0;
    /**
     * Must stay above 30: the modulus in setValue divides by updateInterval - 30, so 30 throws
     * ArithmeticException. At 60 the divisor is 30, the same as the outer check, so age, sex and
     * emotion update on every refresh.
     */
    private int updateInterval = 60;
    /**
     * Consecutive detections without a face. After more than faceTime of them (61 detections,
     * about 122 frames), setValue receives an empty result.
     */
    private int lastFaceTime = 0;
    private int faceTime = 60;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xun_fei);
        // The same id string selects the camera in initCamera and is parsed as an int for
        // faceView.init.
        IR_CAMERA_ID = "1";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮
        faceView = findViewById(R.id.face_rect_view);
        copyrightTxt = findViewById(R.id.copyright_txt);
        copyrightTxt.setVisibility(View.GONE);
        textureView = findViewById(R.id.texture_preview);
        clearCache = findViewById(R.id.clear_cache);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sdmDetector.stop();
                // stop leaves the detector uninitialised; loaded again, it starts afresh.
                initModel();
            }
        });
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTime = findViewById(R.id.tv_time);
        ibSwitchCamera = findViewById(R.id.ib_switch_camera);
        ibSwitchCamera.setOnLongClickListener(this);
        orientation = getResources().getConfiguration().orientation;
        initView();
        // The camera opens on the first layout, when textureView has its size.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Binds the value views from the panel for the current orientation and shows only that panel.
     */
    private void initView() {
        itemVertical = findViewById(R.id.item_vertical);
        itemHorizontal = findViewById(R.id.item_horizontal);
        View panel = orientation == Configuration.ORIENTATION_PORTRAIT ? itemVertical : itemHorizontal;
        itemVertical.setVisibility(panel == itemVertical ? View.VISIBLE : View.GONE);
        itemHorizontal.setVisibility(panel == itemHorizontal ? View.VISIBLE : View.GONE);
        hr = panel.findViewById(R.id.hr);
        hSnr = panel.findViewById(R.id.hr_snr);
        haveFace = panel.findViewById(R.id.have_face);
        stress = panel.findViewById(R.id.stress);
        stressSnr = panel.findViewById(R.id.stress_snr);
        relax = panel.findViewById(R.id.relax);
        spo2 = panel.findViewById(R.id.spo2);
        bpH = panel.findViewById(R.id.bp_h);
        bpL = panel.findViewById(R.id.bp_l);
        brFace = panel.findViewById(R.id.br_face);
        hrv = panel.findViewById(R.id.hrv);
        tvFps = panel.findViewById(R.id.fps);
        tvBpChange = panel.findViewById(R.id.tv_bp_change);
        tvDeltaBp = panel.findViewById(R.id.tv_delta_bp);
        tvMsg = panel.findViewById(R.id.msg);
        tvStatus = panel.findViewById(R.id.tv_status);
        debugLog = panel.findViewById(R.id.debug_log);
        tvEmotion = panel.findViewById(R.id.tv_emotion);
        tvAge = panel.findViewById(R.id.tv_age);
        tvSex = panel.findViewById(R.id.tv_sex);
    }

    /**
     * The model loads before the camera starts, so modelStatus is final when frames arrive.
     */
    private void autoObtainCameraPermission() {
        // Both CAMERA and READ_EXTERNAL_STORAGE must be granted. Otherwise both are requested
        // together, and onRequestPermissionsResult continues the sequence.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initModel();
            initCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, ACTION_REQUEST_PERMISSIONS);
        }
    }

    private void initModel() {
        // Loads the detector with the IR config path. A status of 0 means success and is the only
        // value that lets onPreview analyse frames.
        modelStatus = sdmDetector.jniInit(Constant.IRCONFIG, 1, 15);
        Toast.makeText(this, modelStatus == 0 ? "初始化成功" : "初始化失败", Toast.LENGTH_SHORT).show();
    }

    private void initCamera() {
        // The maximum, minimum and requested preview sizes are all set to pictureSize, which pins
        // the preview to 640x480.
        cameraHelper = new Camera1Helper.Builder()
                .cameraListener(this)
                .maxPreviewSize(new Point(pictureSize.x, pictureSize.y))
                .minPreviewSize(new Point(pictureSize.x, pictureSize.y))
                .specificCameraId(IR_CAMERA_ID)
                .context(getApplicationContext())
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .previewOn(textureView)
                .arithmeticType(1)
                .previewSize(new Point(pictureSize.x, pictureSize.y))
                .build();
        cameraHelper.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            for (int grantResult : grantResults) {
                // Every result must be granted. A single denial shows the toast and leaves the
                // model and camera unstarted.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Camera and detector are stopped together, and only if the camera was created.
        if (cameraHelper != null) {
            cameraHelper.stop();
            sdmDetector.stop();
        }
    }

    @Override
    public void onPreview(byte[] nv21, Size previewSize) {
        //统计回调次数
        fpscounter++;
        // The first frame only opens the window. Once 5000 ms or more have passed, fps = 1000 /
        // (ms per frame): 150 callbacks over 5000 ms give 33.3 ms each, so fps is 30. The window
        // then restarts.
        if (startCallTime == 0) {
            endCallTime = startCallTime = System.currentTimeMillis();
        } else {
            //开始计算时间差
            endCallTime = System.currentTimeMillis();
            long timeDiff = endCallTime - startCallTime;
            if (timeDiff >= 5 * 1000) {
                //若超过5000ms,则重新计算次数,并将起始时间段置为当前
                fps = 1000 / ((float) timeDiff / fpscounter);
                startCallTime = endCallTime;
                fpscounter = 0;
            }
        }
        // The clock refreshes every 30th callback. This runs before the null and model checks, so
        // the clock keeps ticking while detection is off.
        if (count % 30 == 0) {
            //获取系统当前时间
            Date now = new Date();
            //设置格式化格式
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss  E");
            //格式化系统时间,结果为String类型
            String time = format.format(now);
            //显示时间
            tvTime.setText(time);
        }

        //是否有接收到图像数据
        if (nv21 == null) return;
        // Frames still count toward fps and the clock, but nothing is analysed until the model has
        // loaded with status 0.
        if (modelStatus != 0) {
            return;
        }

        // Only even counts are analysed, which halves the detector calls. While no face is found,
        // the last values stay on screen until lastFaceTime exceeds faceTime. After that, each
        // faceless detection pushes a new DetectorResult and the panel shows what that holds.
        if (count % 2 == 0) {
            DetectorResult dr = sdmDetector.jniResult(nv21, previewSize.getWidth(), previewSize.getHeight(), true);
            if (dr.isHave_face()) {
                lastFaceTime = 0;
                setValue(dr, "ir算法");
            } else {
                lastFaceTime++;
                if (lastFaceTime > faceTime) {
                    DetectorResult drResult = new DetectorResult();
                    setValue(drResult, "ir算法");
                }
            }
        }
        count++;
        // The wrap keeps count far from int overflow: it drops from 10,000,001 to 0.
        if (count > 10000000)
            count = 0;
    }

    private void setValue(DetectorResult dr, String sign) {
        // Text changes only when count is a multiple of 30. setValue is reached only on even
        // counts, so that is every 15th detection. The face box below is updated on every call.
        if (count % 30 == 0) {
            String sinr = new DecimalFormat("##0.0").format(dr.getHr_snr());
            haveFace.setText(dr.isHave_face() ? "检测到人脸" : "未检测到人脸");
            // An SNR of -3 prints as "-3" instead of "-3.0". Other values keep one decimal place.
            hSnr.setText(sinr.equals("-3.0") ? "-3" : sinr);
            stress.setText(dr.getStress());
            stressSnr.setText(dr.getStress_snr() + "");
            relax.setText(dr.getRelax() + "");
            spo2.setText(dr.getSpo2());
            hrv.setText(dr.getHrv());
            bpH.setText(dr.getBp_h());
            bpL.setText(dr.getBp_l());
            tvDeltaBp.setText(dr.getDelta_bp());
            tvBpChange.setText(dr.getHrv_change());
            tvMsg.setText(UtilHelper.toMsg(dr.getCode()));
            brFace.setText(dr.getBr_face());
            tvStatus.setText(UtilHelper.getInstantStatus((int)dr.getInstant_status()));
            if (count % (updateInterval - 30) == 0){
                // Sex code 1 shows 女, and every other code shows 男.
                tvSex.setText(dr.getSex() == 1?"女":"男");
                tvEmotion.setText(UtilHelper.cMEmotionLevel(dr.getEmotion()));
                tvAge.setText(UtilHelper.toAge(dr.getAge()));
            }
            DecimalFormat df = new DecimalFormat("##0");
            String fps_ = df.format(dr.getFps_());
            // Shows the detector's own rate rounded to a whole number, followed by the callback
            // rate measured in onPreview.
            tvFps.setText(fps_ + "  " + fps);
            if (dr.isHave_face()) {
                // getColor(int) exists only from API 23, so older devices keep the colours set in
                // the layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    haveFace.setTextColor(getColor(R.color.chartreuse));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    haveFace.setTextColor(getColor(R.color.value_red));
            }
            // Above 0.12 SNR, the heart-rate views turn green and hrv is overwritten with
            // getHrv_change. Otherwise they turn red and hrv keeps getHrv.
            if (dr.getHr_snr() != -3 && dr.getHr_snr() > 0.12) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hr.setTextColor(getColor(R.color.chartreuse));
                    hSnr.setTextColor(getColor(R.color.chartreuse));
                }
                hrv.setText(dr.getHrv_change() + "");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hr.setTextColor(getColor(R.color.value_red));
                    hSnr.setTextColor(getColor(R.color.value_red));
                }
            }
            hr.setText(dr.getHr());
            haveFace.setText(dr.isHave_face() ? "检测到人脸" : "未检测到人脸");
        }

        // Face coordinates are truncated to int. postInvalidate queues the redraw on the UI
        // thread, so it can be called from whichever thread delivers frames.
        Rect rect = new Rect();
        rect.top = (int) dr.getFaceTop();
        rect.bottom = (int) dr.getFaceBottom();
        rect.left = (int) dr.getFaceLeft();
        rect.right = (int) dr.getFaceRight();

        faceView.setRect(rect);
        faceView.postInvalidate();
    }

    @Override
    public boolean onLongClick(View view) {
        // Visibility follows the flag's old value, before the flip: when the flag is true, the log
        // is hidden and the flag becomes false. The flag is static, so its state outlives this
        // activity.
        if (Constant.ISDEBUG){
            debugLog.setVisibility(View.GONE);
            Toast.makeText(this, "关闭日志", Toast.LENGTH_SHORT).show();
        }else {
            debugLog.setVisibility(View.VISIBLE);
            Toast.makeText(this, "打开日志", Toast.LENGTH_SHORT).show();
        }
        Constant.ISDEBUG = !Constant.ISDEBUG;
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Created on the thread that constructs the activity, so messages are handled on that thread.
     * A PEOPLE_MSG must carry a JSONObject with "emotion", a "gender" object with "value", and an
     * "age" object with an integer "value".
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PEOPLE_MSG:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    Log.v("http：succeed", jsonObject.toJSONString());
                    JSONObject emotion = jsonObject.getJSONObject("emotion");
                    String gender = jsonObject.getJSONObject("gender").getString("value");
                    int age = jsonObject.getJSONObject("age").getInteger("value");
                    setPeople(gender, age, emotion);
                    break;
            }
        }
    };

    private void setPeople(String gender, int age, JSONObject emotion) {
        // Only the exact string "Female" maps to 女; any other gender text shows 男. The age line
        // shows the category text followed by the raw number.
        tvSex.setText(gender.equals("Female") ? "女" : "男");
        // getMaxValue reduces the emotion object to one value before it is turned into a level
        // label.
        tvEmotion.setText(UtilHelper.cMEmotionLevel(UtilHelper.getMaxValue(emotion)));
        tvAge.setText(UtilHelper.toAge(age) + "  " + age);
    }

    /**
     * The camera lifecycle, error and face-detection callbacks do nothing here; only onPreview is
     * used.
     */
    @Override
    public void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraError(Exception e) {

    }

    @Override
    public void onFaceDetection(Rect[] faces) {

    }

    @Override
    public void onGlobalLayout() {
        // Runs once, now that textureView has its laid-out size for the face view.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Maps from the 640x480 preview to the TextureView's laid-out width and height.
        faceView.init(true, pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(), 0, Integer.valueOf(IR_CAMERA_ID));
        faceView.setShowRect(true);
        // Starts the permission, model and camera sequence only if no camera exists yet.
        if (cameraHelper == null) {
            autoObtainCameraPermission();
        }
    }
}
