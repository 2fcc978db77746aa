package com.app.cmcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.activity.Camera2IRActivity;
import com.app.cmcross.activity.IRActivity;
import com.app.cmcross.activity.XunFeiActivity;
import com.app.cmcross.adapter.RecyclerAdapter;
import com.app.cmcross.dialog.DialogUtils;
import com.app.cmcross.entity.AdapterItem;
import com.app.cmcross.entity.AdapterListItem;
import com.app.cmcross.entity.CameraConfig;
import com.app.cmcross.enums.DevicesType;
import com.app.cmcross.util.CameraConfigTools;
import com.app.cmcross.util.ModelUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
        TestSupport.grantCameraAndStorage();
        // The flag is written before any activity is built, so MainActivity reads false when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0).edit().putBoolean("IS_FAST_RUN", false).commit();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the looper runs the tasks the activity posted during setup, so the views
        // already show their final state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent clickAndTakeIntent(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The intent is taken from the shadow activity after the click, since no real activity
        // starts under Robolectric.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tenTapsOpenThePickerAndTheChoiceLaysOutTheHomeScreen() {
        MainActivity activity = start();
        View spinner = activity.findViewById(R.id.spinner);
        // Nine taps must not be enough: the picker stays hidden until the tenth tap.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.btn_on_setting).performClick();
        }
        assertEquals(View.GONE, spinner.getVisibility());
        activity.findViewById(R.id.btn_on_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());

        ((android.widget.Spinner) spinner).setSelection(DevicesType.HS.getType());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, spinner.getVisibility());
        // The choice is stored as an int under Constant.DEVICES_TYPE in the "crcmoss" preferences.
        assertEquals(DevicesType.HS.getType(), activity.getSharedPreferences("crcmoss", 0).getInt(Constant.DEVICES_TYPE, -1));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rgb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_setting_camera).getVisibility());
        assertEquals("驾乘人员健康检测系统", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(activity.getString(R.string.starting_test), ((TextView) activity.findViewById(R.id.btn_ir)).getText().toString());
        Intent intent = clickAndTakeIntent(activity, R.id.btn_ir);
        assertEquals(XunFeiActivity.class.getName(), intent.getComponent().getClassName());
        // An HS screen sends its IR button to XunFeiActivity with the extra "type" set to 1.
        assertEquals(1, intent.getIntExtra("type", -1));

        // the choice survives a restart
        Constant.devicesType = DevicesType.PHONE.getType();
        start();
        assertEquals(DevicesType.HS.getType(), Constant.devicesType);
    }

    @Test
    public void tenTapsShowThePickerWhenTheCameraSettingsChoseTv() {
        // TV has no position in the picker, so it can only come from storage, as if the camera
        // settings had chosen it.
        RuntimeEnvironment.getApplication().getSharedPreferences("crcmoss", 0).edit().putInt(Constant.DEVICES_TYPE, DevicesType.TV.getType()).commit();
        MainActivity activity = start();
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.btn_on_setting).performClick();
        }
        // the next frame lays the picker out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
        assertEquals(DevicesType.TV.getType(), Constant.devicesType);
    }

    @Test
    public void irButtonRoutesByDeviceType() {
        // The static is set before each start; XUNFEI routes IR to Camera2IRActivity, while COMMON
        // shows the RGB button and routes IR to IRActivity.
        Constant.devicesType = DevicesType.XUNFEI.getType();
        assertEquals(Camera2IRActivity.class.getName(), clickAndTakeIntent(start(), R.id.btn_ir).getComponent().getClassName());
        Constant.devicesType = DevicesType.COMMON.getType();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rgb).getVisibility());
        assertEquals(IRActivity.class.getName(), clickAndTakeIntent(activity, R.id.btn_ir).getComponent().getClassName());
    }

    @Test
    public void copyrightLinksToTheVendorAndHidesWithTheConfig() {
        MainActivity activity = start();
        Intent intent = clickAndTakeIntent(activity, R.id.copyright_name);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vendor.example/", intent.getDataString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.copyright).getVisibility());

        // When nothing is stored yet, getRGBCameraConfig stores the device default, so there is
        // always a config to change and save here.
        CameraConfig rgb = CameraConfigTools.getInstance().getRGBCameraConfig();
        rgb.setHiddenCopyright(true);
        CameraConfigTools.getInstance().setConfig(rgb);
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.copyright).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.im_logo).getVisibility());
    }

    @Test
    public void resetDeletesTheConfigFolderAndCopiesTheFilesAgain() throws Exception {
        TestSupport.installModels();
        // A file that is not part of the config, and an engine config overwritten with junk, let
        // the test see both a delete and a fresh copy.
        File stray = new File(ModelUtils.getConfigPath(), "stray.txt");
        assertTrue(stray.createNewFile());
        try (FileWriter writer = new FileWriter(ModelUtils.getEngineConfigRGBPath())) {
            writer.write("broken");
        }
        MainActivity activity = start();
        View reset = activity.findViewById(R.id.tv_reset);
        // The reset control is hidden, but performClick still runs its listener.
        assertEquals(View.GONE, reset.getVisibility());
        reset.performClick();
        assertFalse(stray.exists());
        String rgb = new String(Files.readAllBytes(new File(ModelUtils.getEngineConfigRGBPath()).toPath()));
        // The copied engine config again holds a "[section]" header and a ref_pnt_x key, which
        // means the original file came back.
        assertTrue(rgb.contains("[") && rgb.contains("ref_pnt_x="));
    }

    @Test
    public void fullDialogShowsTheListUnderItsTitleAndIsReused() {
        MainActivity activity = start();
        DialogUtils.getInstance(activity).showFullDialog(new String[]{"心率,60-100"}, "重要提示");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("重要提示", ((TextView) dialog.findViewById(R.id.tv_pop_title)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // A single entry gives a single row in the dialog's list.
        assertEquals(1, list.getAdapter().getItemCount());

        dialog.dismiss();
        DialogUtils.getInstance(activity).showFullDialog(new String[]{"压力,低", "放松,高"}, "使用说明");
        // DialogUtils keeps its dialog between calls, so the list found at the first show now
        // carries the new title and two rows.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("使用说明", ((TextView) dialog.findViewById(R.id.tv_pop_title)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Builds two groups with the same values; type 3 is each group's column count, and each value
     * becomes one reading titled with the same name.
     */
    private static List<AdapterListItem> groups(String... values) {
        List<AdapterListItem> groups = new ArrayList<>();
        for (String name : new String[]{"生理特征", "信号状态"}) {
            List<AdapterItem> items = new ArrayList<>();
            for (String value : values) {
                AdapterItem item = new AdapterItem();
                item.setTitle("心率");
                item.setValue(value);
                items.add(item);
            }
            AdapterListItem group = new AdapterListItem();
            group.setName(name);
            group.setType(3);
            group.setAdapterItems(items);
            groups.add(group);
        }
        return groups;
    }

    /**
     * An exact 480x800 measure and layout makes the RecyclerView create and bind its rows without
     * any window.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void resultListRefreshShowsNewValuesAfterRowsWereBoundAgain() {
        RecyclerView list = new RecyclerView(start());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        RecyclerAdapter adapter = new RecyclerAdapter(list.getContext(), groups("60"));
        list.setAdapter(adapter);
        layOut(list);
        // The notify and the second layout bind the rows again, so the later refresh has to reach
        // rows that were already rebound.
        adapter.notifyDataSetChanged();
        layOut(list);

        adapter.notificationList(groups("72", "75"));
        layOut(list);
        // The row at adapter position 1 holds its own nested list; after the refresh it must show
        // the two new values, with 72 first.
        RecyclerView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_view);
        assertEquals(2, row.getAdapter().getItemCount());
        TextView value = row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_value);
        assertEquals("72", value.getText().toString());
    }
}
