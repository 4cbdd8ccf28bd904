/*
 * Shows a scan result passed in by the launching intent and offers two actions on it: copying the
 * text to the clipboard, and saving the picture in making_scaning_imgview as a PNG on external
 * storage. A save click runs askStoragePermission, then saveShownImage, then saveBitmap.
 * saveBitmap picks a Barcode or QRCode folder from the whereFrom extra and names the file after
 * the shown text. Both actions read the text view rather than the static scanResult, so the copied
 * text and the file name follow whatever the view shows.
 */
package com.zenbenix.digidoc.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenbenix.digidoc.Policy_Url_Class;
import com.zenbenix.digidoc.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class QrScanner extends AppCompatActivity {

    Button copy;
    ImageView making_scaning_imgview;
    TextView scan_result_textview;
    /**
     * Static, so it keeps the result_scan extra of the most recently created instance and outlives
     * the activity; each onCreate overwrites it, with null when the extra is absent.
     */
    public static String scanResult;
    ImageView save_store_imgview;
    /**
     * Read in onCreate from the intent; saveBitmap compares it, ignoring case, against the barcode
     * and QR code constants to pick the target folder.
     */
    String whereFrom;
    /**
     * Set by saveBitmap to the target PNG path before the write is attempted, so it holds that
     * path even when the write is refused or fails.
     */
    File data_file_final;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         whereFrom=getIntent().getStringExtra(Policy_Url_Class.ALL_ONE_SCANNER_WHERE_FROM);
        save_store_imgview=findViewById(R.id.save_store_imgview);
        scan_result_textview=findViewById(R.id.stng_data_store_textview);
        making_scaning_imgview=findViewById(R.id.making_scaning_imgview);
        scanResult=getIntent().getStringExtra("result_scan");
        scan_result_textview.setText(getIntent().getStringExtra("result_scan"));
        copy = findViewById(R.id.btnCopy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The label is only the clip's description; the copied content is whatever the
                // view shows at the moment of the click.
                ClipData clip = ClipData.newPlainText("text whatever you want",scan_result_textview.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(QrScanner.this, "Text Copied",Toast.LENGTH_SHORT).show();

            }
        });
        save_store_imgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                askStoragePermission();
            }
        });


    }

    public Uri saveBitmap(Bitmap bitmap, String filename) {
        File dir=null;
        if (whereFrom.equalsIgnoreCase(Policy_Url_Class.ALL_ONE_SCANNER_BARCODE))
        {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/All In One Scanner/Barcode");
        }
        else if (whereFrom.equalsIgnoreCase(Policy_Url_Class.ALL_ONE_SCANNER_QRCODE))
        {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/All In One Scanner/QRCode");
        }

        // mkdirs also creates the parent "All In One Scanner" folder; its result isn't checked,
        // and a folder that can't be made makes FileOutputStream throw, which ends in the null
        // return.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Scanned text such as a web link holds "/", which would point into subfolders that
        // don't exist, so each "/" becomes "_" and the name stays one file in dir.
        filename = filename.replace('/', '_');
        File file = new File(dir, filename.concat(".png"));
        // Same path as file, kept in the field after this method returns.
        data_file_final=new File(dir, filename.concat(".png"));
        try {
            // Any name that still resolves outside dir is refused.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return null;
            }
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the 85 quality value here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
            return Uri.fromFile(file);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On grant this calls saveShownImage, which checks the same permission again. The second
     * check finds it already granted and saves.
     */
    private void askStoragePermission()
    {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The request lists a single permission, so "all granted" means storage
                        // write access was given.
                        if (report.areAllPermissionsGranted()) {
                            saveShownImage();
                        } else {
                            Toast.makeText(QrScanner.this, "All In One Scanner need Storage permission. Please allow permissions to work application properly.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // Lets the system permission dialog appear straight away without showing
                        // any explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    public void saveShownImage()
    {

        Dexter.withActivity(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            try {
                                // Anything other than a BitmapDrawable makes this throw, and the
                                // catch reports that nothing was saved.
                                BitmapDrawable drawable = (BitmapDrawable) making_scaning_imgview.getDrawable();
                                Bitmap bitmap = drawable.getBitmap();
                                // The image is saved under the same text the copy button copies,
                                // after saveBitmap replaces its slashes.
                                String text=scan_result_textview.getText().toString();
                                // A null Uri means nothing was written.
                                if (saveBitmap(bitmap, text) == null) {
                                    Toast.makeText(QrScanner.this, "Can't save image", Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception e){
                                Toast.makeText(QrScanner.this, "Can't save image", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(QrScanner.this, "All In One Scanner need Storage permission. Please allow permissions to work application properly.", Toast.LENGTH_LONG).show();
                        }
                    }


                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, arrives as android.R.id.home.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        System.out.println("Close QR activity");
        // Ends this screen directly; the superclass back handling is not called.
        finish();
    }


}
