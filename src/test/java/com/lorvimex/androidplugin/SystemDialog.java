/*
 * Plays the user's side of a runtime permission prompt under Robolectric. It finds the permission
 * request the activity started for a result, builds a results array from the granted list, and
 * delivers that as the activity result, so the requesting fragment's onRequestPermissionsResult
 * runs. It returns false when no request is pending.
 */
package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Answers the system permission dialog as the user would: grants those in granted, denies the rest. */
public class SystemDialog {

    /**
     * Intent extra holding the names being asked for; the reply repeats it next to the results
     * extra.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    public static boolean answer(Activity activity, List<String> granted) {
        // Idles first, so queued transactions and request calls run before the pending request is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        String[] names = request.intent.getStringArrayExtra(NAMES);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only denials need to
        // be set.
        int[] results = new int[names.length];
        for (int index = 0; index < names.length; ++index) {
            if (granted.contains(names[index])) {
                // Also grants the permission in the shadow application, so later
                // checkSelfPermission calls see it.
                shadowOf(activity.getApplication()).grantPermissions(names[index]);
            } else {
                results[index] = PackageManager.PERMISSION_DENIED;
            }
        }
        Intent data = new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Idles again so the delivered result is handled before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
