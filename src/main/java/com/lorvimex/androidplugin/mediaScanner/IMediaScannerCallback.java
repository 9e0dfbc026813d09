package com.lorvimex.androidplugin.mediaScanner;

/**
 * Implemented by Unity to hear when a media scan starts and completes.
 */
public interface IMediaScannerCallback {

    void ScanStarted();

    void ScanComplete();
}
