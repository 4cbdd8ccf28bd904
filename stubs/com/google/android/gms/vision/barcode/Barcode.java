// Stand-in for Play Services Vision's Barcode: only the decoded text that the app reads.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;
}
