/*
 * Loads a GBK-encoded config file into a list of EngineConfig entries, shows them through a
 * RecyclerView adapter, and writes the list back through ModelUtils when the user confirms.
 * onStart reads the launch extra, and showType picks the path; getFiles and getConfigContent then
 * parse the file into lists. The same list object is given to the adapter once in onCreate, so
 * every reload clears and refills it in place rather than replacing it. The alertDialog field
 * holds the builder of the open dialog and is cleared on each dialog exit, which keeps the save
 * button from stacking confirm dialogs.
 */
package com.app.cmcross.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.BaseActivity;
import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.adapter.ConfigItemAdapter;
import com.app.cmcross.enums.EngineConfig;
import com.app.cmcross.util.ModelUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one engine config file as a list of items and saves the edited list back to that file. The
 * "type" extra selects the file: 0 loads RGBCONFIG, any other value loads IRCONFIG.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "SettingActivity";
    private ImageView btnBack;
    private Button btnSubmit;
    private TextView cmcrTitle;
    private TextView cmcrRight;
    /**
     * Entries in file order, one per line read. The adapter holds this same instance, so the list
     * must be cleared and refilled, never reassigned.
     */
    private List<EngineConfig> lists;
    private ConfigItemAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Path that was last loaded and that the confirm dialog saves to. A reset sets it to an empty
     * string before showType reloads.
     */
    private String configPath;
    /**
     * Non-null while a reset or confirm dialog built here is showing. The positive, negative and
     * dismiss handlers all set it back to null.
     */
    private AlertDialog.Builder alertDialog;
    private int type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        hideNavigationBar();
        // Immersive flags are dropped when the system bars reappear, so this listener reapplies
        // them on every visibility change.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideNavigationBar();
            }
        });

        lists = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_view);
        btnSubmit = findViewById(R.id.btn_submit);
        cmcrRight = findViewById(R.id.cmcr_right);
        cmcrTitle = findViewById(R.id.cmcr_title);
        cmcrRight.setText("重置");
        cmcrTitle.setText("SDK设置");
        btnSubmit.setOnClickListener(this::onClick);
        LinearLayoutManager linearLayoutManage = new LinearLayoutManager(this);
        linearLayoutManage.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManage);
        // The adapter is bound to lists itself. Later loads only change that list and then call
        // notifyDataSetChanged.
        adapter = new ConfigItemAdapter(this,lists);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this::onClick);
        cmcrRight.setOnClickListener(this::onClick);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so returning to this screen parses the file again and rebuilds the
        // list from disk.
        type = getIntent().getIntExtra("type", 0);
        showType();
    }

    private void hideNavigationBar(){
        // Before KitKat only the navigation-hiding flag is set. From KitKat on, the immersive set
        // hides both bars and lays content out behind them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View view = getWindow().getDecorView();
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //19以上就隐藏虚拟按键
            //for new api versions.
            int uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // Each reload clears lists first, because getConfigContent only appends.
            case R.id.setting_rbg:
                btnSubmit.setText("保存rgb配置");
                configPath = Constant.RGBCONFIG;
                lists.clear();
                getFiles(configPath);
                break;
            case R.id.setting_ir:
                btnSubmit.setText("保存ir配置");
                // If the IR file is absent, this returns early. configPath and lists keep the previous
                // file's contents, and the refresh at the end of onClick is skipped.
                if (!isExist(Constant.IRCONFIG)){
                    return;
                }
                configPath = Constant.IRCONFIG;
                lists.clear();
                getFiles(configPath);
                break;
            case R.id.cmcr_right:
                showDialogReset();
                break;
            case R.id.btn_submit:
                // A non-null builder means a dialog is already open, so a second tap does nothing.
                if(alertDialog==null)
                    showDialogConfirm();
                break;
        }
       // Runs after every case except the IR early return, including the back and dialog cases
       // where the list has not changed.
       adapter.notifyDataSetChanged();
    }
    /**
     * Captured at construction for the dialog listeners, where this would refer to the anonymous
     * listener instead.
     */
    private Context context = this;
    private void showType(){
        // The RGB path loads without an existence check; a missing file just leaves the list empty
        // through getFiles. A missing IR file returns before configPath or lists are touched.
        if (type == 0){
            cmcrTitle.setText("彩色算法配置");
            btnSubmit.setText("保存彩色算法配置");
            configPath = Constant.RGBCONFIG;
            lists.clear();
            getFiles(configPath);
        }else {
            btnSubmit.setText("保存红外算法配置");
            cmcrTitle.setText("红外算法配置");
            if (!isExist(Constant.IRCONFIG)){
                return;
            }
            configPath = Constant.IRCONFIG;
            lists.clear();
            getFiles(configPath);
        }
    }

    private void showDialogReset(){
        // Storing the builder also stops the save button from opening a confirm dialog until this
        // one closes.
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset clears configPath and lists, then reloads through showType, so the list shows
                // the file contents after the reset.
                alertDialog = null;
                // The toast shows whatever message resetConfig returns.
                String message = ModelUtils.resetConfig(context);
                configPath = "";
                lists.clear();
                Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
                showType();
                adapter.notifyDataSetChanged();
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog = null;
                dialog.dismiss();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
                Log.v(TAG,"取消了");
            }
        });
        alertDialog.setTitle("操作提示");
        alertDialog.setMessage("是否重置所有设置？");
        alertDialog.show();
    }

    /**
     * On confirm, ModelUtils.savePath writes the current list to configPath. The dialog is dismissed
     * only on success. On failure it stays open and shows the error toast.
     */
    private void showDialogConfirm(){
        // Stored so that onClick skips opening another confirm dialog while this one is open.
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setPositiveButton("确定修改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared before saving, so the save button works again whatever savePath returns.
                alertDialog = null;
                if (ModelUtils.savePath(configPath,lists)){
                    dialog.dismiss();
                    Toast.makeText(context,"修改成功",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context,"操作异常",Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialog.setNegativeButton("取消修改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog = null;
                dialog.dismiss();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertDialog = null;
                Log.v(TAG,"取消了");
            }
        });
        alertDialog.setTitle("操作提示");
        alertDialog.setMessage("修改文件可能导致程序不能正常运行，请谨慎修改");
        alertDialog.show();
    }

    private void getFiles(String path){
        File file = new File(path);
        InputStream instream = null;
        try {
            // A missing file leaves instream null. getConfigContent then returns at once and the
            // list stays empty.
            instream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        getConfigContent(instream);
    }

    public void getConfigContent(InputStream instream) {
        // 配置文件不存在时不做解析
        if (instream == null) {
            return;
        }
        InputStreamReader inputreader = null;
        try {
            inputreader = new InputStreamReader(instream,"gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line = "";
        try {
            // Every line adds exactly one entry, so blank and unrecognised lines become default
            // entries and the list size equals the file's line count. For example, "[rgb]" becomes
            // a type 0 header, and "thr=0.5" becomes key "thr", value "0.5", type 1.
            while ((line = buffreader.readLine()) != null) {
                line = line.trim();
                // Keys and values are not trimmed around '=', and only the first two pieces are
                // kept: "a = b=c" gives key "a " and value " b". A line such as "a=" splits into
                // one piece, so it is not read as a key/value pair.
                String[] sc = line.split("=");
                int num = line.indexOf("[");
                EngineConfig engineConfig = new EngineConfig();
                // The header test runs first, so a line such as "[x]=1" is stored as a header with
                // its whole text as the name.
                if (num == 0){
                    engineConfig.setType(0);
                    engineConfig.setName(line);
                }
                else if (!TextUtils.isEmpty(line) && sc.length >= 2){
                    engineConfig.setKey(sc[0]);
                    engineConfig.setValue(sc[1]);
                    engineConfig.setType(1);
                }
                lists.add(engineConfig);
            }
            Log.v(TAG,lists.toString());
            // Closing the reader also closes the FileInputStream opened in getFiles.
            inputreader.close();
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isExist(String path){
        boolean exists = false;
        try {
             // Any exception from the check, such as a security error, counts as the file being
             // absent.
             exists =new File(path).exists();
        }catch (Exception e){
            return false;
        }
        if (!exists){
            return false;
        }
        return true;
    }
}
