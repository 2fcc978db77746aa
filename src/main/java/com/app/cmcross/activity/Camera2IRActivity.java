/*
 * Runs a live infrared-camera measurement screen. After the first layout it asks for camera and
 * storage permission, initializes the native SdmDetector, then opens the IR camera through
 * Camera2Helper onto a TextureView. Each NV21 preview frame reaches onPreview, which keeps a
 * running fps figure and feeds the FaceView overlay. Once the detector is ready and a warm-up has
 * passed, it also runs detection on every other frame. Results go to the main thread as Handler
 * messages and fill the text views of whichever panel, vertical or horizontal, initView last
 * bound, with the frame counter count and the status modelStatus throttling all of it.
 */
package com.app.cmcross.activity;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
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
import com.app.cmcr.aidetect.NativeParam;
import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.BaseActivity;
import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.camera.camera2.Camera2Helper;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.NV21ToBitmap;
import com.app.cmcross.util.UtilHelper;
import com.app.cmcross.view.FaceView;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Camera2IRActivity extends BaseActivity implements ICameraListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {
    private static final String TAG = "Camera1Activity";
    private static final int ACTION_REQUEST_PERMISSIONS = 0x002;
    private String IR_CAMERA_ID;
    private static final int MSG_RES_CHANGE=0x0011;
    private static final int MSG_RES_FACE=0x0012;
    /**
     * Used as minimum, maximum and requested preview size, so the camera is pinned to 1280x720,
     * and also as the frame size given to the FaceView.
     */
    private Point pictureSize = new Point(1280, 720);
    private ICamera cameraHelper;

    private TextureView textureView;
    private FaceView faceView;
    private Button btnBack;
    int time = 0;
    /**
     * At creation initView binds the horizontal panel.
     */
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;
    private int fpscounter = 0;
    private long startCallTime = 0;
    private long endCallTime = 0;
    float fps = 0;

    private static final int PEOPLE_MSG = 1;
    private static final int PEOPLE_MSG_TIME = 2;
    private static final int PEOPLE_MSG_PFS = 3;
    private TextView tvTime;
    private ImageView clearCache;

    private ImageButton ibSwitchCamera;


    private SdmDetector sdmDetector;
    /**
     * Kept so the next configuration change can remove the listener it added before adding a new
     * one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener canvasSizeListener;

    /**
     * -2 means not initialized; afterwards it holds the jniInit return value, and onPreview runs
     * detection only while it is 0.
     */
    private int modelStatus = -2;

    private TextView tvPhyAge;
    private TextView tvPressureIndex;
    private TextView tvActiveLevel;
    private TextView tvCardiovascularRisk;

    /**
     * Frame counter read by every throttling modulus in onPreview and setValue; it only advances
     * once the detector is ready.
     */
    private int count = 0;
    private int updateInterval = 60;
    private int lastFaceTime = 0;
    private int faceTime = 60;
    Bitmap bitmap = null;

    private TextView tvStatus;

    View linearSpo2, linearBpH, linearBpL, linearBpChange, linearDeltaBp, linearHrvBrFace, linearStatus, lineTab;

    NV21ToBitmap nv21ToBitmap;

    private TextView  tvEmotion, tvAge, tvSex;

    private TextView haveFace, brFace, hr, hSnr, stress, stressSnr, relax, spo2, hrv, bpH, bpL, tvBpChange, tvDeltaBp, tvMsg, debugLog, tvFps;
    private View itemVertical, itemHorizontal;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2_i_r);
        // Only phone-type devices are locked to portrait here.
        if (Constant.devicesType == DevicesType.PHONE.getType()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //防止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sdmDetector = new SdmDetector();

        nv21ToBitmap = new NV21ToBitmap(this);

        // The IR camera id comes from the shared camera configuration and is kept as a string, the
        // form specificCameraId takes.
        IR_CAMERA_ID = String.valueOf(CameraConfigTools.getInstance().getIRCameraConfig().getCameraId());


        faceView = findViewById(R.id.face_rect_view);


        // Must run before setOrientationShow and setIrText, which use the panel views it binds.
        initView();

        tvTime = findViewById(R.id.tv_time);

        textureView = findViewById(R.id.texture_preview);
        clearCache = findViewById(R.id.clear_cache);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status drops to -2 before the detector stops, so frames arriving during the
                // restart return early; initModelConfig then stores the new jniInit status.
                modelStatus = -2;
                sdmDetector.stop();
                initModelConfig(Constant.IRCONFIG, 1, 15);
            }
        });
        ibSwitchCamera = findViewById(R.id.ib_switch_camera);
        ViewTreeObserver observer = textureView.getViewTreeObserver();
        // Camera setup waits for the first layout pass because initCamera hands the TextureView's
        // measured width and height to the FaceView.
        observer.addOnGlobalLayoutListener(this);

        ibSwitchCamera.setOnLongClickListener(this::onLongClick);

        setOrientation(orientation);
        setOrientationShow(orientation);
        setIrText();
    }


    @Override
    public void onGlobalLayout() {
        // Removing itself makes this a one-time hook, and the null check keeps a later pass from
        // building a second camera.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (cameraHelper == null) {
            autoObtainCameraPermission();
        }

    }


    @Override
    public void onPreview(byte[] nv21, Size previewSize) {

        // Counted on every frame, including frames skipped later, so fps measures camera delivery
        // rather than detection.
        fpscounter++;

        if (startCallTime == 0) {
            //第一次调用
            startCallTime = System.currentTimeMillis();
            endCallTime = startCallTime;
        } else {
            endCallTime = System.currentTimeMillis();
            //每间隔1S统计一次
            if (endCallTime - startCallTime >= 1000) {
                // The elapsed time is divided by the frame count in long arithmetic before the
                // float division: 1020 ms over 30 frames gives 34 ms per frame, so fps is 1000/34,
                // about 29.4. fpscounter is at least 1 because it was just incremented.
                fps = 1000.0f / ((endCallTime - startCallTime) / fpscounter);
                fpscounter = 0;
                startCallTime = endCallTime;
            }
        }

        // Until the detector is ready count stays 0, so this overlay refresh and the time message
        // below fire on every frame; afterwards only on every third and every thirtieth count.
        if (count%3==0){
            //添加人像
            faceView.setNv21(nv21);
            faceView.postInvalidate();
        }


        if (count%30==0){
            Message msg = new Message();
            msg.what = PEOPLE_MSG_TIME;
            handler.sendMessage(msg);
        }



        Log.d(TAG, "onPreview: fps is"+fps);
        // Neither a null buffer nor a detector that is not ready advances count, since both return
        // before the increment.
        if (nv21 == null) {
            return;
        }
        if (modelStatus != 0) {
            return;
        }
        // Resetting to 20 rather than 0 keeps count from overflowing without repeating the
        // warm-up.
        if (count == Integer.MAX_VALUE) {
            count = 20;
        }
        count++;
        // The first 19 ready frames are dropped as warm-up, so detection starts at count 20.
        if (count < 20) {
            return;
        }
        if (cameraHelper != null) {
            // Detection runs on even counts only: 20, 22, 24 and so on.
            if (count % 2 == 0) {
                int rotation = CameraConfigTools.getInstance().getIRCameraConfig().getDataRotation();
                // The data rotation is read from the IR camera configuration on each call rather
                // than cached.
                DetectorResult result = sdmDetector.jniResult(nv21, previewSize.getWidth(), previewSize.getHeight(), rotation);
                Logger.d(result);
                // Without a face the whole result is replaced by a fresh DetectorResult that keeps
                // only the detector's fps, so the panel shows that object's default values.
                if (result.isHave_face()) {
                    setValue(result, "ir算法");
                } else {
                    DetectorResult emptyResult = new DetectorResult();
                    emptyResult.setFps_(result.getFps_());
                    setValue(emptyResult, "ir算法");
                }

                // Inside the even branch this means counts divisible by 6, such as 24 and 30; the
                // box is taken from result whether or not a face was found.
                if (count % 3 == 0) {
                    Rect rect = new Rect();
                    rect.top = (int) result.getFaceTop();
                    rect.bottom = (int) result.getFaceBottom();

                    rect.left = (int) result.getFaceLeft();
                    rect.right = (int) result.getFaceRight();
                    faceView.setRect(rect);
                    faceView.postInvalidate();
                }
            }
        }
    }

    /**
     * Posts only when count is a multiple of 30, so with detection on even counts the panel
     * updates at counts 30, 60, 90 and so on.
     */
    private void setValue(DetectorResult result, String name) {
        if (count % 30 == 0) {
            Message msg = new Message();
            msg.what = PEOPLE_MSG;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }



    private void initCamera() {
        // This activity is the listener, so preview frames come back through onPreview; the
        // display rotation is read once, at build time.
        cameraHelper = new Camera2Helper.Builder()
                .cameraListener(this)
                .maxPreviewSize(new Point(pictureSize.x, pictureSize.y))
                .minPreviewSize(new Point(pictureSize.x, pictureSize.y))
                .specificCameraId(IR_CAMERA_ID)
                .context(getApplicationContext())
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .previewOn(textureView)
                .isMirror(false)
                .previewSize(new Point(pictureSize.x, pictureSize.y))
                .build();

        // The FaceView gets the frame size and the current TextureView size together with the
        // configured face rotation and the camera id as an integer.
        faceView.init(true, pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(), CameraConfigTools.getInstance().getIRCameraConfig().getFaceRotation(), Integer.valueOf(IR_CAMERA_ID));
        // Both callers of initCamera run initModel first, so the native parameters are read after
        // jniInit.
        NativeParam nativeParam = sdmDetector.jinNativeParam();
        faceView.setNativeParam(nativeParam);
        faceView.setShowRect(true);
        faceView.invalidate();
        cameraHelper.start();


    }
    private void initView(){



        itemVertical = findViewById(R.id.item_vertical);
        itemHorizontal = findViewById(R.id.item_horizontal);
        // Every field below is looked up in the panel matching orientation, except linearHrvBrFace
        // and brFace, which always come from the horizontal panel.
        View activeView = itemHorizontal;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            activeView = itemVertical;
        }
        linearHrvBrFace = itemHorizontal.findViewById(R.id.linear_hrv_br_face);

        brFace = itemHorizontal.findViewById(R.id.br_face);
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
        linearSpo2 = activeView.findViewById(R.id.linear_spo2);//血氧
        linearBpH = activeView.findViewById(R.id.linera_bp_h);//收缩压
        linearBpL = activeView.findViewById(R.id.linear_bp_l);//舒张压
        linearBpChange = activeView.findViewById(R.id.linear_bp_change);
        linearDeltaBp = activeView.findViewById(R.id.linear_delta_bp);//脉压差
        linearStatus = activeView.findViewById(R.id.linear_status);//检测状态
        lineTab = activeView.findViewById(R.id.line_tab);
        tvEmotion = activeView.findViewById(R.id.tv_emotion);
        tvAge = activeView.findViewById(R.id.tv_age);
        tvSex = activeView.findViewById(R.id.tv_sex);
    }

    /**
     * Hides the oxygen, systolic, diastolic, pressure-change and tab rows and shows the
     * pulse-pressure and hrv/br rows. It must follow each initView call because it works on the
     * views initView last found.
     */
    private void setIrText(){

        linearSpo2.setVisibility(View.GONE);//血氧
        linearBpH.setVisibility(View.GONE);//收缩压
        linearBpL.setVisibility(View.GONE);//舒张压
        linearDeltaBp.setVisibility(View.VISIBLE);//脉压差
        linearHrvBrFace.setVisibility(View.VISIBLE);
        linearBpChange.setVisibility(View.GONE);
        lineTab.setVisibility(View.GONE);
    }


    public void autoObtainCameraPermission() {
        // Both permissions must already be granted to go straight to setup; otherwise setup waits
        // for onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initModel();
            initCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, ACTION_REQUEST_PERMISSIONS);
        }
    }

    private void initModel() {
        initModelConfig(Constant.IRCONFIG, 1, 15);

    }

    /**
     * Stores and returns the jniInit status and shows the success toast only for 0; algorithmType
     * 1 and param 15 are the values both callers pass.
     */
    private int  initModelConfig(String modelPath, int algorithmType, int param) {
        modelStatus = sdmDetector.jniInit(modelPath, algorithmType,param);
        String s = modelStatus == 0 ? "初始化成功" : "初始化失败";
        Toast.makeText(Camera2IRActivity.this, s, Toast.LENGTH_SHORT).show();
        return modelStatus;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Camera and detector are stopped only if the camera was built, which requires the
        // permissions to have been granted.
        if (cameraHelper != null) {
            cameraHelper.stop();
            sdmDetector.stop();
            finish();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        String result = "";
        // The log view is hidden when the flag was on and shown when it was off, then the static
        // flag flips, so the new state outlasts this activity.
        if (Constant.ISDEBUG) {
            debugLog.setVisibility(View.GONE);
            result = "关闭日志";
        } else {
            debugLog.setVisibility(View.VISIBLE);
            result = "打开日志";
        }
        Constant.ISDEBUG = !Constant.ISDEBUG;
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        return true;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onConfigurationChanged runs instead of recreating the activity, so the views survive;
        // the stored orientation picks the panel that setOrientationShow shows and initView binds.
        orientation = newConfig.orientation;
        textureView = findViewById(R.id.texture_preview);
        faceView = findViewById(R.id.face_rect_view);


        setOrientationShow(orientation);
        setOrientation(orientation);
        // Rebinding points every text view field at the now-visible panel, so the handler's next
        // update lands there.
        initView();
        setIrText();

        ViewTreeObserver observer = textureView.getViewTreeObserver();
        // The previous rotation's listener is replaced, and this one stays, so the overlay canvas
        // size follows the preview on every layout pass.
        observer.removeOnGlobalLayoutListener(canvasSizeListener);
        observer.addOnGlobalLayoutListener(canvasSizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                faceView.setCanvasWidth(textureView.getWidth());
                faceView.setCanvasHeight(textureView.getHeight());
            }
        });
    }

    private void setOrientation( int orientation) {

    }

    private void setOrientationShow(int orientation) {
        // Orientations other than portrait and landscape leave both panels as they were.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            itemHorizontal.setVisibility(View.GONE);
            itemVertical.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            itemVertical.setVisibility(View.GONE);
            itemHorizontal.setVisibility(View.VISIBLE);
        }
    }


    private Handler pyResultHandle;
    /**
     * Built on the main thread during field initialization, so handleMessage runs there and view
     * updates from onPreview pass through it as messages.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (PEOPLE_MSG == msg.what) {
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss  E");
                String time = simpleDateFormat.format(date);
                tvTime.setText(time);
                DetectorResult detectorResult = (DetectorResult) msg.obj;
                haveFace.setText(detectorResult.isHave_face() ? "检测到人脸" : "未检测到人脸");
                DecimalFormat df = new DecimalFormat("##0.00");
                String hSnrStr = df.format(detectorResult.getHr_snr());
                // Values are formatted to two decimals, 0.1234 as "0.12", and -3 is shown as a
                // bare "-3".
                hSnr.setText(hSnrStr.equals("-3.00") ? "-3" : hSnrStr);
                stress.setText(detectorResult.getStress() + "");
                stressSnr.setText(df.format(detectorResult.getStress_snr()));
                relax.setText(detectorResult.getRelax() + "");
                spo2.setText(detectorResult.getSpo2());
                hrv.setText((detectorResult.getHrv() + ""));

                bpH.setText(detectorResult.getBp_h());
                bpL.setText(detectorResult.getBp_l());
                tvDeltaBp.setText(detectorResult.getDelta_bp());

                tvBpChange.setText(detectorResult.getHrv_change());
                tvMsg.setText(UtilHelper.toMsg(detectorResult.getCode()));
                brFace.setText(detectorResult.getBr_face());

                tvStatus.setText(UtilHelper.getInstantStatus((int) detectorResult.getInstant_status()));

                // A sex code of 1 shows the female label; any other value shows the male one.
                tvSex.setText(detectorResult.getSex() == 1 ? "女" : "男");
                tvEmotion.setText(UtilHelper.cMEmotionLevel(detectorResult.getEmotion()));
                tvAge.setText(UtilHelper.toAge(detectorResult.getAge()));
                DecimalFormat df1 = new DecimalFormat("##0");
                // Shows the detector's own fps rounded to a whole number, then the locally
                // measured fps, for example "25  29.411764".
                tvFps.setText(df1.format(detectorResult.getFps_()) + "  " + fps);
                if (detectorResult.isHave_face()) {
                    haveFace.setTextColor(getColor(R.color.chartreuse));
                } else {
                    haveFace.setTextColor(getColor(R.color.value_red));
                }
                // With hr_snr above 0.12, for example 0.25, heart rate and its SNR turn green and
                // the hrv view is overwritten with hrv_change; at 0.05 they turn red and hrv keeps
                // the value set above.
                if (detectorResult.getHr_snr() != -3 && detectorResult.getHr_snr() > 0.12) {
                    hr.setTextColor(getColor(R.color.chartreuse));
                    hSnr.setTextColor(getColor(R.color.chartreuse));
                    hrv.setText((detectorResult.getHrv_change() + ""));
                } else {
                    hr.setTextColor(getColor(R.color.value_red));
                    hSnr.setTextColor(getColor(R.color.value_red));
                }
                hr.setText(detectorResult.getHr());
                Logger.d("显示===========================");
            } else if (PEOPLE_MSG_TIME == msg.what) {
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss  E");
                String time = simpleDateFormat.format(date);
                tvTime.setText(time);
            }
        }
    };




    @Override
    public void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {

    }

    @Override
    public void onFaceDetection(Rect[] rect) {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraError(Exception e) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera only if it was built and Constant.isOpenCamera is false.
        if (cameraHelper != null) {
            if (!Constant.isOpenCamera) {
                cameraHelper.start();
            }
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

    /**
     * 停止相机
     * @param view
     */
    public void switchCamera(View view) {

        // Stops preview but keeps the helper, so onResume can start it again.
        if (cameraHelper != null) {

            cameraHelper.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            // Every result must be granted. A denial shows a toast and leaves cameraHelper null,
            // so the lifecycle methods skip their camera calls.
            for (int grantResult : grantResults) {
                isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
            }
            if (isAllGranted) {
                initModel();
                initCamera();
            } else {
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Only the exact string "Female" gives the female label, the emotion shown is the one
     * UtilHelper.getMaxValue picks from the scores, and the age label is followed by the raw
     * number.
     */
    private void setPeople(String gender, int age, JSONObject emotion) {

        tvSex.setText(gender.equals("Female") ? "女" : "男");
        tvEmotion.setText(UtilHelper.cMEmotionLevel(UtilHelper.getMaxValue(emotion)));
        tvAge.setText(UtilHelper.toAge(age) + "  " + age);

    }


}
