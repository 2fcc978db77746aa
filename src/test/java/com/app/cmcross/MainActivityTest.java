/*
 * Robolectric tests of MainActivity's first run. The agreement dialog is accepted or declined, and
 * the permission result is fed in by hand. Accepting and granting starts a model copy whose result
 * returns on the main looper. The test then checks the copied files, the stored version, the toast
 * and the home screen labels. Declining finishes the activity, and a denial leaves the model files
 * uncopied.
 */
package com.app.cmcross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.app.cmcross.util.ModelUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Wipes the model directory and resets the static flags. Each test therefore sees the
        // first-run path, and the file existence checks cannot pass on files an earlier test
        // copied.
        TestSupport.freshStart();
    }

    @Test
    public void firstRunAgreementThenPermissionCopiesModels() throws Exception {
        // setup() drives the activity through create, start and resume, so the agreement dialog is
        // already up when it is fetched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The left button is the one that records agreement. Afterwards IS_FAST_RUN reads false
        // even though the default passed to getBoolean is true, and a permission request has been
        // made.
        dialog.findViewById(R.id.left).performClick();
        SharedPreferences prefs = activity.getSharedPreferences("crcmoss", 0);
        assertFalse(prefs.getBoolean("IS_FAST_RUN", true));
        // The request carries at least three permissions, with storage write as the third.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[2]);

        // Grants at application level as well, so any check of granted state agrees with the
        // result passed in by hand below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1, an empty permissions array and a single GRANTED result are all this test
        // hands in.
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        // the copy runs on AsyncTask's own thread, its result comes back on the main looper
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            // Polls for up to 500 rounds of 10 ms, about 5 s. Each idle runs whatever the copy
            // task has posted, and the loop ends at the first toast.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(ModelUtils.getSdmPath()).exists());
        assertTrue(new File(ModelUtils.getEngineConfigIRPath()).exists());
        // The version number is written to preferences once copying completes.
        assertEquals(1210, prefs.getInt("ALGORITHM_VERSION", 0));
        assertEquals(activity.getString(R.string.model_loading_is_complete), ShadowToast.getTextOfLatestToast());
        // Once loading ends, the RGB button reads starting_test and the title shows NBS, a space,
        // then the version name.
        assertEquals(activity.getString(R.string.starting_test), ((TextView) activity.findViewById(R.id.btn_rgb)).getText().toString());
        assertEquals(activity.getString(R.string.NBS) + " " + Constant.VERSIONNAME,
                ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
    }

    @Test
    public void declineFinishesAndDenialShowsTheToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the right button declines, and the activity finishes at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
        assertTrue(activity.isFinishing());

        // A second activity in the same test shows the dialog again, and its left button starts
        // the permission request.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.left).performClick();
        // A denied result shows the toast and skips the copy, so the sdm file never appears.
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ModelUtils.getSdmPath()).exists());
    }
}
