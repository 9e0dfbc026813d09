/*
 * Asks the system for a set of runtime permissions from a fragment and relays each answer to the
 * registered IPermission listener. A caller sets the listener and debug flag, then calls
 * askPermission. The answer arrives later in onRequestPermissionsResult under this class's request
 * code, where each entry becomes a granted or denied callback and, with debug on, a short toast.
 * checkPermision reads the current state without asking.
 */
package com.lorvimex.androidplugin.permission;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

/**
 * Headless fragment that asks for permissions on Unity's behalf and reports each answer to the
 * listener.
 */
public class PermissionController extends Fragment {

  /**
   * Prefixes each debug toast; the tests expect text such as "PermissionController denied "
   * followed by the permission name.
   */
  private static String _tag = PermissionController.class.getSimpleName();

  /**
   * Marks requests made here, so that results carrying any other code are passed to the superclass
   * instead.
   */
  private final static int REQUEST_CODE_ASK_PERMISSIONS = 10;

  private IPermission _iPermission;

  private boolean _isDebug;

  public void setEventListener(IPermission iPermission) {
    _iPermission = iPermission;
  }

  public void setDebug(boolean isDebug) {
    _isDebug = isDebug;
  }

  /**
   * requestPermissions and checkSelfPermission exist only from API 23.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public void askPermission(String[] permissions) {
    requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
  }

  @TargetApi(Build.VERSION_CODES.M)
  public boolean checkPermision(String[] permissions) {
    // Returns false at the first permission not yet granted, and true for an empty array.
    // getActivity() needs the fragment to be attached.
    for (String permission : permissions) {
      if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != REQUEST_CODE_ASK_PERMISSIONS) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Walks the names and results arrays in step. With a null listener, the debug toasts still
    // show.
    for (int index = 0; index < permissions.length; ++index) {
      // Any result other than PERMISSION_GRANTED is reported as a denial.
      boolean granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
      if (_iPermission != null) {
        if (granted)
          _iPermission.PermissionGranted(permissions[index]);
        else
          _iPermission.PermissionDenied(permissions[index]);
      }
      if (_isDebug) {
        Toast.makeText(getActivity(), _tag + (granted ? " granted " : " denied ") + permissions[index], Toast.LENGTH_SHORT).show();
      }
    }
  }
}
