/*
 * Tests PermissionChecker with READ_PHONE_STATE on a bare AppCompatActivity, running under
 * Robolectric directly instead of through ScreenTestBase, which would grant that permission up
 * front. One test checks that a missing permission triggers a request with code 101 and that a
 * granted one returns true. The other test feeds results to handleOnPermissionResult and records
 * the callback calls in a list, so their order can be compared.
 */
package ru.cydelio.informprotect;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.cydelio.informprotect.common.PermissionChecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    private static final String PERM = Manifest.permission.READ_PHONE_STATE;
    /**
     * Single-element result arrays, as they would arrive for one requested permission.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED}, DENIED = {PackageManager.PERMISSION_DENIED};

    // Asks when missing, true when granted
    @Test
    public void hasPermissionAsksWhenMissing() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PermissionChecker checker = new PermissionChecker();
        assertFalse(checker.hasPermission(PERM, R.string.share, activity, null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{PERM}, request.requestedPermissions);
        // 101 is the checker's request code; the result test below passes the same code so its
        // results are handled.
        assertEquals(101, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        assertTrue(checker.hasPermission(PERM, R.string.share, activity, null));
    }

    // Results call the granted or dismissed callback; foreign request codes are not handled
    @Test
    public void resultCallsCallbacks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PermissionChecker checker = new PermissionChecker();
        List<String> calls = new ArrayList<>();
        checker.setOnPermissionGrantedCallback(p -> calls.add("granted " + p));
        checker.setOnPermissionGrantRequestDismissedCallback(p -> calls.add("dismissed " + p));
        assertTrue(checker.handleOnPermissionResult(PERM, R.string.share, activity, null, 101, GRANTED));
        // With the rationale allowed, the following denied result goes to the dismissed callback.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        assertTrue(checker.handleOnPermissionResult(PERM, R.string.share, activity, null, 101, DENIED));
        // Code 7 is not the checker's code, so the call returns false and fires no callback, which
        // leaves exactly the two earlier calls in the list, in order.
        assertFalse(checker.handleOnPermissionResult(PERM, R.string.share, activity, null, 7, GRANTED));
        assertEquals(List.of("granted " + PERM, "dismissed " + PERM), calls);
    }
}
