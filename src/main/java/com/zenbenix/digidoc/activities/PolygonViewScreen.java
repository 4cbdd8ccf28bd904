/*
 * Crops a picked photo into a page and files it under a numbered document. onCreate chooses the
 * folder, from the "count" extra or else from the saved preferences, and loads the image into
 * PolygonView. The crop button asks PolygonView for the straightened page, savePage writes it and
 * records its path in DBHelper, and askNext moves on. savePage also writes folderName back to the
 * preference that ShowImageActivity and later pages read.
 */
package com.zenbenix.digidoc.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenbenix.digidoc.R;
import com.zenbenix.digidoc.helper.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picked image ("imageTest" from the camera, "imageTest1" from the gallery) under a
 * four-corner polygon that the user drags. Crop maps the polygon onto an upright page and saves it
 * into DocumentScanner/Doc Scanner<n>/, the document's first page also as its thumbnail.
 */
public class PolygonViewScreen extends AppCompatActivity {

    private PolygonView polygonView;
    private SharedPreferences preferences;
    /**
     * Always "Doc Scanner" followed by docNumber; both are set in onCreate and used by savePage
     * and askNext.
     */
    private String folderName;
    private int docNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygon_view);
        preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        // HomeActivity names the document by "count"; a page added from ShowImageActivity joins
        // the document shown there, the "folderName" preference.
        if (getIntent().hasExtra("count")) {
            docNumber = getIntent().getIntExtra("count", 0);
            folderName = "Doc Scanner" + docNumber;
        } else {
            folderName = preferences.getString("folderName", "");
            // matches("") is true only for an empty name, so an unset preference falls back to the
            // "count" preference, e.g. count 3 gives "Doc Scanner3".
            if (folderName.matches("")) {
                folderName = "Doc Scanner" + preferences.getInt("count", 0);
            }
            // "Doc Scanner" is 11 characters, so "Doc Scanner12" yields substring "12" and
            // docNumber 12.
            docNumber = Integer.parseInt(folderName.substring("Doc Scanner".length()));
        }
        // The camera extra is tried first and the gallery extra second.
        String imagePath = getIntent().getStringExtra("imageTest");
        if (imagePath == null) {
            imagePath = getIntent().getStringExtra("imageTest1");
        }
        polygonView = findViewById(R.id.polygonView);
        polygonView.setBitmap(BitmapFactory.decodeFile(imagePath));

        Button crop = findViewById(R.id.crop);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // savePage runs before askNext, so the dialog appears only once the page is on
                    // disk and in the database; an IOException skips the dialog and leaves the
                    // screen open for another try.
                    savePage(polygonView.crop());
                    askNext();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(PolygonViewScreen.this, "Can't save image", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void savePage(Bitmap page) throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File docDir = new File(root, "DocumentScanner/" + folderName);
        File thumbDir = new File(root, "DocumentScanner/thumbnails");
        docDir.mkdirs();
        thumbDir.mkdirs();
        // Existing JPEGs are counted before this page is written; File.list returns null when the
        // folder cannot be listed, which is treated as having no pages.
        String[] pages = docDir.list((dir, name) -> name.endsWith(".jpg"));
        boolean firstPage = pages == null || pages.length == 0;

        // Named by the time in milliseconds, so sorting by name gives the order of adding.
        long stamp = System.currentTimeMillis();
        File pageFile = new File(docDir, "Page_" + stamp + ".jpg");
        // The stamp is moved forward one millisecond at a time until the name is free, which keeps
        // names unique and still in the order pages were added.
        while (pageFile.exists()) {
            pageFile = new File(docDir, "Page_" + (++stamp) + ".jpg");
        }
        writeJpeg(page, pageFile);
        if (firstPage) {
            // The thumbnail is at most 240 px wide and keeps the aspect ratio: a 1200x1600 page
            // gives 240 by 1600*240/1200 = 320. Multiplying before dividing keeps integer
            // precision, and max(1, …) stops a very wide page such as 2400x5 from getting a height
            // of 0.
            int width = Math.min(240, page.getWidth());
            writeJpeg(Bitmap.createScaledBitmap(page, width, Math.max(1, page.getHeight() * width / page.getWidth()), true),
                    new File(thumbDir, folderName + ".jpg"));
        }
        // Only the page row is added here; getAllPath returns these rows in the order they were
        // inserted.
        new DBHelper(this).insertPath(docNumber, pageFile.getAbsolutePath());
        // Remembering the folder lets ShowImageActivity, and a later page opened without "count",
        // use this same document.
        preferences.edit().putString("folderName", folderName).apply();
    }

    /**
     * Quality 90; the stream is closed even if compress throws.
     */
    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * Another page goes through HomeActivity's chooser with the "count" extra; done shows the
     * document in ShowImageActivity.
     */
    private void askNext() {
        new AlertDialog.Builder(this)
                .setTitle("Page saved")
                .setCancelable(false)
                .setPositiveButton("Done", (dialog, which) -> {
                    Intent intent = new Intent(this, ShowImageActivity.class);
                    // CLEAR_TOP removes any activities stacked above an existing ShowImageActivity
                    // instead of adding another one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("Add another page", (dialog, which) -> {
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("count", docNumber);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    /**
     * The image, fitted and centred, under a polygon whose corners follow the finger. The corners
     * are kept in image pixels: top-left, top-right, bottom-right, bottom-left.
     */
    public static class PolygonView extends View {
        private Bitmap bitmap;
        /**
         * Corners are stored in image pixels, so a change in the view's size or layout does not
         * move them on the image.
         */
        private final PointF[] corners = new PointF[4];
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 32 dp converted to pixels; it is both the grab distance and the diameter of the drawn
         * corner dots.
         */
        private final float touchRadius;
        /**
         * Index of the corner being dragged, or -1 when none is.
         */
        private int dragged = -1;

        public PolygonView(Context context, AttributeSet attrs) {
            super(context, attrs);
            touchRadius = 32 * getResources().getDisplayMetrics().density;
            linePaint.setColor(Color.rgb(0, 200, 83));
            linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            cornerPaint.setColor(Color.rgb(255, 111, 0));
        }

        /**
         * The corners start at the image's four corners, so an untouched crop keeps the whole
         * image.
         */
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            corners[0] = new PointF(0, 0);
            corners[1] = new PointF(bitmap.getWidth(), 0);
            corners[2] = new PointF(bitmap.getWidth(), bitmap.getHeight());
            corners[3] = new PointF(0, bitmap.getHeight());
            invalidate();
        }

        /**
         * Fits the whole image inside the view: a 1080x1920 view and a 3000x4000 image give
         * min(0.36, 0.48) = 0.36, then left() = 0 and top() = (1920 - 1440) / 2 = 240.
         */
        private float scale() {
            return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        }

        private float left() {
            return (getWidth() - bitmap.getWidth() * scale()) / 2;
        }

        private float top() {
            return (getHeight() - bitmap.getHeight() * scale()) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            float scale = scale(), left = left(), top = top();
            // Only the bitmap is drawn in the scaled space; lines and dots are mapped by hand, so
            // their stroke width and size do not shrink with the image.
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
            for (int i = 0; i < 4; i++) {
                PointF from = corners[i], to = corners[(i + 1) % 4];
                canvas.drawLine(left + from.x * scale, top + from.y * scale, left + to.x * scale, top + to.y * scale, linePaint);
            }
            for (PointF corner : corners) {
                canvas.drawCircle(left + corner.x * scale, top + corner.y * scale, touchRadius / 2, cornerPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            float scale = scale();
            // The inverse of onDraw's mapping, so the touch point and the corners are compared in
            // image pixels.
            float x = (event.getX() - left()) / scale, y = (event.getY() - top()) / scale;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragged = -1;
                    // The grab radius in image pixels, e.g. 96 px at scale 0.36 is about 267. The
                    // loop keeps the nearest corner within it, and with <= a later corner at an
                    // equal distance wins.
                    float nearest = touchRadius / scale;
                    for (int i = 0; i < 4; i++) {
                        float distance = (float) Math.hypot(corners[i].x - x, corners[i].y - y);
                        if (distance <= nearest) {
                            nearest = distance;
                            dragged = i;
                        }
                    }
                    // Returning false on a miss means the view gets no more events from this
                    // gesture.
                    return dragged != -1;
                case MotionEvent.ACTION_MOVE:
                    if (dragged != -1) {
                        // Clamping keeps every corner on the image, so the crop never reaches
                        // outside it.
                        corners[dragged].set(Math.max(0, Math.min(bitmap.getWidth(), x)), Math.max(0, Math.min(bitmap.getHeight(), y)));
                        invalidate();
                    }
                    return true;
                // Up, cancel and any other action end the drag.
                default:
                    dragged = -1;
                    return true;
            }
        }

        /** The polygon's content mapped onto an upright page as wide and tall as its longer sides. */
        public Bitmap crop() {
            // Uses the longer of each pair of opposite edges: corners (0,0), (100,0), (110,200),
            // (0,190) give a width of max(100, 110) = 110 and a height of max(190, 200.25) rounded
            // to 200.
            int width = Math.max(1, Math.round(Math.max(distance(0, 1), distance(3, 2))));
            int height = Math.max(1, Math.round(Math.max(distance(0, 3), distance(1, 2))));
            float[] src = {corners[0].x, corners[0].y, corners[1].x, corners[1].y,
                    corners[2].x, corners[2].y, corners[3].x, corners[3].y};
            float[] dst = {0, 0, width, 0, width, height, 0, height};
            Matrix matrix = new Matrix();
            // With four point pairs this is a perspective mapping. The src order top-left,
            // top-right, bottom-right, bottom-left must match dst, or the page comes out mirrored
            // or twisted.
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            // White fills any part of the page the mapped image does not cover.
            canvas.drawColor(Color.WHITE);
            // Bitmap filtering smooths the resampling done by the mapping.
            canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return page;
        }

        private float distance(int from, int to) {
            return (float) Math.hypot(corners[from].x - corners[to].x, corners[from].y - corners[to].y);
        }
    }
}
