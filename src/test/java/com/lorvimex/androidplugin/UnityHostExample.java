/*
 * Drives the plug-in by hand the way Unity would, printing each callback instead of asserting.
 * Input comes from system properties: comma-separated "permissions", "granted" and "files", plus
 * "debug". The run initialises PermissionPlugin, asks for the permissions and answers the dialog.
 * It then attaches a MediaScannerController, answers any prompt it raises, scans each file while
 * waiting for completion, and finally prints every toast shown.
 */
package com.lorvimex.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import com.lorvimex.androidplugin.mediaScanner.IMediaScannerCallback;
import com.lorvimex.androidplugin.mediaScanner.MediaScannerController;
import com.lorvimex.androidplugin.permission.IPermission;
import com.lorvimex.androidplugin.permission.PermissionPlugin;
import com.unity3d.player.UnityPlayer;

import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Plays Unity's part under Robolectric and asserts nothing; the README gives its command. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * A missing or empty property gives an empty list; "a,b" gives [a, b].
     */
    private static List<String> list(String name) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? List.of() : List.of(value.split(","));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the plug-in is created or initialised, as a Unity host would have it.
        UnityPlayer.currentActivity = activity;
        String[] permissions = list("permissions").toArray(new String[0]);
        List<String> granted = list("granted");

        new PermissionPlugin();
        // Any value other than "0" turns debug on. It is set before init so that init's own toasts
        // show too.
        if (!System.getProperty("debug", "0").equals("0")) {
            PermissionPlugin.setDebug(1);
        }
        PermissionPlugin.init();
        // Idles the main looper so work posted by init runs before the listener is set and checks
        // begin.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionPlugin.setEventListener(new IPermission() {
            public void PermissionGranted(String permission) { System.out.println("PermissionGranted " + permission); }
            public void PermissionDenied(String permission) { System.out.println("PermissionDenied " + permission); }
        });
        System.out.println("checkPermission: " + PermissionPlugin.checkPermission(permissions));
        PermissionPlugin.askPermission(permissions);
        SystemDialog.answer(activity, granted);
        System.out.println("checkPermission: " + PermissionPlugin.checkPermission(permissions));

        MediaScannerController scanner = new MediaScannerController();
        final LinkedBlockingQueue<String> completed = new LinkedBlockingQueue<>();
        scanner.setCallbackListener(new IMediaScannerCallback() {
            public void ScanStarted() { System.out.println("ScanStarted"); }
            public void ScanComplete() { System.out.println("ScanComplete"); completed.add(""); }
        });
        // The transaction is not idled here; the next answer call idles first, so the fragment
        // attaches and any request it makes can be answered.
        activity.getFragmentManager().beginTransaction().add(scanner, MediaScannerController.TAG).commit();
        SystemDialog.answer(activity, granted);
        // MediaScannerControllerTest shows that a denied required permission finishes the
        // activity, so no scans are tried then.
        if (activity.isFinishing()) {
            System.out.println("activity finishing");
        } else {
            for (String path : list("files")) {
                System.out.println("scan " + path);
                scanner.scan(path, URLConnection.guessContentTypeFromName(path));
                // Waits up to ten seconds for ScanComplete. A timeout returns null and the loop
                // moves on to the next file.
                completed.poll(10, TimeUnit.SECONDS);
            }
        }
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            // Toast text is read from the shadow's "text" field by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }
}
