/*
 * Builds an about screen with the version name from Constant.VERSIONNAME, a collapsible list of
 * version notes from the versions string array, an upgrade check and a call shortcut. Tapping the
 * version row calls Beta.checkUpgrade. Tapping the update row toggles the notes list and swaps the
 * arrow icons. Tapping the phone row dials the number shown in tv_phone, at once if CALL_PHONE is
 * already granted, otherwise after onRequestPermissionsResult reports the grant.
 */
package com.app.cmcross.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.BaseActivity;
import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.adapter.UpdateVersionItemAdapter;
import com.tencent.bugly.beta.Beta;

public class VersionsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView btn_back;
    private String[] lists;
    private UpdateVersionItemAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout linear_phone,linear_version,linear_update;
    private ImageView right_icon,down_icon;
    private TextView cmcr_title,tvVersion;
    /**
     * True while the notes list is expanded. onCreate starts it false and hides the list to match.
     */
    private boolean isDownList = false;
    private TextView tv_phone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versions);
        btn_back = findViewById(R.id.btn_back);
        linear_phone = findViewById(R.id.linear_phone);
        tv_phone = findViewById(R.id.tv_phone);
        recyclerView = findViewById(R.id.recyclerView);
        btn_back.setOnClickListener(this);

        cmcr_title = findViewById(R.id.cmcr_title);
        right_icon = findViewById(R.id.right_icon);
        down_icon = findViewById(R.id.down_icon);
        cmcr_title.setText(getString(R.string.about));
        tvVersion = findViewById(R.id.tvVersion);
        linear_version = findViewById(R.id.linear_version);
        linear_update = findViewById(R.id.linear_update);
        tvVersion.setText(Constant.VERSIONNAME);
        linear_version.setOnClickListener(this);
        linear_update.setOnClickListener(this);
        isDownList = false;
        // The adapter gets the array once. Afterwards the list is only shown or hidden, never
        // reloaded.
        lists = getResources().getStringArray(R.array.versions);
        adapter = new UpdateVersionItemAdapter(this,lists);
        LinearLayoutManager linearLayoutManage = new LinearLayoutManager(this);
        linearLayoutManage.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManage);
        recyclerView.setAdapter(adapter);
        linear_phone.setOnClickListener(this);
        recyclerView.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.linear_phone:
                verifyCallPhonePermission(this);
                break;
            case R.id.linear_update:
                // Each tap flips the state. right_icon marks the collapsed state and down_icon the
                // expanded one, and the list is visible only when expanded.
                isDownList = !isDownList;
                if (isDownList){
                    right_icon.setVisibility(View.GONE);
                    down_icon.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }else{
                    right_icon.setVisibility(View.VISIBLE);
                    down_icon.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
                break;
            case R.id.linear_version:
                Beta.checkUpgrade();
                break;
        }
    }

    /**
     * When the permission is missing, this requests it and the call happens later in
     * onRequestPermissionsResult; when it is granted, the number is dialled immediately. Any
     * exception is printed and the tap has no further effect.
     */
    public void verifyCallPhonePermission(Activity activity) {
        try {
            //检测是否有拨打电话的权限
                int permission = ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.CALL_PHONE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 没有拨打电话的权限，去申请权限，会弹出对话框
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_CALL_PHONE, REQUEST_CALL_PHONE);
                }else{
                    callPhone(tv_phone.getText().toString());
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ACTION_CALL places the call directly, without the dialer's confirmation step, so CALL_PHONE
     * must already be granted. The number is used exactly as displayed. A device that cannot
     * place calls gets a toast.
     */
    public void callPhone(String phoneNum){
        Intent intent=new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "无法拨打电话", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code checked in onRequestPermissionsResult. The array holds only CALL_PHONE, so
     * grantResults[0] is its outcome.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private static String[] PERMISSIONS_CALL_PHONE = {Manifest.permission.CALL_PHONE};
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CALL_PHONE:
                // 仅在授权后拨打电话
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone(tv_phone.getText().toString());
                }
                break;
            default:
                break;
        }
    }
}
