/*
 * Robolectric tests for SettingActivity, which lists an engine config file as rows in a
 * RecyclerView and saves or resets it after a confirmation dialog. The intent extra "type" picks
 * the file at start (0 the RGB file, 1 the IR one), and the two switch buttons move between the
 * files afterwards. Tests drive the screen only through clicks and dialog buttons, then check the
 * file on disk, the rows shown and the private "lists" field the rows are built from.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.R;
import com.app.cmcross.TestSupport;
import com.app.cmcross.enums.EngineConfig;
import com.app.cmcross.util.ModelUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    /**
     * setup() takes the activity through create, start and resume, so the list is filled before
     * the test looks at it.
     */
    private static SettingActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows on
     * screen can be reached this way.
     */
    private static View row(SettingActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks a button of the newest dialog, then runs the main looper's queue so work posted by
     * the click is done before the next assertion.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void editedValueIsSavedAndResetRestoresTheFiles() throws Exception {
        TestSupport.installModels();
        SettingActivity activity = open(0);
        assertEquals("[engine]", ((TextView) row(activity, 0).findViewById(R.id.tv_title)).getText().toString());
        // Row 0 is the "[engine]" section line; row 2 holds fps, which is 15 in the installed
        // file.
        EditText fps = row(activity, 2).findViewById(R.id.ed_item_value);
        assertEquals("15", fps.getText().toString());
        fps.setText("25");
        activity.findViewById(R.id.btn_submit).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(read(ModelUtils.getEngineConfigRGBPath()).contains("\nfps=25\n"));

        // Deleting the IR file shows the reset writes both files, not only the one on screen.
        new File(ModelUtils.getEngineConfigIRPath()).delete();
        activity.findViewById(R.id.cmcr_right).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(ModelUtils.getEngineConfigRGBPath()).contains("\nfps=15\n"));
        assertTrue(new File(ModelUtils.getEngineConfigIRPath()).exists());
        assertEquals("15", ((EditText) row(activity, 2).findViewById(R.id.ed_item_value)).getText().toString());

        // the two buttons switch between the files
        Button submit = activity.findViewById(R.id.btn_submit);
        activity.findViewById(R.id.setting_ir).performClick();
        assertEquals("保存ir配置", submit.getText().toString());
        // The item at index 1 is "0" in the RGB file and "1" in the IR file, which tells which
        // file the list now holds.
        assertEquals("1", lists(activity).get(1).getValue());
        activity.findViewById(R.id.setting_rbg).performClick();
        assertEquals("保存rgb配置", submit.getText().toString());
        assertEquals("0", lists(activity).get(1).getValue());
    }

    private static List<EngineConfig> lists(SettingActivity activity) {
        return ReflectionHelpers.getField(activity, "lists");
    }

    @Test
    public void missingIrFileLeavesTheListEmpty() {
        // No models are installed here, so the IR file for type 1 is absent; the list stays empty
        // while the button still gets its IR label.
        SettingActivity activity = open(1);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("保存红外算法配置", ((Button) activity.findViewById(R.id.btn_submit)).getText().toString());
    }

    @Test
    public void parsingRulesSurviveTheSaveRoundTrip() throws Exception {
        TestSupport.installModels();
        String path = ModelUtils.getEngineConfigRGBPath();
        Files.write(new File(path).toPath(), "[engine]\n\na=b=c\nkey=\nfps=15\n".getBytes(StandardCharsets.UTF_8));
        SettingActivity activity = open(0);
        List<EngineConfig> items = lists(activity);
        assertEquals(5, items.size());
        assertEquals(0, items.get(0).getType());
        assertEquals("[engine]", items.get(0).getName());
        // Index 1 (the blank line) and index 3 ("key=") both come back as type 0 items with no
        // key.
        for (int i : new int[]{1, 3}) {
            assertEquals(0, items.get(i).getType());
            assertNull(items.get(i).getKey());
        }
        // For "a=b=c" the key is the first part and the value the second; "c" is dropped.
        assertEquals("a", items.get(2).getKey());
        assertEquals("b", items.get(2).getValue());
        activity.findViewById(R.id.btn_submit).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // blank and "key=" lines come back as blank lines, "a=b=c" keeps its first two parts
        assertEquals("[engine]\n\na=b\n\nfps=15\n", read(path));
    }
}
