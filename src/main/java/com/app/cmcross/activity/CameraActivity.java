/*
 * Shows a live camera preview, runs each frame through a native detector, and fills a five-section
 * list with the returned physiology, emotion, health and signal values, plus a face box overlay.
 * Start-up is driven by the texture view's first layout: onGlobalLayout creates the detector and
 * sets up the face view, then checks or requests permissions, and only once they are granted are
 * the model (jniInit) and the camera built. Frames arrive in onPreview, which ignores them until
 * modelStatus is 0 and throttles UI updates through a shared frame counter. Orientation selects
 * the list placement and, on some device types, the frame size.
 */
package com.app.cmcross.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcr.aidetect.DetectorResult;
import com.app.cmcr.aidetect.SdmDetector;
import com.app.cmcross.BaseActivity;
import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.adapter.RecyclerAdapter;
import com.app.cmcross.camera.ICamera;
import com.app.cmcross.camera.ICameraListener;
import com.app.cmcross.camera.camera1.Camera1Helper;
import com.app.cmcross.entity.AdapterItem;
import com.app.cmcross.entity.AdapterListItem;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.ModelUtils;
import com.app.cmcross.util.UtilHelper;
import com.app.cmcross.view.FaceView;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraActivity extends BaseActivity implements ICameraListener, ViewTreeObserver.OnGlobalLayoutListener,
        View.OnLongClickListener {
    /**
     * Model config files: initModel passes the RGB one when algorithmType is 0 and the IR one
     * otherwise.
     */
    private String RGBCONFIG = ModelUtils.getConfigPath()+"engine_config_rgb.txt";
    private String IRCONFIG = ModelUtils.getConfigPath()+"engine_config_ir.txt";
    private static final String TAG = "CameraActivity";
    private static final int ACTION_REQUEST_PERMISSIONS = 0x002;

    private TextureView textureView;
    private TextView tvTime;
    private ICamera cameraHelper;
    /**
     * Frame size used for the camera preview bounds and the face view mapping; it stays 640x480
     * unless setOrientation swaps in horizontalSize or verticalSize on BYD device types.
     */
    private Point pictureSize = new Point(640, 480);
    private Point horizontalSize = new Point(864, 480);
    private Point verticalSize = new Point(480, 640);
    private int orientation = 0;
    private FaceView faceView;
    private ViewTreeObserver.OnGlobalLayoutListener canvasSizeListener;
    private SdmDetector sdmDetector;
    RecyclerView recyclerView;
    RecyclerAdapter adapter = null;
    List<AdapterListItem> list;

    /**
     * Stays -2 until initModelConfig stores jniInit's return; onPreview processes frames only
     * while it is 0.
     */
    private int modelStatus=-2;
    /**
     * Counts frames that passed the null and model checks and wraps to 0 above 10,000,000; its
     * remainders pace the clock, list and face box updates and the IR frame skipping.
     */
    private int count = 0;

    private String IR_CAMERA_ID;
    private int algorithmType = 0;
    private  int fpscounter =0;
    private long startCallTime = 0;
    private long endCallTime = 0;
    float fps =0f;
    /**
     * Consecutive processed frames without a face; while it stays at or below faceTime (60), the
     * list keeps the last face's values.
     */
    private int lastFaceTime = 0;
    private int faceTime = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // This config value is replaced by a device-type choice in onGlobalLayout.
        int cameraId = CameraConfigTools.getInstance().getIRCameraConfig().getCameraId();
        IR_CAMERA_ID = String.valueOf(cameraId);
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Must run before setAdapterItemTitle, because setItem reads the orientation that initView
        // stores.
        initView();
        list = new ArrayList<>();
        adapter = new RecyclerAdapter(this, list);
        recyclerView.setAdapter(adapter);
        // Builds the five sections in the order whose positions setAdapterItemValue indexes
        // directly.
        setAdapterItemTitle();
        Intent intent = getIntent();
        algorithmType = intent.getIntExtra("type", 0);
        // Runs before the camera is built, so pictureSize already matches the current orientation
        // when initCamera reads it.
        setOrientation(orientation);
        setOrientationShow(orientation);
        // A default DetectorResult fills every item so the list shows placeholder values before
        // the first frame.
        setAdapterItemValue(new DetectorResult());
    }

    private void initView() {
        faceView = findViewById(R.id.face_rect_view);
        textureView = findViewById(R.id.texture_preview);
        tvTime = findViewById(R.id.tv_time);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * sdmDetector must already exist, which onGlobalLayout ensures; any nonzero engine code leaves
     * modelStatus nonzero, so onPreview drops every frame.
     */
    private int initModelConfig(String str, int algorithmType,int smooth) {
        // 配置模型运行配置文件
        int engine = sdmDetector.jniInit(str, algorithmType, smooth);
        String msg = "";
        if (engine == 0) {
            msg = "初始化成功";
        } else {
            msg = "初始化失败";
        }
        modelStatus = engine;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        Logger.i("CameraActivity=====初始化："+engine);
        return engine;
    }

    /**
     * Writes values by fixed section and item positions, so each resource title array must hold at
     * least as many entries as used here (five in sections 1, 3 and 4), or get throws
     * IndexOutOfBoundsException.
     */
    private void setAdapterItemValue(DetectorResult result) {
        list.get(0).getAdapterItems().get(0).setValue(UtilHelper.toAge(result.getAge()));
        // Sex code 1 selects the female label; every other code selects the male label.
        list.get(0).getAdapterItems().get(1).setValue(result.getSex()==1?"女":"男");
        list.get(1).getAdapterItems().get(0).setValue(result.getHr());
        list.get(1).getAdapterItems().get(1).setValue(result.getSpo2());
        list.get(1).getAdapterItems().get(2).setValue(result.getHrv_change());
        list.get(1).getAdapterItems().get(3).setValue(result.getBp_h());
        list.get(1).getAdapterItems().get(4).setValue(result.getBp_l());

        list.get(2).getAdapterItems().get(0).setValue(result.getStress());
        list.get(2).getAdapterItems().get(1).setValue(result.getRelax());
        list.get(2).getAdapterItems().get(2).setValue(UtilHelper.getInstantStatus((int) result.getInstant_status()));
        list.get(3).getAdapterItems().get(0).setValue(result.getPhy_age());
        list.get(3).getAdapterItems().get(1).setValue(result.getPressure_index());
        list.get(3).getAdapterItems().get(2).setValue(result.getActive_level());
        list.get(3).getAdapterItems().get(3).setValue(result.getResilent_index());
        list.get(3).getAdapterItems().get(4).setValue(result.getCardiovascular_risk());

        // One decimal place, e.g. 12.34 becomes "12.3" and 0.06 becomes "0.1".
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        list.get(4).getAdapterItems().get(0).setValue(decimalFormat.format(result.getHr_snr()));
        list.get(4).getAdapterItems().get(1).setValue(decimalFormat.format(result.getStress_snr()));
        // Shows the detector's own fps, then the preview rate measured in onPreview, separated by
        // two spaces.
        list.get(4).getAdapterItems().get(2).setValue(decimalFormat.format(result.getFps_())+"  "+fps);
        list.get(4).getAdapterItems().get(3).setValue(result.isHave_face() ? "检测到人脸":"未检测到人脸");
        list.get(4).getAdapterItems().get(4).setValue(decimalFormat.format(result.getCode()));

        adapter.notificationList();
    }

    private void setAdapterItemTitle() {
        String[] physiology = getResources().getStringArray(R.array.physiology);
        String[] physiology_signs = getResources().getStringArray(R.array.physiology_signs);
        String[] emotion = getResources().getStringArray(R.array.emotion);
        String[] health = getResources().getStringArray(R.array.health);
        String[] signal = getResources().getStringArray(R.array.signal);

        setItem(physiology, 0);
        setItem(physiology_signs, 1);
        setItem(emotion, 2);
        setItem(health, 3);
        setItem(signal, 4);
    }

    /**
     * Makes one section with an item per title; each item's value is filled later by
     * setAdapterItemValue.
     */
    private void setItem(String[] titles, int type) {
        List<AdapterItem> adapterItems = new ArrayList<>();
        AdapterListItem listItem = new AdapterListItem();
        for (String str : titles) {
            AdapterItem item = new AdapterItem();
            item.setTitle(str);
            adapterItems.add(item);
        }
        int viewType = 0;
        // Every section uses view type 3 except health (3 → 2); an unknown type keeps 0 with no
        // name.
        switch (type) {
            case 0:
                viewType = 3;
                listItem.setName("生理特征");
                break;
            case 1:
                viewType = 3;
                listItem.setName("生理指标");
                break;
            case 2:
                viewType = 3;
                listItem.setName("情绪指标");
                break;
            case 3:
                viewType = 2;
                listItem.setName("健康指标");
                break;
            case 4:
                viewType = 3;
                listItem.setName("信号状态");
                break;
        }

        // In landscape all sections share type 1, ignoring the per-section choice above.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listItem.setType(1);
        } else {
            listItem.setType(viewType);
        }
        listItem.setAdapterItems(adapterItems);
        list.add(listItem);

        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the helper is still null, so the first start comes from initCamera;
        // later resumes restart it unless Constant.isOpenCamera is set.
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
        // Only this activity's request code is handled, and both model and camera start only if
        // every requested permission was granted.
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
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

    @Override
    public void onGlobalLayout() {
        // Removing the listener makes this run once per registration; initView registers it again
        // after a rotation.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The detector is created here, before initModel calls jniInit on it, so permission
        // handling must stay after this line. Later passes (rotation) keep the initialised one.
        if (sdmDetector == null) {
            sdmDetector = new SdmDetector();
        }
        // The phone type selects "1", every other type "0", overriding the value read in onCreate.
        if(DevicesType.PHONE.getType()== Constant.devicesType){
            IR_CAMERA_ID="1";
        }else {
            IR_CAMERA_ID="0";
        }
        // RGB mode hides the face rectangle; the first init flag is true only on BYD_1, while IR
        // mode always passes true and shows the rectangle.
        if (algorithmType == 0) {
            if(Constant.devicesType==DevicesType.BYD_1.getType()){
                faceView.init(true, pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(),
                        CameraConfigTools.getInstance().getRGBCameraConfig().getFaceRotation(),Integer.valueOf(Constant.CAMERA_ID));
            }else {
                faceView.init(false, pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(),
                        CameraConfigTools.getInstance().getRGBCameraConfig().getFaceRotation(),Integer.valueOf(Constant.CAMERA_ID));
            }
            faceView.setShowRect(false);
        } else {
            if(DevicesType.BYD_1.getType()==Constant.devicesType){
                IR_CAMERA_ID="1";
            }
            faceView.init(true, pictureSize.x, pictureSize.y, textureView.getWidth(), textureView.getHeight(),
                    CameraConfigTools.getInstance().getRGBCameraConfig().getFaceRotation(),Integer.valueOf(Constant.CAMERA_ID));
            faceView.setShowRect(true);
        }
        // Only the first pass starts the permission, model and camera path; rotation passes just
        // re-init the face view.
        if (cameraHelper == null) {
            autoObtainCameraPermission();
        }
    }

    /**
     * 注册权限
     */
    public void autoObtainCameraPermission() {
        // With both permissions already held, setup runs at once; otherwise the answer arrives in
        // onRequestPermissionsResult under ACTION_REQUEST_PERMISSIONS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            initModel();
            initCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    ACTION_REQUEST_PERMISSIONS);
        }
    }

    private void initCamera() {
        // Mirroring is enabled only for BYD_1 in IR mode (algorithmType 1).
        boolean isMirror = false;
        if (Constant.devicesType == DevicesType.BYD_1.getType()) {
            isMirror = algorithmType == 1;
        }
        // Max, min and preview size are all pictureSize, which pins the camera to that one size;
        // the display rotation is captured only at build time.
        cameraHelper = new Camera1Helper.Builder()
                .cameraListener(this)//相机状态监听
                .maxPreviewSize(new Point(pictureSize.x, pictureSize.y))//目标预览尺寸
                .minPreviewSize(new Point(pictureSize.x, pictureSize.y))//最小预览尺寸
                .specificCameraId(Constant.CAMERA_ID)//指定要打开的摄像头id
                .context(getApplicationContext())//上下文
                .rotation(getWindowManager().getDefaultDisplay().getRotation())//屏幕的显示角度
                .previewOn(textureView)//显示预览的控件
                .isMirror(isMirror)//镜像显示
                .previewSize(new Point(pictureSize.x, pictureSize.y))
                .build();
        cameraHelper.start();
    }

    /**
     * RGB mode passes smoothing value 30, any other mode 15.
     */
    private void initModel() {
        if (algorithmType == 0) {
            initModelConfig(RGBCONFIG, algorithmType, 30);
        } else {
            initModelConfig(IRCONFIG, algorithmType, 15);
        }
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, Camera camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector is stopped only inside this check; it is created in onGlobalLayout before
        // any helper is built, so it is non-null here.
        if (cameraHelper != null) {
            cameraHelper.stop();
            sdmDetector.stop();
            this.finish();
        }
    }
    @Override
    public void onPreview(byte[] nv21, Size size) {

        // Preview rate: frames are counted until at least 1000 ms pass, then fps = 1000 / (elapsed
        // / frames) with integer division, e.g. 1200 ms over 24 frames gives 50 ms and 20.0 fps,
        // and 1000 ms over 30 frames gives 33 ms and about 30.3.
        fpscounter ++;
        if(startCallTime==0){
            startCallTime=System.currentTimeMillis();
        }else {
            endCallTime=System.currentTimeMillis();
            long elapsed=endCallTime-startCallTime;
            if(elapsed>=1000){
                long frameInterval=elapsed/fpscounter;
                fps=1000f/frameInterval;
                startCallTime=endCallTime;
                fpscounter=0;
            }
        }
        // This runs before the null and model checks, and count only advances after them, so while
        // the model is not ready count stays 0 and the clock refreshes on every frame.
        if(count % 30 == 0){
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss  E");
            String time = simpleDateFormat.format(date);
            tvTime.setText(time);
        }
        if (nv21 == null) return;
        if (modelStatus!=0)return;
        count++;
        if (count > 10000000){
            count = 0;
        }
        if(!Constant.isOpenCamera && cameraHelper==null){
            return;
        }
        // IR mode skips odd counts, so the detector sees every second frame.
        if (algorithmType == 1 && count % 2 == 1) {
            return;
        }
        DetectorResult result = sdmDetector.jniResult(nv21, size.getWidth(), size.getHeight(),false);
        // A detected face resets the faceless run and refreshes the list on every 30th count.
        if(result.isHave_face()==true){
            lastFaceTime=0;
            if(count % 30 == 0){
                setAdapterItemValue(result);
            }
        }else {
            lastFaceTime++;
            // Without a face the list keeps its last values until more than 60 faceless frames in
            // a row, then shows the faceless result every 30th count.
            if(lastFaceTime>faceTime){
                if(count % 30 == 0){
                    setAdapterItemValue(result);
                }
            }
        }

        // The box is updated every 6th count from whatever coordinates the result holds, face or
        // not; postInvalidate lets the redraw be requested off the UI thread.
        if (count % 6 == 0) {
            Rect rect = new Rect();
            rect.top = (int) result.getFaceTop();
            rect.bottom = (int) result.getFaceBottom();
            rect.left = (int) result.getFaceLeft();
            rect.right = (int) result.getFaceRight();
            faceView.setRect(rect);
            faceView.postInvalidate();
        }
    }

    @Override
    public void onCameraClosed() {}

    @Override
    public void onCameraError(Exception e) {}

    @Override
    public void onFaceDetection(Rect[] rects) {}

    /**
     * Landscape puts a 200 dp-wide panel at the bottom right with 20 dp top padding; portrait puts
     * a full-width 350 dp-tall panel at the bottom left. Each case removes the opposite side's
     * rule so switching back and forth never leaves both left and right alignment set.
     */
    private void setOrientationShow(int orientation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.width = getPixelsFromDp(200);
                recyclerView.setPadding(0, getPixelsFromDp(20), 0, 0);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = getPixelsFromDp(350);
                recyclerView.setPadding(0, 0, 0, 0);
                break;
        }
        recyclerView.setLayoutParams(params);
    }

    /**
     * Integer conversion px = dp * densityDpi / 160, truncating, e.g. 200 dp at 480 dpi gives 600
     * px and 350 dp at 420 dpi gives 918 px.
     */
    private int getPixelsFromDp(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Does nothing until initCamera has built the helper.
     */
    public void switchCamera(View view) {
        if (cameraHelper != null) {
            cameraHelper.switchCamera();
        }
    }

    /**
     * BYD 设备：按屏幕方向设置模型输入尺寸
     */
    private void setOrientation(int ori) {
        // Other device types keep the 640x480 default; the camera is not rebuilt here, so a new
        // size only reaches the face view through the next layout pass.
        if (DevicesType.BYD.getType() == Constant.devicesType  || DevicesType.BYD_1.getType()==Constant.devicesType) {
            if (ori == Configuration.ORIENTATION_PORTRAIT){
                pictureSize = verticalSize;
            }
            else {
                pictureSize = horizontalSize;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the camera exists the first layout pass has not finished, so the change is
        // ignored and onGlobalLayout later reads the current size.
        if (cameraHelper == null) {
            return;
        }
        int ori = newConfig.orientation;
        orientation = ori;
        // initView re-registers this activity as a layout listener, so onGlobalLayout runs again
        // and rebuilds the face view with the new pictureSize; the initialised detector stays.
        initView();
        // setOrientation runs after initView but before the re-registered layout listener fires,
        // so onGlobalLayout sees the new pictureSize.
        setOrientationShow(ori);
        setOrientation(ori);
        // The previous rotation's listener is replaced, and this one stays, so the canvas size
        // follows every later layout.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(canvasSizeListener);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(canvasSizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                faceView.setCanvasWidth(textureView.getWidth());
                faceView.setCanvasHeight(textureView.getHeight());
            }
        });
    }
}
