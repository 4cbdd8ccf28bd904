// Stand-in for the camera barcode scanner's builder: takes the settings NewHome gives (there is no
// camera here to apply them to) and builds the stand-in MaterialBarcodeScanner.
package com.edwardvanraak.materialbarcodescanner;

import android.app.Activity;

public class MaterialBarcodeScannerBuilder {
    private MaterialBarcodeScanner.OnResultListener onResultListener;

    /**
     * The activity is ignored; the real builder needs it to open the camera screen.
     */
    public MaterialBarcodeScannerBuilder withActivity(Activity activity) {
        return this;
    }

    public MaterialBarcodeScannerBuilder withEnableAutoFocus(boolean enableAutoFocus) {
        return this;
    }

    public MaterialBarcodeScannerBuilder withBleepEnabled(boolean bleepEnabled) {
        return this;
    }

    public MaterialBarcodeScannerBuilder withBackfacingCamera() {
        return this;
    }

    public MaterialBarcodeScannerBuilder withCenterTracker() {
        return this;
    }

    public MaterialBarcodeScannerBuilder withText(String text) {
        return this;
    }

    public MaterialBarcodeScannerBuilder withResultListener(MaterialBarcodeScanner.OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
        return this;
    }

    public MaterialBarcodeScanner build() {
        return new MaterialBarcodeScanner(onResultListener);
    }
}
