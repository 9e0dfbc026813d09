/*
 * Gives Unity static entry points that forward permission checks and requests to one shared
 * PermissionController fragment. The constructor must run first, because it takes Unity's current
 * activity and creates the controller that every static method uses. init then attaches that
 * controller to the activity's fragment manager. Each method posts its work to the activity's UI
 * thread, so the posted steps run in call order. checkPermission also blocks until its result is
 * ready.
 */
package com.lorvimex.androidplugin.permission;

import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PermissionPlugin {

  private static String _tag = PermissionPlugin.class.getSimpleName();

  private static FragmentManager _fm;

  private static Activity _activity;

  /**
   * Written by setDebug on the UI thread and read there by the other posted steps.
   */
  private static boolean _isDebug;

  private static PermissionController _permissionController;

  public PermissionPlugin() {
    _activity = UnityPlayer.currentActivity;
    _permissionController = new PermissionController();
  }

  public static void init() {
    _activity.runOnUiThread(new Runnable() {

      public void run() {
        _fm = _activity.getFragmentManager();
        _fm.beginTransaction().add(_permissionController, "_permissionController").commit();

        if (_isDebug) {
          Toast.makeText(_activity, _tag + " init", Toast.LENGTH_SHORT).show();

        }
      }

    });
  }

  /**
   * Any nonzero value turns the debug toasts on; 0 turns them off.
   */
  public static void setDebug(final int val) {
    _activity.runOnUiThread(new Runnable() {
      public void run() {
        if (val == 0)
          _isDebug = false;
        else {
          _isDebug = true;
          Toast.makeText(_activity, _tag + " enable debug " + val, Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  public static void setEventListener(final IPermission iPermission) {
    _activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        _permissionController.setEventListener(iPermission);
        // The controller gets the flag as it stands when this step runs, so a later setDebug does
        // not reach the controller until setEventListener is called again.
        _permissionController.setDebug(_isDebug);

        if (_isDebug) {
          Toast.makeText(_activity, _tag + " setEventListener", Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  public static void askPermission(final String[] permissions) {
    _activity.runOnUiThread(new Runnable() {

      public void run() {
        _permissionController.askPermission(permissions);

        if (_isDebug) {
          Toast.makeText(_activity, _tag + " askPermission ", Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  public static boolean checkPermission(final String[] permissions) {
    _activity.runOnUiThread(new Runnable() {

      public void run() {
        if (_isDebug) {
          Toast.makeText(_activity, _tag + " checkPermission...", Toast.LENGTH_SHORT).show();
        }
      }

    });

    // The check runs on the UI thread after the debug toast, while the calling thread waits in get
    // for the result.
    FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return _permissionController.checkPermision(permissions);
      }

    });
    _activity.runOnUiThread(future);
    try {
      return future.get();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }

    // An interrupted or failed check is reported as not granted.
    return false;
  }

}
