// Stand-in for the camera barcode scanner: there is no camera here. startScan() hands the listener
// a Barcode for the code that the stand-in camera is pointed at (pointCameraAt, called by a run or a
// test); pointed at nothing, it reports nothing.
package com.edwardvanraak.materialbarcodescanner;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;

public class MaterialBarcodeScanner {
    private static String codeInView;
    private final OnResultListener onResultListener;

    public interface OnResultListener {
        void onResult(Barcode barcode);
    }

    MaterialBarcodeScanner(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    /** Points the stand-in camera at a code with this text, or at nothing with null. */
    public static void pointCameraAt(String rawValue) {
        codeInView = rawValue;
    }

    public void startScan() {
        // Reports the code in view once, at start; the real scanner shows a live camera view until
        // it finds one.
        final String rawValue = codeInView;
        if (rawValue == null || onResultListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Barcode barcode = new Barcode();
                barcode.rawValue = rawValue;
                onResultListener.onResult(barcode);
            }
        });
    }
}
