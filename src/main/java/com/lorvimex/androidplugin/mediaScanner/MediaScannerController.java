/*
 * Runs as a headless fragment that checks for the camera and external storage permissions once its
 * activity exists, then has the system media scanner index one file at a time. onActivityCreated
 * caches the activity and checks permissions. scan checks them again, stores the path and MIME
 * type, and opens a scanner connection. The connection callbacks scan the stored file, close the
 * connection and notify the optional callback at start and end. A refused permission finishes the
 * host activity.
 */
package com.lorvimex.androidplugin.mediaScanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaScannerController extends Fragment implements
        MediaScannerConnection.MediaScannerConnectionClient {

    public final static String TAG = "MediaScannerController";

    /**
     * Lets onRequestPermissionsResult tell this fragment's own request apart from others, which go
     * to the superclass.
     */
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 9;

    /**
     * Permission that must be granted for this app to run.
     */
    private final static String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Set in onActivityCreated and used by scan for its application context, so scan must not run
     * before the activity is created.
     */
    private Activity activity;

    private MediaScannerConnection mConn;
    /**
     * Path and type are held from scan until onMediaScannerConnected, because connect returns
     * before the connection is up.
     */
    private String absolutePath;
    private String mimetype;
    /**
     * Optional; when null, the start and end notifications are skipped.
     */
    private IMediaScannerCallback iMediaScannerCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getActivityInstance();

        this.checkPermissions();
    }

    /**
     * Returns true only when all three permissions are already granted. Otherwise it requests just
     * the missing ones and returns false, leaving the outcome to onRequestPermissionsResult. When
     * nothing is missing, an all-granted result goes through that same handler, which finds
     * nothing to act on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean checkPermissions() {
        List<String> permission = new ArrayList<>();

        for (String pers : REQUIRED_SDK_PERMISSIONS) {
            if (getActivity().checkSelfPermission(pers) != PackageManager.PERMISSION_GRANTED) {
                permission.add(pers);
            }
        }

        if (!permission.isEmpty()) {
            requestPermissions(permission.toArray(new String[permission.size()]), REQUEST_CODE_ASK_PERMISSIONS);

            return false;
        } else {
            int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);

            return true;
        }
    }

    private void getActivityInstance() {
        if (activity == null) {
            activity = this.getActivity();
        }
    }

    public void setCallbackListener(IMediaScannerCallback iMediaScannerCallback) {
        this.iMediaScannerCallback = iMediaScannerCallback;
    }

    public void scan(String absolutePath, String mimetype) {
        // When a permission is missing, the request is made and this scan is dropped; nothing
        // retries it after a grant.
        if (this.checkPermissions()) {
            this.absolutePath = absolutePath;
            this.mimetype = mimetype;
            // Each call opens a new connection. Calling again before the last one is up closes it,
            // so only the newest path and type are scanned.
            if (this.mConn != null && !this.mConn.isConnected()) {
                this.mConn.disconnect();
            }
            this.mConn = new MediaScannerConnection(activity.getApplicationContext(), this);

            this.mConn.connect();
        }
    }

    /**
     * Walks the results from last to first and stops at the first refusal, so if CAMERA and
     * READ_EXTERNAL_STORAGE are both refused, the toast names READ_EXTERNAL_STORAGE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            for (int index = permissions.length - 1; index >= 0; --index) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this.getActivity(), "Required permission '" + permissions[index] + "' not granted, exiting", Toast.LENGTH_LONG).show();

                    this.getActivity().finish();
                    return;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onMediaScannerConnected() {

        this.mConn.scanFile(absolutePath, mimetype);

        if (iMediaScannerCallback != null) {
            iMediaScannerCallback.ScanStarted();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The connection is closed after a single file, before a scan started from ScanComplete
        // opens the next one.
        mConn.disconnect();

        if (iMediaScannerCallback != null) {
            iMediaScannerCallback.ScanComplete();
        }
    }
}
