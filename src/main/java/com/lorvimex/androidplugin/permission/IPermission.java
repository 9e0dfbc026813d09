package com.lorvimex.androidplugin.permission;

/**
 * Implemented by Unity to hear the answer for each permission that was asked for.
 */
public interface IPermission {

  void PermissionGranted(String permission);

  void PermissionDenied(String permission);
}
