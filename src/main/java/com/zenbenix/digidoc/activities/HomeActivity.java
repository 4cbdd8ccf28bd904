/*
 * Lists scanned documents and starts the capture of a new page. Documents are folders under
 * DocumentScanner on external storage whose names match "Doc Scanner" plus an id from DBHelper.
 * Filewalker turns those folders into DocItems with thumbnails, and onCreate and onResume both
 * rebuild the adapter after each walk. A gallery-or-camera chooser dialog starts a pick or a
 * capture, and onActivityResult stores the returned image through Utils, then hands its path and a
 * document number to PolygonViewScreen. That number comes from a nonzero "count" intent extra,
 * which means a page is being added to an existing document. Otherwise it comes from the "count"
 * preference, which is bumped for each new document.
 */
package com.zenbenix.digidoc.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.adapters.DocsAdapter;
import com.zenbenix.digidoc.helper.DBHelper;
import com.zenbenix.digidoc.models.DocItem;
import com.zenbenix.digidoc.models.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import org.opencv.android.OpenCVLoader;

public class HomeActivity extends AppCompatActivity{

    private RecyclerView rvDocs;
    private DocsAdapter adapter;
    private Uri uri;

    private AdView mAdView;
    SharedPreferences preferences;
  SharedPreferences.Editor editor;
    int save;


    TextView tvName;
    DBHelper helper;
    private ImageView fab;
    /**
     * Request code for the camera capture. The gallery pick uses 1, and onActivityResult switches
     * on both codes.
     */
    private static final int CAMERA = 152;



    private String imgDecodableString;
    private Uri selectedImage;

    public static final String DATE_FORMAT = "yyyyMMdd_HHmmss";



    /**
     * Folder created under external storage in onCreate if it is missing. The document list itself
     * is read from DocumentScanner, not from this folder.
     */
    public static final String IMAGE_DIRECTORY = "ImageScalling";

    private Bitmap thumbnail;
    private String path;

    private File file;



    /**
     * count is the document number in use, and countExtra is the "count" intent extra, which is 0
     * when absent. A nonzero countExtra means a page is being added to that existing document, so
     * the stored counter is left unchanged.
     */
    int count,countExtra;

    private String dirpath;

