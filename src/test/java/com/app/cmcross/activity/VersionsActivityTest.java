/*
 * A single Robolectric test walking VersionsActivity: the version label against
 * Constant.VERSIONNAME, the update row folding the release-notes list open and shut along with its
 * two arrow icons, the version row's upgrade check, and the phone row asking for CALL_PHONE before
 * it dials.
 */
package com.app.cmcross.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.cmcross.Constant;
import com.app.cmcross.R;
import com.app.cmcross.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionsActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    @Test
    public void showsVersionNotesChecksForUpdatesAndCalls() {
        VersionsActivity activity = Robolectric.buildActivity(VersionsActivity.class).setup().get();
        assertEquals(Constant.VERSIONNAME, ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());

        RecyclerView notes = activity.findViewById(R.id.recyclerView);
        View right = activity.findViewById(R.id.right_icon);
        View down = activity.findViewById(R.id.down_icon);
        // The notes start hidden; the first click shows them and swaps the right arrow for the
        // down one, and the second click undoes both.
        assertEquals(View.GONE, notes.getVisibility());
        activity.findViewById(R.id.linear_update).performClick();
        // Idling lets the list lay out, without which findViewHolderForAdapterPosition below gives
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        String[] versions = activity.getResources().getStringArray(R.array.versions);
        // One row per entry in R.array.versions, in the same order.
        assertEquals(versions.length, notes.getAdapter().getItemCount());
        TextView first = notes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_msg);
        assertEquals(versions[0], first.getText().toString());
        activity.findViewById(R.id.linear_update).performClick();
        assertEquals(View.GONE, notes.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.GONE, down.getVisibility());

        // Bugly's real upgrade check: its server is out of reach, and nothing may reach the screen
        activity.findViewById(R.id.linear_version).performClick();
        // Nothing is asserted; the test fails only if the click or the work it posts throws.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.linear_phone).performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt
        // Request code 1 with a denial must start nothing.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        // grantPermissions makes a permission check report the grant as well, to match the granted
        // result passed next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        String number = ((TextView) activity.findViewById(R.id.tv_phone)).getText().toString();
        // The call goes to the number shown on screen, as a tel: URI.
        assertEquals("tel:" + number, call.getDataString());
    }
}
