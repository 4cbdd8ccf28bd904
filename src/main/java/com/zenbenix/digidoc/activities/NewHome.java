/*
 * Entry menu with three tiles: document scanner, QR code and barcode. Each tile opens the same
 * non-cancelable popup layout, and its submit button carries on from there. The document tile
 * starts HomeActivity. The QR and barcode tiles ask for camera and storage permissions, then start
 * a scanner whose raw result is handed to QrScanner before this screen finishes. On creation, the
 * stored subscription row is read from the local database to pick a verification call, or a
 * payment popup is shown when there is no row. The back key is consumed, so back does not leave
 * this screen.
 */
package com.zenbenix.digidoc.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenbenix.digidoc.CheckSubStatus;
import com.zenbenix.digidoc.PinSubHelp;
import com.zenbenix.digidoc.Policy_Url_Class;
import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.dbHelper;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.google.android.gms.vision.barcode.Barcode;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class NewHome extends AppCompatActivity {
    LinearLayout lyDocumentScanner,lyQrScanner,lyBarcodeScanner;
    /**
     * Static and reassigned in each onCreate, so it refers to the helper of the most recently
     * created instance.
     */
    public static dbHelper myDb;
    Button btn;
    /**
     * Only uEmail is read in this class, in the popup log lines.
     */
    public static String uTel,uSub,uEmail,uRef;


    /**
     * Reset to false on each onCreate.
     */
    public static boolean CloseStatus = false;

    /**
     * Hold the last scanned code of each kind. Each is set just before this screen finishes.
     */
    Barcode qrCodeResult;
    Barcode barcodeResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home);

        // myDb must exist before CheckSub runs, because CheckSub queries it.
        myDb = new dbHelper(this);
        CheckSub();
        CloseStatus = false;
        lyDocumentScanner= findViewById(R.id.lyDocumentScanner);
        lyQrScanner= findViewById(R.id.lyQrScanner);
        lyBarcodeScanner= findViewById(R.id.lyBarcodeScanner);

        // Barcode tile: its popup's submit button leads into the barcode permission request.
        lyBarcodeScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewHome.this);
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                final View dialogLayout = inflater.inflate(R.layout.lyt_payment_popup, null);
                builder.setView(dialogLayout);

                TextView tvSubmit;

                tvSubmit =dialogLayout.findViewById(R.id.tvSubmit);

                final AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                // setCancelable(false) stops back presses and outside taps from closing the popup,
                // so only the submit button dismisses it.
                alertDialog.setCancelable(false);
                System.out.println("userName :- "+uEmail);

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The permission request runs asynchronously. The popup is dismissed at
                        // once, and the scan starts only if both permissions come back granted.
                        askBarcodePermissions();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });


        // Document tile: the same popup, continuing to the document list.
        lyDocumentScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewHome.this);
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                final View dialogLayout = inflater.inflate(R.layout.lyt_payment_popup, null);
                builder.setView(dialogLayout);

                TextView tvSubmit;

                tvSubmit =dialogLayout.findViewById(R.id.tvSubmit);

                final AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                alertDialog.setCancelable(false);
                System.out.println("userName :- "+uEmail);

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts HomeActivity with no "count" extra, so it uses the stored counter
                        // and does not open the chooser on arrival.
                        Intent intent = new Intent(NewHome.this, HomeActivity.class);
                        startActivity(intent);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });



        // QR tile: the same popup, but it continues to the QR permission request and scan.
        lyQrScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewHome.this);
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                final View dialogLayout = inflater.inflate(R.layout.lyt_payment_popup, null);
                builder.setView(dialogLayout);

                TextView tvSubmit;

                tvSubmit =dialogLayout.findViewById(R.id.tvSubmit);

                final AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                alertDialog.setCancelable(false);
                System.out.println("userName :- "+uEmail);

                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        askQrCodePermissions();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }


    /**
     * Reads every stored row but keeps only the last row's phone value from column 1 and
     * subscription id from column 2, so with several rows only the last one decides. An empty
     * table leads to the payment popup instead of any verification call.
     */
    private void CheckSub() {

        String uSubs="";
        String uTels="";
        Cursor cursor = myDb.getAllData();
        if (cursor.getCount() >0) {
            while (cursor.moveToNext()) {

                System.out.println("****" + cursor.getString(0));
                System.out.println("****" + cursor.getString(1));
                System.out.println("****" + cursor.getString(2));

               uSubs = cursor.getString(2);
               uTels = cursor.getString(1);

            }

        // substring(6,8) takes the characters at indices 6 and 7. For example, a value whose
        // seventh and eighth characters are "71" goes to MobitelVerifySubIDtwo, and anything else
        // goes to VerifySubID.
        String lookFor=uTels.substring(6,8);

        if(lookFor.equals("70") || lookFor.equals("71"))
 {
            CheckSubStatus.MobitelVerifySubIDtwo(uSubs,this);

        } else {
            CheckSubStatus.VerifySubID(uSubs,this);
        }

        } else {
            PinSubHelp.PaymentPopUp(this);
        }

    }


    /**
     * Does not call super, so the back key is swallowed and the screen stays open.
     */
    @Override
    public void onBackPressed() {


        System.out.println("Click BackButton in New Home class ***************************");
    }

    /**
     * Both storage and camera permissions must be granted. Any denial shows a toast and starts no
     * scan.
     */
    public void askBarcodePermissions(){
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {

                if(report.areAllPermissionsGranted()) {
                    startBarcodeScan(Policy_Url_Class.ALL_ONE_SCANNER_BARCODE);
                } else {
                    Toast.makeText(NewHome.this, "All In One Scanner need Storage permission. Please allow permissions to work application properly.", Toast.LENGTH_LONG).show();
                }
            }
            // Goes straight on to the system prompt, with no rationale shown first.
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }


    /**
     * Uses the back camera with autofocus, no beep and the center tracker enabled. The result
     * listener runs once a code is read.
     */
    private void startBarcodeScan(final String whereFrom) {
        new MaterialBarcodeScannerBuilder()
                .withActivity(this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(false)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        barcodeResult = barcode;
                        // QrScanner receives the raw text under "result_scan" and the origin tag
                        // under the shared key. Finishing here removes this screen, so leaving
                        // QrScanner does not come back to this instance.
                        Intent myIntent = new Intent(getApplicationContext(), QrScanner.class);
                        myIntent.putExtra("result_scan", barcode.rawValue);
                        myIntent.putExtra(Policy_Url_Class.ALL_ONE_SCANNER_WHERE_FROM,whereFrom);
                        startActivity(myIntent);
                        finish();
                    }
                })
                .build()
                .startScan();
    }


    /**
     * Same flow as askBarcodePermissions, but it passes the QR-code origin tag and stores the
     * result in qrCodeResult.
     */
    private void askQrCodePermissions() {
        // The permissions are listed in a different order from the barcode path, but
        // areAllPermissionsGranted checks the whole set.
        Dexter.withActivity(NewHome.this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if(report.areAllPermissionsGranted()) {
                            startQrCodeScan(Policy_Url_Class.ALL_ONE_SCANNER_QRCODE);
                        } else {
                            Toast.makeText(NewHome.this, "All In One Scanner need Storage permission. Please allow permissions to work application properly.", Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Configured exactly like startBarcodeScan. Only the result field and the origin tag passed in
     * differ, and the tag is the only extra that differs between the two scan paths.
     */
    private void startQrCodeScan(final String whereFrom) {
        new MaterialBarcodeScannerBuilder()
                .withActivity(this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(false)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        qrCodeResult = barcode;
                        Intent myIntent = new Intent(getApplicationContext(), QrScanner.class);
                        myIntent.putExtra("result_scan", barcode.rawValue);
                        myIntent.putExtra(Policy_Url_Class.ALL_ONE_SCANNER_WHERE_FROM,whereFrom);
                        startActivity(myIntent);
                        finish();
                    }
                })
                .build()
                .startScan();
    }

}
