/*
 * Tests NewHome's QR and barcode tiles, from the Dexter permission request through to QrScanner's
 * copy and save actions. scan taps a tile, submits its popup and, when given an answer, plays the
 * user's reply to the CAMERA and WRITE_EXTERNAL_STORAGE request. A granted scan finishes NewHome,
 * so the next scan relaunches it. MaterialBarcodeScanner is primed with the code before each tap
 * and cleared after each test, and saves are checked as PNG files in the tile's folder under All
 * In One Scanner.
 */
package com.zenbenix.digidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.karumi.dexter.DexterActivity;
import com.zenbenix.digidoc.activities.NewHome;
import com.zenbenix.digidoc.activities.QrScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerTest {
    /**
     * The toast shown whenever storage is denied, both from NewHome and from QrScanner's save.
     */
    private static final String DENIED = "All In One Scanner need Storage permission. Please allow permissions to work application properly.";
    private NewHome home;

    @Before
    public void start() throws Exception {
        home = TestSupport.startBehindPaidSubscription();
    }

    @After
    public void pointCameraAway() {
        // Clearing the code keeps one test's code from reaching the next.
        MaterialBarcodeScanner.pointCameraAt(null);
    }

    /** Tile, popup submit and, if answer is given, the user's answer to DexterActivity's request; returns what NewHome starts next. */
    private Intent scan(int tile, String code, Boolean answer) {
        // A granted scan finishes NewHome, so a finishing one is replaced before the next tap.
        if (home.isFinishing()) {
            home = TestSupport.launch();
        }
        MaterialBarcodeScanner.pointCameraAt(code);
        home.findViewById(tile).performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tvSubmit).performClick();
        TestSupport.idle();
        // A null answer is for when no request is expected, as after an earlier grant in the same
        // test.
        if (answer != null) {
            answerDexter(home, answer, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Returns null when nothing was started, as after a denial.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Builds the DexterActivity that from started and answers its permission request (expected) for the user. */
    private static void answerDexter(Activity from, boolean allow, String... expected) {
        Intent asked = shadowOf(from).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), asked.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, asked).create().get();
        // The first thing Dexter starts is the system permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dexter).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // The permissions are compared as sets, so the order they are asked in doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        int[] answers = new int[request.requestedPermissions.length];
        Arrays.fill(answers, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting in the application shadow as well makes later permission checks pass, so
            // later scans in the same test need no answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        // Dexter must finish once it has the answer.
        assertTrue(dexter.isFinishing());
        TestSupport.idle();
    }

    private QrScanner scanned(int tile, String code, Boolean answer) {
        return Robolectric.buildActivity(QrScanner.class, scan(tile, code, answer)).setup().get();
    }

    /** Denied: the toast and no scan, NewHome stays; then granted: QrScanner shows the code from origin, NewHome finishes. */
    private void tileScansOnlyWhenAllowed(int tile, String origin) {
        assertNull(scan(tile, "4006381333931", Boolean.FALSE));
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        Intent next = scan(tile, "4006381333931", Boolean.TRUE);
        assertEquals(QrScanner.class.getName(), next.getComponent().getClassName());
        assertEquals(origin, next.getStringExtra(Policy_Url_Class.ALL_ONE_SCANNER_WHERE_FROM));
        // NewHome finishes only after the granted scan, not after the denied one.
        assertTrue(home.isFinishing());
        QrScanner qr = Robolectric.buildActivity(QrScanner.class, next).setup().get();
        assertEquals("4006381333931", ((TextView) qr.findViewById(R.id.stng_data_store_textview)).getText().toString());
    }

    @Test
    public void qrTileScansOnlyWhenCameraAndStorageAllowed() {
        tileScansOnlyWhenAllowed(R.id.lyQrScanner, Policy_Url_Class.ALL_ONE_SCANNER_QRCODE);
    }

    @Test
    public void barcodeTileScansOnlyWhenCameraAndStorageAllowed() {
        tileScansOnlyWhenAllowed(R.id.lyBarcodeScanner, Policy_Url_Class.ALL_ONE_SCANNER_BARCODE);
    }

    @Test
    public void copyPutsScannedTextOnClipboard() {
        // The copied text must come back unchanged, colons and semicolons included.
        QrScanner qr = scanned(R.id.lyQrScanner, "WIFI:S:home;P:secret;;", Boolean.TRUE);
        qr.findViewById(R.id.btnCopy).performClick();
        TestSupport.idle();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WIFI:S:home;P:secret;;", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast());
    }

    /** Saves the shown image as <text>.png in the origin's folder; "/" becomes "_", so a link saves there too. */
    @Test
    public void saveWritesShownImageToOriginFolderOnly() {
        File root = new File(Environment.getExternalStorageDirectory(), "All In One Scanner");
        assertSaved(scanned(R.id.lyQrScanner, "qr-1", Boolean.TRUE), new File(root, "QRCode/qr-1.png"));
        // This scan and the next pass null, since the first grant holds for the rest of the test.
        assertSaved(scanned(R.id.lyBarcodeScanner, "4006381333931", null), new File(root, "Barcode/4006381333931.png"));
        // Each / of the text becomes _, so the link is saved as one file in QRCode and not in
        // subfolders.
        assertSaved(scanned(R.id.lyQrScanner, "https://example.com/../x", null), new File(root, "QRCode/https:__example.com_.._x.png"));
        // Nothing but these two folders is created under the root.
        assertEquals(new HashSet<>(Arrays.asList("QRCode", "Barcode")), new HashSet<>(Arrays.asList(root.list())));
    }

    /** Storage revoked after the scan (Android restarts the app then): Save asks again; denied writes nothing, allowed writes. */
    @Test
    public void saveAsksAgainForRevokedStorage() {
        Intent next = scan(R.id.lyQrScanner, "qr-2", Boolean.TRUE);
        // Storage is revoked after the scan but before QrScanner is built, so the save must ask
        // for storage alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QrScanner qr = Robolectric.buildActivity(QrScanner.class, next).setup().get();
        File saved = new File(Environment.getExternalStorageDirectory(), "All In One Scanner/QRCode/qr-2.png");
        for (boolean allow : new boolean[] {false, true}) {
            qr.findViewById(R.id.save_store_imgview).performClick();
            TestSupport.idle();
            answerDexter(qr, allow, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The file exists only after the allowed round.
            assertEquals(allow, saved.exists());
        }
        // The last toast is still the denial, so the allowed save showed no toast with other text.
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
    }

    private static void assertSaved(QrScanner qr, File expected) {
        qr.findViewById(R.id.save_store_imgview).performClick();
        TestSupport.idle();
        // The bitmap shown in making_scaning_imgview is the reference the saved file must match.
        Bitmap shown = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.making_scaning_imgview)).getDrawable()).getBitmap();
        assertTrue(expected.exists());
        Bitmap saved = BitmapFactory.decodeFile(expected.getPath());
        assertEquals(shown.getWidth(), saved.getWidth());
        assertEquals(shown.getHeight(), saved.getHeight());
        // PNG is lossless, so sameAs holds only if the saved pixels equal the shown ones exactly.
        assertTrue(saved.sameAs(shown));
    }
}
