/*
 * Tests PermissionPlugin's static API under Robolectric, with a fresh activity set as Unity's
 * current activity before each test. The init helper builds the plug-in, sets debug, initialises
 * it and idles the looper. The tests cover three things: the listener hearing each answer in
 * request order, checkPermission being true only when every permission is granted and false before
 * init, and the debug step toasts appearing only for a nonzero flag.
 */
package com.lorvimex.androidplugin.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.lorvimex.androidplugin.SystemDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {

    /**
     * Two permissions, so one can be granted while the other is denied.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private Activity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private void init(int debug) {
        // Constructed before the static calls, as UnityHostExample also does.
        new PermissionPlugin();
        PermissionPlugin.setDebug(debug);
        PermissionPlugin.init();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void askReportsEachAnswerToTheListener() {
        init(1);
        final List<String> heard = new ArrayList<>();
        PermissionPlugin.setEventListener(new IPermission() {
            public void PermissionGranted(String permission) { heard.add("granted " + permission); }
            public void PermissionDenied(String permission) { heard.add("denied " + permission); }
        });
        PermissionPlugin.askPermission(PERMISSIONS);
        // Grants only index 0. The listener should hear granted and then denied in array order,
        // and debug 1 adds the controller's toast.
        assertTrue(SystemDialog.answer(activity, List.of(PERMISSIONS[0])));
        assertEquals(List.of("granted " + PERMISSIONS[0], "denied " + PERMISSIONS[1]), heard);
        assertTrue(ShadowToast.showedToast("PermissionController denied " + PERMISSIONS[1]));
    }

    @Test
    public void checkIsTrueOnlyWhenAllAreGranted() {
        new PermissionPlugin();
        // Before init, the check returns false with nothing yet asked.
        assertFalse(PermissionPlugin.checkPermission(PERMISSIONS));
        init(0);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS[0]);
        assertTrue(PermissionPlugin.checkPermission(new String[]{PERMISSIONS[0]}));
        // False because RECORD_AUDIO is still not granted.
        assertFalse(PermissionPlugin.checkPermission(PERMISSIONS));
    }

    @Test
    public void debugShowsTheStepToastsOnlyWhenNonZero() {
        init(0);
        assertEquals(0, ShadowToast.shownToastCount());
        // The zero count above shows debug 0 gives no toasts. Reinitialising with 1 then shows
        // both step toasts.
        init(1);
        assertTrue(ShadowToast.showedToast("PermissionPlugin enable debug 1"));
        assertTrue(ShadowToast.showedToast("PermissionPlugin init"));
    }
}