    /**
     * Folders gathered by every walk since onCreate. Because this is a LinkedHashSet, a folder
     * found again on a later walk is not added twice, and folders keep the order in which they
     * were first found. The set is never cleared, so an entry stays after its folder is deleted
     * and is then skipped by the isDirectory check.
     */
    private LinkedHashSet<File> fileList;
    private DocItem docItem;
    /**
     * Each walk replaces this with a new list, so an adapter must be built after the walk to see
     * its result.
     */
    ArrayList<DocItem> docItems;
    boolean isActivityResumed = false;
    // Loads the OpenCV native libraries when the class is initialised.
    static {
        if (!OpenCVLoader.initDebug()) {
            Log.i("ERROR", "Unable to load OpenCV");
        } else {
            Log.i("SUCCESS", "OpenCV loaded");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        helper = new DBHelper(this);

        file = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY);

        if (!file.exists()) {
            file.mkdirs();
        }
        preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        editor = preferences.edit();
        save = preferences.getInt("save", 0);
        countExtra=getIntent().getIntExtra("count",0);

        // Examples: extra 5 gives count 5 and opens the chooser below. No extra with a stored 3
        // gives count 3 and no chooser. When both are zero the result is 0, and no document has
        // been started yet.
        count = countExtra != 0 ? countExtra : preferences.getInt("count", 0);
        fab = findViewById(R.id.fab);

        tvName= findViewById(R.id.name);
        tvName.setText(getResources().getString(R.string.app_name));
        // A nonzero "count" extra names the document to add a page to and opens the chooser on
        // arrival. A missing extra reads as 0, and the stored count is used.
        if (count != 0){
            // True only when count came from the extra, since the stored count is used only when
            // the extra is 0.
            if (count == countExtra) {
                final Dialog dialog = new Dialog(HomeActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_gal_cam_dialog);
                final ImageView gallery = dialog.findViewById(R.id.gallery);
                ImageView camera = dialog.findViewById(R.id.camera);
                // As in the chooser opened from the fab, each choice also dismisses the dialog.
                gallery.setOnClickListener(view -> {

                    openMediaContent();
                    dialog.dismiss();
                });
                camera.setOnClickListener(view -> {

                    openCamera();
                    dialog.dismiss();
                });

                // A dim amount of 0 combined with FLAG_DIM_BEHIND leaves the list behind undimmed.
                // The transparent background lets the custom layout draw its own backdrop.
                dialog.getWindow().getAttributes().dimAmount = 0f;
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        }
        fab.setOnClickListener(new CameraButtonClickListener());
        rvDocs = findViewById(R.id.rvDocs);
        docItems = new ArrayList<>();
        // The walk must finish before the adapter is built, because walk replaces docItems with a
        // new list object.
        HomeActivity.Filewalker fileWalker = new Filewalker();
        String root_sd = Environment.getExternalStorageDirectory().toString();
        File folder = new File(root_sd,"/" + "DocumentScanner");
        fileList = new LinkedHashSet<File>();
        fileWalker.walk(folder);
        adapter=new DocsAdapter(this, docItems);

        rvDocs.setAdapter(adapter);
        rvDocs.setLayoutManager(new LinearLayoutManager(this));

    }

    /**
     * Also runs right after onCreate, so the first display walks the folder twice. Returning from
     * PolygonViewScreen picks up any folders created in the meantime.
     */
    @Override
    protected void onResume() {
        super.onResume();
        HomeActivity.Filewalker fileWalker = new HomeActivity.Filewalker();
        dirpath = Environment.getExternalStorageDirectory().toString();
        File folder = new File(dirpath,"/" + "DocumentScanner");
        fileWalker.walk(folder);
        adapter=new DocsAdapter(this, docItems);

        rvDocs.setAdapter(adapter);
        rvDocs.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Each walk replaces docItems with a new list. That list is built from every folder
     * gathered in fileList so far, not only from this root.
     */
    public class Filewalker {
        /**
         * Works in two passes. The first adds matching folders under root to fileList, and the
         * second turns every directory gathered so far into a DocItem.
         */
        public void walk(File root) {
            docItems = new ArrayList<>();

            Calendar calendar = Calendar.getInstance();
            File[] list = root.listFiles();
            // listFiles gives null when root is missing or is not a directory. docItems is then
            // left as the empty list made above, so the screen shows no documents.
            if (list == null) return;
            // Collects the folders whose names match a document id stored in the database
            for (File f : list) {
                 // getAllIds is queried again for each entry. matches needs the whole name to fit
                 // the pattern, so id 4 matches "Doc Scanner4" but not "Doc Scanner42".
                 for (int id : helper.getAllIds()){
                        if (f.getName().matches("Doc Scanner" + id)){
                            fileList.add(new File(f.getAbsolutePath()));

                        }
                    }
            }
            for (File f : fileList)
            {
                // A folder deleted after it was gathered is no longer a directory, so it is
                // skipped here.
                if (f.isDirectory() && !f.getName().equals("thumbnails")) {
                    docItem = null;
                Bitmap bitmap = null;

                // The thumbnail sits at DocumentScanner/thumbnails/<folder name>.jpg, for example
                // Doc Scanner4.jpg for the folder Doc Scanner4.
                String thumbnailName = "/" + "DocumentScanner/" + "thumbnails/" + f.getName() + ".jpg";
                File thumbnailFile = new File(Environment.getExternalStorageDirectory(), thumbnailName);
                // A missing thumbnail throws FileNotFoundException, which is caught below; bitmap
                // then stays null and the document is still listed. decodeStream also yields null
                // for a file it cannot decode.
                try (FileInputStream in = new FileInputStream(thumbnailFile)) {
                    bitmap = BitmapFactory.decodeStream(in);
                    System.out.println("File name" + thumbnailFile);
                    System.out.println("bitmap" + bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                    docItem = new DocItem(f.getName(), bitmap);
                    docItems.add(docItem);
                }
            }
        }
    }




    public void openMediaContent() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 routes the picked image to the first case of onActivityResult.
        startActivityForResult(intent, 1);

    }

    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no camera app can handle the intent, nothing starts and no result arrives.
            if (intent.resolveActivity(getPackageManager()) != null) {
            // The camera writes its full image to this file. The CAMERA case of onActivityResult
            // calls getCameraFilePath again to read it, so both calls must name the same file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getCameraFilePath(HomeActivity.this)));
            startActivityForResult(intent, CAMERA);

        }
            isActivityResumed=true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Read again, as a later HomeActivity may have started documents since onCreate.
        count = countExtra != 0 ? countExtra : preferences.getInt("count", 0);
        switch (requestCode) {
            case 1: {

                if (resultCode == RESULT_OK) {
                    try {
                        selectedImage = data.getData();
                        // Worked cases: a stored 3 with no extra gives count 3, which becomes 4
                        // and is saved, starting a new document. Extra 5 leaves count at 5 and
                        // saves nothing, so the page goes to document 5. A stored 0 with no extra
                        // becomes 1.
                        if (count != 0) {
                            if (count != countExtra) {
                                editor.putInt("count", ++count);
                                editor.apply();
                            }
                        } else {
                            count += 1;
                            editor.putInt("count", count);
                            editor.apply();
                        }
                        // Turns the picked content Uri into a file path, so the image can be
                        // opened as a plain file.
                        String imgPath = Utils.getRealPathFromUri(selectedImage, this);
                        Log.i("GET_PATH", imgPath);
                        BitmapFactory.Options options;
                        options = new BitmapFactory.Options();

                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        InputStream is = new FileInputStream(new File(imgPath));
                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                        is.close();


                        // The gallery image's stored path goes to PolygonViewScreen under
                        // "imageTest1", while the camera case uses "imageTest".
                        String path = Utils.storeImage(bitmap, this, "count");

                        Intent intent = new Intent(this, PolygonViewScreen.class);
                        intent.putExtra("count", count);
                        intent.putExtra("imageTest1", path);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Can't open image, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case CAMERA: {
                if (resultCode == RESULT_OK) {
                    try {
                        // Uses the same counter rule as the gallery case above.
                        if (count != 0) {
                            if (count != countExtra) {
                                editor.putInt("count", ++count);
                                editor.apply();
                            }
                        } else {
                            count += 1;
                            editor.putInt("count", count);
                            editor.apply();
                        }
                        imgDecodableString = Utils.getCameraFilePath(HomeActivity.this).getAbsolutePath();
                        // compressImage reads the captured file and returns encoded bytes, which
                        // are decoded back into a Bitmap for storeImage.
                        final byte[] bytes = Utils.compressImage(imgDecodableString);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                        String path = Utils.storeImage(bitmap, this, "count");

                        Intent intent = new Intent(this, PolygonViewScreen.class);
                        intent.putExtra("count", count);
                        intent.putExtra("imageTest", path);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
        }
    }


    /**
     * Builds and shows a fresh full-screen chooser on each fab tap. It is the same dialog that
     * onCreate opens when the extra is nonzero.
     */
    private class CameraButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(HomeActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_gal_cam_dialog);
            final ImageView gallery = dialog.findViewById(R.id.gallery);
            ImageView camera = dialog.findViewById(R.id.camera);

            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openMediaContent();
                    dialog.dismiss();
                }
            });
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openCamera();
                    dialog.dismiss();
                }
            });

            dialog.getWindow().getAttributes().dimAmount = 0f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives here and closes the screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        System.out.println("backbutton click *************************");
        // Finishes directly, returning to whatever started this activity.
        finish();

    }


}
