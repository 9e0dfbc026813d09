/*
 * Checks MediaScannerController under Robolectric. With the needed permissions granted, each scan
 * reports ScanStarted and then ScanComplete before the next begins. When a required permission is
 * denied, a toast names it, the activity finishes, and a later scan prompts again but reports
 * nothing. The callback pushes event names onto a blocking queue, which the tests poll with a
 * timeout so a missing event fails instead of hanging.
 */
package com.lorvimex.androidplugin.mediaScanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.lorvimex.androidplugin.SystemDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerControllerTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * controller and queue.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MediaScannerController controller = new MediaScannerController();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Commits the fragment and idles so it is attached before the listener is set.
     */
    private void attach() {
        activity.getFragmentManager().beginTransaction().add(controller, MediaScannerController.TAG).commit();
        shadowOf(Looper.getMainLooper()).idle();
        controller.setCallbackListener(new IMediaScannerCallback() {
            public void ScanStarted() { events.add("ScanStarted"); }
            public void ScanComplete() { events.add("ScanComplete"); }
        });
    }

    private String file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // Creates an empty file; the result is ignored, so an existing file is reused.
        file.createNewFile();
        return file.getAbsolutePath();
    }

    @Test
    public void scansFilesOneAfterTheOther() throws Exception {
        // Granted before attaching, so this test has no dialog to answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attach();
        // Each scan waits for both of its events before the next starts, so the order is checked
        // per file.
        for (String name : new String[]{"a.jpg", "b.png"}) {
            controller.scan(file(name), "image/*");
            assertEquals("ScanStarted", events.poll(10, TimeUnit.SECONDS));
            assertEquals("ScanComplete", events.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void denialFinishesTheActivityAndScanAsksAgain() throws Exception {
        attach();
        // Only CAMERA is granted; the expected toast names WRITE_EXTERNAL_STORAGE as the missing
        // required permission.
        assertTrue(SystemDialog.answer(activity, List.of(Manifest.permission.CAMERA)));
        assertEquals("Required permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE
                + "' not granted, exiting", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        controller.scan(file("c.jpg"), "image/jpeg");
        // Answer returning true shows that the scan raised a new prompt. Denying everything leaves
        // the queue empty for a second.
        assertTrue(SystemDialog.answer(activity, List.of()));
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
