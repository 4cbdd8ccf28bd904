/*
 * Shared string constants, so the callers and the scanner use identical extra keys and values.
 */
package com.zenbenix.digidoc;

/**
 * Where a scan came from, passed to QrScanner under ALL_ONE_SCANNER_WHERE_FROM.
 */
public class Policy_Url_Class {
    public static final String ALL_ONE_SCANNER_BARCODE = "Barcode";
    public static final String ALL_ONE_SCANNER_QRCODE = "QRCode";
    public static final String ALL_ONE_SCANNER_WHERE_FROM = "where_from";
}
