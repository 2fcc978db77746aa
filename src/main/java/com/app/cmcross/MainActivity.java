/*
 * Runs the launch screen. It loads the saved device type and recording-hint flag, shows an
 * agreement dialog until it is accepted, asks for camera and storage permissions, then copies
 * model and engine-config files from raw resources on a background task. Control passes from
 * onCreate through initDialog or verifyStoragePermissions, and from there or
 * onRequestPermissionsResult into the stored algorithm-version check and MyAsyncTask, whose
 * completion sets isloadModel. setView lays out buttons and titles for Constant.devicesType, and
 * the start buttons open a camera screen chosen by that type. Ten quick taps on the settings label
 * reveal a spinner that changes the device type, saves it and calls setView again.
 */
package com.app.cmcross;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.cmcross.activity.Camera2IRActivity;
import com.app.cmcross.activity.CameraActivity;
import com.app.cmcross.activity.IRActivity;
import com.app.cmcross.activity.SettingConfigActivity;
import com.app.cmcross.activity.XunFeiActivity;
import com.app.cmcross.adapter.MyBombBoxAdapter;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.FileUtil;
import com.app.cmcross.util.ModelUtils;
import com.app.cmcross.view.MySpinner;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Date;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    private RelativeLayout copyright;
    private TextView copyright_name;
    private ImageView ivLogo;
    private Button btnRgb;
    private Button btnIr;
    private TextView appName;
    private TextView textView;
    private Activity activity;
    private TextView btnOnSetting;
    private TextView tvReset;
    private Button btnSettingCamera;
    private MyBombBoxAdapter.Builder builder;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Requested together whenever WRITE_EXTERNAL_STORAGE is missing; onRequestPermissionsResult
     * treats the reply as granted only if every returned result is granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };
    /**
     * Set true once storage permission is held, either at the check in verifyStoragePermissions or
     * in the permission reply.
     */
    boolean isPermissions = false;
    /**
     * Becomes true only in MyAsyncTask.onPostExecute, after copyModel has finished.
     */
    boolean isloadModel = false;
    SharedPreferences sharedPreferences;

    private MySpinner spinner;

    /**
     * Tap counter and the time of the first counted tap for the hidden version switch; onClickTime
     * 0 means no counting window is open. Both are reset by the start buttons, the reset label and
     * a spinner choice.
     */
    private int onClickTap = 1;
    private long onClickTime = 0;

    /**
     * Spinner labels; their order must match the positions handled in
     * MySelectedListener.onItemSelected, and initSpinner uses Constant.devicesType directly as an
     * index into this list.
     */
    private String[] devicesTypeNames = {"版本一", "版本二", "版本三", "版本四", "版本五", "通用版本"};

    private String devicesTypeKey = "DEVICES_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // One preferences file holds the device type, the recording-hint flag, IS_FAST_RUN and
        // ALGORITHM_VERSION; every write to it in this class uses commit.
        sharedPreferences = getSharedPreferences("crcmoss", MODE_PRIVATE);
        // -1 marks that no device type was saved, so Constant.devicesType keeps the value it
        // already holds.
        int devicesTypeCode = sharedPreferences.getInt("DEVICES_TYPE", -1);
        if (devicesTypeCode != -1) {
            Constant.devicesType = devicesTypeCode;
        }
        // The saved flag wins; when none is stored, the current Constant value is read back
        // unchanged.
        Constant.IS_RECORDING_HINT = sharedPreferences.getBoolean("IS_RECORDING_HINT", Constant.IS_RECORDING_HINT);
        activity = this;
        spinner = findViewById(R.id.spinner);
        copyright = findViewById(R.id.copyright);
        copyright_name = findViewById(R.id.copyright_name);
        copyright_name.setOnClickListener(this::onClick);
        ivLogo = findViewById(R.id.im_logo);
        btnIr = findViewById(R.id.btn_ir);
        appName = findViewById(R.id.app_name);
        btnRgb = findViewById(R.id.btn_rgb);
        btnSettingCamera = findViewById(R.id.btn_setting_camera);
        btnOnSetting = findViewById(R.id.btn_on_setting);
        tvReset = findViewById(R.id.tv_reset);

        textView = findViewById(R.id.textView);
        btnOnSetting.setOnClickListener(this::onClick);
        btnSettingCamera.setOnClickListener(this::onClick);
        tvReset.setOnClickListener(this::onClick);
        tvReset.setVisibility(View.GONE);
        btnIr.setOnClickListener(this::onClick);
        btnRgb.setOnClickListener(this::onClick);
        // initSpinner runs after the saved type has been applied so that its initial selection
        // reflects it.
        initSpinner();
        // When the agreement dialog is shown, the permission check waits for its accept button; on
        // later launches it runs straight away.
        if (!initDialog()) {
            verifyStoragePermissions(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setView();
    }

    /**
     * Returns true only when it has shown the dialog. IS_FAST_RUN defaults to true, so the dialog
     * appears until the user accepts once; refusing finishes the activity without storing
     * anything, so it appears again on the next launch.
     */
    private boolean initDialog() {
        boolean isInitDialog = sharedPreferences.getBoolean("IS_FAST_RUN", true);
        if (!isInitDialog) {
            return false;
        }
        builder = new MyBombBoxAdapter.Builder(this);
        builder.setTitle("服务协议和隐私政策");
        builder.setRight("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setLeft("同意并继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes synchronously, so the flag is stored before the permission check
                // begins.
                sharedPreferences.edit().putBoolean("IS_FAST_RUN", false).commit();
                verifyStoragePermissions(MainActivity.this);
            }
        });
        builder.create().show();
        return true;
    }

    /**
     * The buttons are made visible again first, because an earlier call for another device type
     * may have hidden them.
     */
    private void setView() {
        hideNavigationBar();
        btnRgb.setVisibility(View.VISIBLE);
        btnIr.setVisibility(View.VISIBLE);
        btnSettingCamera.setVisibility(View.VISIBLE);
        textView.setText(R.string.company_name);
        btnRgb.setText(R.string.rgb);
        btnIr.setText(R.string.ir);

        appName.setText(getString(R.string.NBS) + " " + Constant.VERSIONNAME);
        // Each branch starts from the all-visible state set above. Most leave one start button and
        // relabel it; the last else keeps both camera buttons and replaces the app name, dropping
        // the resource text and the space before the version.
        if (Constant.devicesType == DevicesType.BYD.getType()) {
            btnIr.setVisibility(View.GONE);
            btnRgb.setText(R.string.starting_test);
        } else if (Constant.devicesType == DevicesType.HS.getType() || Constant.devicesType == DevicesType.XUNFEI.getType()) {
            btnRgb.setVisibility(View.GONE);
            btnSettingCamera.setVisibility(View.GONE);
            btnIr.setText(R.string.starting_test);
            textView.setText("驾乘人员健康检测系统");
        } else {
            if (Constant.devicesType == DevicesType.PHONE.getType()) {
                textView.setText(R.string.app_name);
                btnIr.setVisibility(View.GONE);
                btnRgb.setText(R.string.starting_test);
            } else if (Constant.devicesType == DevicesType.TV.getType()) {
                textView.setText("非接触式生物识别系统");
                btnIr.setVisibility(View.GONE);
                btnRgb.setText(R.string.starting_test);
            } else {
                // Reached by every type not matched by the checks above.
                btnIr.setVisibility(View.VISIBLE);
                appName.setText("DBS" + Constant.VERSIONNAME);
                textView.setText("驾乘人员生物识别系统");
            }
        }
        Logger.d("设备类型"+DevicesType.getStr(Constant.devicesType));
        boolean hiddenIcon = CameraConfigTools.getInstance().getRGBCameraConfig().isHiddenCopyright();
        if (hiddenIcon) {
            copyright.setVisibility(View.GONE);
            ivLogo.setVisibility(View.GONE);
        } else {
            copyright.setVisibility(View.VISIBLE);
            ivLogo.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, but all three PERMISSIONS_STORAGE entries are
     * requested. The answer comes back in onRequestPermissionsResult under
     * REQUEST_EXTERNAL_STORAGE.
     */
    public void verifyStoragePermissions(Activity activity) {

        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The request is asynchronous, so model copying waits until onRequestPermissionsResult
            // reports the answer.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            } else {
                isPermissions = true;
                // ALGORITHM_VERSION 0 means nothing has been stored yet. An existing config is
                // reset once and then stamped Constant.ALGORITHM_VERSION. A different nonzero value also forces a reset,
                // so every path leaves that value stored.
                int lastVersion = sharedPreferences.getInt("ALGORITHM_VERSION", 0);
                if (lastVersion == 0) {
                    if (ModelUtils.isConfig()) {
                        String msg = ModelUtils.resetConfig(MainActivity.this);
                        sharedPreferences.edit().putInt("ALGORITHM_VERSION", Constant.ALGORITHM_VERSION).commit();
                        Logger.d(msg);
                    } else {
                        sharedPreferences.edit().putInt("ALGORITHM_VERSION", Constant.ALGORITHM_VERSION).commit();
                    }

                } else if (lastVersion != Constant.ALGORITHM_VERSION) {
                    String msg = ModelUtils.resetConfig(MainActivity.this);
                    sharedPreferences.edit().putInt("ALGORITHM_VERSION", Constant.ALGORITHM_VERSION).commit();
                    // initDialog shows the agreement dialog again only while IS_FAST_RUN is still
                    // true; once it has been accepted it returns false and shows nothing.
                    initDialog();
                    Logger.d(msg);
                }
                // Copying runs off the main thread; completion reaches the UI through
                // onPostExecute.
                new MyAsyncTask().execute();
            }
        } catch (Exception e) {
            // A failure in the check, the reset or the task start is printed and not rethrown, so
            // the screen stays up with isloadModel still false.
            e.printStackTrace();
        }

    }

    private boolean checkPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            allPermissionsGranted &= ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        return allPermissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                boolean allow = true;
                // An empty grantResults leaves allow true. For results {granted, denied, granted},
                // allow turns false at the second entry and stays false.
                for (int result : grantResults) {
                    allow &= result == PackageManager.PERMISSION_GRANTED;
                }

                if (allow) {
                    isPermissions = true;
                    // Same stored-version handling as in verifyStoragePermissions, except that a
                    // changed version does not reopen the agreement dialog.
                    int lastVersion = sharedPreferences.getInt("ALGORITHM_VERSION", 0);
                    if (lastVersion == 0) {
                        if (ModelUtils.isConfig()) {
                            String msg = ModelUtils.resetConfig(MainActivity.this);
                            sharedPreferences.edit().putInt("ALGORITHM_VERSION", Constant.ALGORITHM_VERSION).commit();
                            Logger.d(msg);
                        } else {
                            sharedPreferences.edit().putInt("ALGORITHM_VERSION", Constant.ALGORITHM_VERSION).commit();
                        }

                    } else if (lastVersion != Constant.ALGORITHM_VERSION) {
                        String msg = ModelUtils.resetConfig(MainActivity.this);
                        sharedPreferences.edit().putInt("ALGORITHM_VERSION", Constant.ALGORITHM_VERSION).commit();
                        Logger.d(msg);
                    }
                    new MyAsyncTask().execute();
                } else {
                    // Nothing is copied and isloadModel stays false; the check runs again on a
                    // later launch.
                    Toast.makeText(getApplicationContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Copies each of eight raw resources to its ModelUtils path only when no file exists there, so
     * any file already present is kept as it is. It runs on the background task and, from the
     * reset label, on the main thread.
     */
    private void copyModel() {
        if (!new File(ModelUtils.getEdgecnnModelPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.edgecnn, ModelUtils.getEdgecnnModelPath());
        }
        if (!new File(ModelUtils.getEdgecnnParamModelPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.edgecnn1, ModelUtils.getEdgecnnParamModelPath());
        }
        if (!new File(ModelUtils.getEngineConfigRGBPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.engine_config_rgb, ModelUtils.getEngineConfigRGBPath());
        }
        if (!new File(ModelUtils.getEngineConfigIRPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.engine_config_ir, ModelUtils.getEngineConfigIRPath());
        }
        if (!new File(ModelUtils.getFaceDetectorPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.face_detector, ModelUtils.getFaceDetectorPath());
        }
        if (!new File(ModelUtils.getFaceLandmarkerPts5Path()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.face_landmarker_pts5, ModelUtils.getFaceLandmarkerPts5Path());
        }
        if (!new File(ModelUtils.getGenderPredictorPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.gender_predictor, ModelUtils.getGenderPredictorPath());
        }
        if (!new File(ModelUtils.getSdmPath()).exists()) {
            ModelUtils.copyFileFromRawToOthers(getApplicationContext(), R.raw.sdm, ModelUtils.getSdmPath());
        }
    }

    @Override
    public void onClick(View v) {
        // The toast is only a reminder: the switch below handles the click either way.
        if (!isloadModel) {
            Toast.makeText(this, "Load the model！", Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.copyright_name:
                // The address is handed to whatever app handles the VIEW action.
                Uri uri = Uri.parse("http://www.vendor.example/");
                intent.setAction("android.intent.action.VIEW");
                intent.setData(uri);
                startActivity(intent);
                break;
            case R.id.btn_rgb:
                Logger.d("点击了RGB算法按钮！");
                // Starting a test resets the hidden-switch counter, so taps made before it do not
                // carry over.
                onClickTap = 1;
                onClickTime = 0;
                intent.setClass(MainActivity.this, CameraActivity.class);
                // The started screen receives type 0 here and type 1 from the IR button.
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.btn_ir:
                Logger.d("点击了IR算法按钮！");
                onClickTap = 1;
                onClickTime = 0;
                // The IR button picks one of three screens by Constant.devicesType; any type other
                // than the two checked here opens IRActivity.
                if (DevicesType.HS.getType() == Constant.devicesType) {
                    intent.setClass(MainActivity.this, XunFeiActivity.class);
                } else if (DevicesType.XUNFEI.getType() == Constant.devicesType) {
                    intent.setClass(MainActivity.this, Camera2IRActivity.class);
                } else {
                    intent.setClass(MainActivity.this, IRActivity.class);
                }
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.btn_on_setting:

                Date dt = new Date();
                // The first tap opens a 10000 ms window. Trace: tap 1 stores the time and raises
                // onClickTap to 2; taps 2 to 9 raise it to 10; tap 10 finds it at 10, shows the
                // spinner and resets both fields. So ten taps within ten seconds of the first are
                // needed.
                if (onClickTime == 0) {
                    onClickTime = dt.getTime();
                }
                // A tap after the window has expired resets both fields; the else-if below then
                // compares against 0 + 10000, which fails, so that tap is not counted and the next
                // tap opens a new window.
                if (onClickTime + 10000 < dt.getTime()) {
                    onClickTap = 1;
                    onClickTime = 0;
                }
                if (onClickTap >= 10) {
                    onClickTap = 1;
                    onClickTime = 0;
                    Toast.makeText(this, "打开了版本切换", Toast.LENGTH_SHORT).show();
                    spinner.setVisibility(View.VISIBLE);
                } else if ((onClickTime + 10000) > dt.getTime()) {
                    onClickTap++;
                }

                break;
            case R.id.btn_setting_camera:
                Logger.d("点击了相机设置界面！");
                intent.setClass(MainActivity.this, SettingConfigActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_reset:
                Logger.d("点击了重置了模型配置文件！");
                onClickTap = 1;
                onClickTime = 0;
                // Deleting first is what makes copyModel write fresh files, because it skips any
                // path that still exists; this runs on the main thread.
                FileUtil.deleteDirectory(ModelUtils.getConfigPath());
                copyModel();
                break;
        }
    }

    /**
     * Each execute call runs copyModel once; an AsyncTask instance can run only once, so each call
     * site creates a new one.
     */
    public class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //模型拷贝
            copyModel();
            // The result is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; activity is this MainActivity, assigned in onCreate.
            isloadModel = true;
            Toast.makeText(activity, getString(R.string.model_loading_is_complete), Toast.LENGTH_SHORT).show();
            Logger.d("模型加载完成！");
        }
    }

    private void initSpinner() {
        //适配器
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(this, R.layout.item_select, devicesTypeNames);
        //设置样式
        arr_adapter.setDropDownViewResource(R.layout.item_dropdown);
        spinner.setPrompt("请选择");
        //加载适配器
        spinner.setAdapter(arr_adapter);
        // 选中当前设备类型对应的项. TV has no item here, so the first item stays selected.
        if (Constant.devicesType < devicesTypeNames.length) {
            spinner.setSelection(Constant.devicesType);
        }
        spinner.setOnItemSelectedListener(new MainActivity.MySelectedListener());
    }


    private void hideNavigationBar() {
        // 隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Maps a spinner position to a device type, saves it and reapplies the layout.
     */
    class MySelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View arg1, int pos, long id) {
            // Positions follow devicesTypeNames order. For a position outside 0..5, the current type is
            // kept but is still saved and applied.
            switch (pos) {
                case 0:
                    Constant.devicesType = DevicesType.PHONE.getType();
                    break;
                case 1:
                    Constant.devicesType = DevicesType.BYD.getType();
                    break;
                case 2:
                    Constant.devicesType = DevicesType.BYD_1.getType();
                    break;
                case 3:
                    Constant.devicesType = DevicesType.HS.getType();
                    break;
                case 4:
                    Constant.devicesType = DevicesType.XUNFEI.getType();
                    break;
                case 5:
                    Constant.devicesType = DevicesType.COMMON.getType();
                    break;
            }
            // Choosing a type hides the spinner again and resets the tap counter, so reopening it
            // takes another ten taps.
            onClickTap = 1;
            onClickTime = 0;
            spinner.setVisibility(View.GONE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The devicesTypeKey field holds "DEVICES_TYPE", the same key onCreate reads at startup.
            editor.putInt(devicesTypeKey, Constant.devicesType);
            // commit writes synchronously, before setView lays out the screen for the new type.
            editor.commit();
            setView();
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> arg0) {
            Toast.makeText(MainActivity.this, "您选择的是：", Toast.LENGTH_SHORT).show();
        }
    }

}
