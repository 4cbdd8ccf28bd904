/*
 * Shows the page images of one scanned document in a two-column grid, adds pages from the camera
 * or the gallery, and exports every page into a single PDF. The document's folder comes from the
 * "folderName" preference when it is set, else from the "directory_name" extra, else from the
 * parent of the "path" extra. With no preference set, the pages come from DBHelper rows for the
 * stored "count" id instead of a folder listing. LoadPhotos refills pathList on every onResume and
 * builds the adapter, and PDFAsyncTask later hands that same pathList to convertit, with the file
 * name typed into the save dialog. New pictures are stored through Utils and passed on to
 * PolygonViewScreen; after a successful PDF the id is recorded, folderName is cleared and the app
 * returns to HomeActivity.
 */
package com.zenbenix.digidoc.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.adapters.ShowImageAdatper;
import com.zenbenix.digidoc.helper.DBHelper;
import com.zenbenix.digidoc.models.DetailItem;
import com.zenbenix.digidoc.models.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the camera; the gallery picker uses 1, and onActivityResult tells the two
     * apart by these values.
     */
    private static final int CAMERA = 152;
    SharedPreferences preferences;
    private Uri selectedImage;
    private GridLayoutManager layoutManager;
    private RecyclerView rvPics;
    private ImageView fabGallery, fabCamera, back;
    private TextView fab;
    private ProgressDialog pdLoading;
    private TextView tvName;
    private EditText etPdfName;
    Button ok, cancel;
    String imgDecodableString;
    List<String> pathList;
    private Uri uri;
    /**
     * count is overwritten by convertit and from the "count" preference; save only mirrors the
     * "save" preference counter.
     */
    private int count, save;
    String text;
    File[] listFile;
    File file;
    String path, folder, lastWord, directory_name;
    private ShowImageAdatper adapter;
    DBHelper helper;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Loaded at start so it may be ready by the time a PDF is saved; PDFAsyncTask shows it
        // only if loading has finished.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        pdLoading = new ProgressDialog(ShowImageActivity.this);
        pdLoading.setMessage("Loading");
        back = findViewById(R.id.back);
        tvName = findViewById(R.id.tv_name);
        pathList = new ArrayList<>();
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        helper = new DBHelper(this);
        directory_name=getIntent().getStringExtra("directory_name");
        preferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // The empty default means no folder was stored, which selects one of the two other
        // branches below.
        folder = preferences.getString("folderName", "");
        editor = preferences.edit();

        // matches("") is true only for the empty string, so any stored name, even a blank one like
        // " ", takes this branch.
        if (!folder.matches("")) {
            path = Environment.getExternalStorageDirectory() + "/DocumentScanner/" + folder;
            tvName.setText(folder);
        } else {
            if (directory_name==null)
            {
                path = getIntent().getStringExtra("path");
                // The "path" extra names a file inside the document folder, so its parent is the
                // folder itself; the "name" extra becomes the title.
                path = new File(path).getParent();
                lastWord = getIntent().getStringExtra("name");
                tvName.setText(lastWord);
            }
            else
                {
                path=Environment.getExternalStorageDirectory() + "/DocumentScanner/" + directory_name;
                tvName.setText(directory_name);
                }

        }

        back.setOnClickListener(this);


        fab = findViewById(R.id.fab);
        fabCamera = findViewById(R.id.fab_camera);
        fabGallery = findViewById(R.id.fab_gallery);

        fabCamera.setOnClickListener(this);
        fabGallery.setOnClickListener(this);
        fab.setOnClickListener(this);

        rvPics = findViewById(R.id.rvPics);
        layoutManager = new GridLayoutManager(this, 2);
        rvPics.setLayoutManager(layoutManager);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_camera:

                // listFiles counts every entry in the folder, not just images. With 20 entries a
                // 21st may still be added; from 21 on, the add is refused.
                File file = new File(path);
                int count = file.listFiles().length;
                if (count < 21) {
                    openCamera();
                } else {
                    Toast.makeText(this, "Can't save image,You reach at end of limit", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.fab_gallery:

                // This reuses the local file and count declared in the camera case, since a switch
                // shares one scope; the fields of the same names stay untouched.
                file = new File(path);
                count = file.listFiles().length;
                if (count < 21) {
                    openMediaContent();

                } else {
                    Toast.makeText(this, "Can't save image,You reach at end of limit", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.back:
                onBackPressed();
                break;

            case R.id.fab:

                // Increments a running "save" counter in the preferences, starting from the
                // current count field when none is stored yet.
                save = preferences.getInt("save", this.count);
                save = save + 1;
                editor.putInt("save", save);
                editor.apply();
                final Dialog dialog = new Dialog(this,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogLayout = inflater.inflate(R.layout.save_popup, null);
                etPdfName = dialogLayout.findViewById(R.id.etPDFName);
                // Prefills the PDF name with the title, which is the folder or document name
                // chosen in onCreate.
                etPdfName.setText(tvName.getText().toString());
                ok = dialogLayout.findViewById(R.id.ok);
                cancel = dialogLayout.findViewById(R.id.cancel);
                dialog.setContentView(dialogLayout);
                ok.setOnClickListener(v1 -> {
                    // text must be set before the task starts, since doInBackground reads it as
                    // the PDF file name.
                    text = etPdfName.getText().toString();
                    new PDFAsyncTask().execute();
                    dialog.dismiss();
                });
                cancel.setOnClickListener(v12 -> dialog.dismiss());
                // No dimming and a transparent window, so the full-screen dialog shows only the
                // save_popup layout over this screen.
                dialog.getWindow().setDimAmount(0);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so pages added through PolygonViewScreen appear when the user
        // comes back here.
        new LoadPhotos(folder).execute();
    }

    @Override
    public void onBackPressed() {
        System.out.println("Close Show activity");
        finish();
    }

    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The camera writes the photo to the file Utils.getCameraFilePath gives; for the
            // CAMERA code, onActivityResult asks Utils for that path again to read it back.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getCameraFilePath(this)));
            startActivityForResult(intent, CAMERA);
        }
    }

    public void openMediaContent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Request code 1 routes the picked image to the gallery case of onActivityResult.
        startActivityForResult(photoPickerIntent, 1);
    }


    /**
     * Writes <external>/DocumentScanner/<foldername>/<pdfname>.pdf with one A4 page per pathList
     * entry, scaled to fit and centered. On A4 (595x842 pt), an image scaled to 595x446 sits at
     * (0, 198), since (842-446)/2 = 198. The absolute position overrides the 5 pt margins.
     * Returns false when the PDF can't be written.
     */
    private boolean convertit(String foldername, String pdfname) {


        // try-with-resources closes the output stream even when adding a page throws.
        try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocumentScanner/" + foldername + "/" + pdfname + ".pdf")) {
            // Resets the activity's count field; onPostExecute uses it as the default when no
            // "count" preference exists.
            count = 0;
            Document document = new Document(PageSize.A4, 5, 5, 5, 5);
            PdfWriter.getInstance(document, out);
            document.open();

            for (int i = 0; i < pathList.size(); i++) {
                document.newPage();
                Image image = Image.getInstance(pathList.get(i));
                Log.i("PAGE_WD", String.valueOf(document.getPageSize().getWidth()));
                Log.i("PAGE_HE", String.valueOf(document.getPageSize().getHeight()));
                // scaleToFit keeps the aspect ratio, so one side fills the page and the other side
                // ends up smaller.
                image.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
                image.setAlignment(Image.ALIGN_CENTER);
                image.setAbsolutePosition((PageSize.A4.getWidth() - image.getScaledWidth()) / 2, (PageSize.A4.getHeight() - image.getScaledHeight()) / 2);
                image.setAlignment(Image.ALIGN_CENTER);
                document.add(image);
            }

            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any page that can't be read or added ends the whole export with false.
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture returns another result code and does nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        selectedImage = data.getData();
                        // Resolves the content Uri to a file path so the image can be opened with
                        // FileInputStream.
                        String imgPath = Utils.getRealPathFromUri(selectedImage, this);
                        Log.i("GET_PATH", imgPath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        FileInputStream is = new FileInputStream(new File(imgPath));
                        Bitmap compresedBitmap = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        // Stores a copy of the decoded bitmap through Utils; the editing screen
                        // receives that copy's path.
                        String imagePath = Utils.storeImage(compresedBitmap, ShowImageActivity.this, "count");
                        Intent intent = new Intent(ShowImageActivity.this, PolygonViewScreen.class);
                        // The gallery case passes the path under "imageTest1" and the camera case
                        // under "imageTest", so PolygonViewScreen can tell the sources apart by
                        // key.
                        intent.putExtra("imageTest1", imagePath);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Can't open image, please try again", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CAMERA:
                    try {

                        imgDecodableString = Utils.getCameraFilePath(this).getAbsolutePath();
                        // The captured photo is compressed into bytes first and decoded back into
                        // a bitmap before it is stored.
                        byte[] bytes = Utils.compressImage(imgDecodableString);
                        Bitmap compresedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        String imagePath = Utils.storeImage(compresedBitmap, ShowImageActivity.this, "count");
                        Intent intent = new Intent(ShowImageActivity.this, PolygonViewScreen.class);
                        intent.putExtra("imageTest", imagePath);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Writes the PDF off the UI thread; it declares its own pdLoading, separate from the
     * activity's field of the same name.
     */
    private class PDFAsyncTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog pdLoading = new ProgressDialog(ShowImageActivity.this);
        boolean saved;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("Saving as PDF...");
            // Showing a dialog while the activity is finishing may fail because its window is
            // going away, so the dialog is skipped then.
            if (!ShowImageActivity.this.isFinishing()) {
                pdLoading.show();
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Same three-way choice as in onCreate; in the last case the "name" extra serves as
            // the folder name under DocumentScanner.
            if (!folder.matches("")) {
                saved = convertit(folder, text);
            } else {
                if (directory_name==null)
                  {
                    saved = convertit(lastWord, text);
                   }
                else
                    {
                    saved = convertit(directory_name, text);
                     }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A failed write leaves the pages shown, so the user can try again with another name.
            if (!saved) {
                pdLoading.dismiss();
                Toast.makeText(ShowImageActivity.this, "Can't save PDF, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            // Reads the document id from the preferences; when it is unset, count holds the 0 that
            // convertit stored.
            count = preferences.getInt("count", count);
            helper.insertId(count);
            // Clearing folderName makes the next opening of this screen use its intent extras and
            // the database instead of the old folder.
            editor.putString("folderName", "");
            editor.apply();

            pdLoading.dismiss();

            // The move to HomeActivity waits for the ad to be closed when one is ready, and
            // happens at once otherwise.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        startActivity(new Intent(ShowImageActivity.this, HomeActivity.class));
                        finish();
                    }
                });

            } else {
                startActivity(new Intent(ShowImageActivity.this, HomeActivity.class));

                finish();
            }
        }
    }


    /**
     * Fills pathList, which convertit reads, and detailItems, which the adapter shows. It reads
     * the folder field, not its argument.
     */
    public class LoadPhotos extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        /**
         * Built fresh by each task, so every reload hands the new adapter a complete list.
         */
        ArrayList<DetailItem> detailItems = new ArrayList<DetailItem>();
        private DetailItem detailItem;
        String s;

        public LoadPhotos(String folder) {
            this.s = folder;


        }

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show creates an indeterminate dialog and shows it at once;
            // onPostExecute dismisses it.
            dialog = ProgressDialog.show(ShowImageActivity.this, "Loading", "Loading...", true);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            if (!folder.matches("")) {
                file = new File(Environment.getExternalStorageDirectory(), "/DocumentScanner/" + folder);
                if (file.isDirectory()) {
                    // Both lists are cleared so that repeated resumes don't append the same pages
                    // twice.
                    pathList.clear();
                    detailItems.clear();
                    listFile = file.listFiles();

                    // Page names carry the time they were added, so sorted by name the grid and
                    // the PDF follow the order of adding.
                    Arrays.sort(listFile);
                    for (File f : listFile) {
                        // A name matches when it contains ".jpg" anywhere, so "a.jpg.bak" counts
                        // but "a.JPG" does not.
                        if (f.getName().contains(".jpg")) {
                            pathList.add(f.getAbsolutePath());
                            detailItem = new DetailItem(f.getAbsolutePath());
                            detailItems.add(detailItem);
                        }
                        // The adapter is only created in onPostExecute
                        runOnUiThread(() -> {
                            if (adapter != null) {
                                adapter.refresh();
                            }
                        });
                    }
                }
            } else {
                // Without a stored folder, the pages are looked up by document id instead of by
                // listing a folder.
                count = preferences.getInt("count", count);
                pathList.clear();
                // Paths whose files no longer exist are skipped below, so the grid and the PDF
                // show only pages still on disk.
                List<String> countList = helper.getAllPath(count);

                for (String s : countList) {
                    File f = new File(s);
                    if (f.exists()) {
                        if (f.getName().contains(".jpg")) {
                            pathList.add(f.getAbsolutePath());
                            detailItem = new DetailItem(f.getAbsolutePath());
                            detailItems.add(detailItem);
                        }
                    }
                }
            }

            // The file field is set only in the folder branch.
            return String.valueOf(file);

        }

        @Override
        protected void onPostExecute(String result) {
            // A new adapter over this task's list replaces the previous one each time the photos
            // load.
            adapter = new ShowImageAdatper(ShowImageActivity.this, detailItems,directory_name);

            // Replaces the layout manager set in onCreate with another two-column grid.
            rvPics.setLayoutManager(new GridLayoutManager(ShowImageActivity.this, 2));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.refresh();
                }
            });
            rvPics.setAdapter(adapter);
            // Dismissed only after the adapter is attached, so the loading dialog covers the whole
            // refresh.
            dialog.dismiss();
        }
    }


}
