/*
 * Drives the document scanner end to end with native graphics: each test reaches HomeActivity
 * through NewHome, feeds generated four-colour JPEGs back as camera or gallery results, crops them
 * in PolygonViewScreen, and checks the resulting page files, thumbnails, PDF and document list.
 * The helpers chain together: choose answers the picture request and returns the
 * PolygonViewScreen, crop confirms it and follows to the next activity, and add joins the two.
 * next consumes each started intent in turn, so every call must follow the click that started that
 * activity. All checks read files under external storage, where pages sort by name in the order
 * they were added.
 */
package com.zenbenix.digidoc;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.zenbenix.digidoc.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.zenbenix.digidoc.activities.HomeActivity;
import com.zenbenix.digidoc.activities.ImageActivity;
import com.zenbenix.digidoc.activities.NewHome;
import com.zenbenix.digidoc.activities.PolygonViewScreen;
import com.zenbenix.digidoc.activities.ShowImageActivity;
import com.zenbenix.digidoc.helper.DBHelper;
import com.zenbenix.digidoc.models.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Scanned documents, from NewHome's Document tile to the saved PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentScannerTest {
    /**
     * Height in pixels of every generated picture; choose and drag both use it, the latter to map
     * image points onto the view.
     */
    private static final int H = 90;

    /**
     * Registers a handler for ACTION_IMAGE_CAPTURE with the package manager, so that resolving the
     * camera intent finds one; every test that takes a camera picture relies on it.
     */
    @Before
    public void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void newDocumentFromGalleryKeepsTheDraggedCornersAndFromCameraTheWholePicture() throws Exception {
        HomeActivity home = home();
        PolygonViewScreen polygon = choose(fab(home), R.id.gallery, 200);
        View view = polygon.findViewById(R.id.polygonView);
        // Drags both right-hand corners from x 200 to x 100, at the top (y 0) and at the bottom (y
        // H), so the crop keeps the left half of the 200 x 90 picture.
        drag(view, 200, 0, 100, 0);
        drag(view, 200, H, 100, H);
        ShowImageActivity show = crop(polygon, BUTTON_POSITIVE, ShowImageActivity.class);
        // A single page only 100 wide shows the dragged corners were used, not the whole picture.
        assertArrayEquals(new int[]{100}, widths("Doc Scanner1"));
        Bitmap page = BitmapFactory.decodeFile(pages("Doc Scanner1")[0].getPath());
        // Pixel (90, 20) of the cropped page lies in the original top-left quarter: 90*2/200 = 0
        // and 20*2/90 = 0 give index 0, red.
        assertEquals(Color.RED, colour(page, 90, 20));
        assertTrue(file("DocumentScanner/thumbnails/Doc Scanner1.jpg").isFile());
        assertNotNull(((ImageView) row((RecyclerView) show.findViewById(R.id.rvPics), 0).findViewById(R.id.ivPage)).getDrawable());

        // A camera picture cropped without dragging keeps its full width of 200 and starts a
        // second document.
        add(fab(home), R.id.camera, 200);
        assertArrayEquals(new int[]{200}, widths("Doc Scanner2"));
        page = BitmapFactory.decodeFile(pages("Doc Scanner2")[0].getPath());
        // (150, 70) maps to index 150*2/200 + 70*2/90*2 = 1 + 2 = 3, yellow, the bottom-right
        // quarter.
        assertEquals(Color.YELLOW, colour(page, 150, 70));
    }

    @Test
    public void laterPagesJoinTheSameDocumentUntilItsFolderHoldsTwentyOneEntries() throws Exception {
        HomeActivity home = home();
        // Answering the Page saved dialog with the negative button returns to HomeActivity instead
        // of ShowImageActivity; the widths check below shows the 120-wide page is still kept.
        HomeActivity again = crop(choose(fab(home), R.id.gallery, 120), BUTTON_NEGATIVE, HomeActivity.class);
        // The chooser opened from fab is still up in that HomeActivity; choose falls back to this
        // latest dialog to find R.id.camera.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        ShowImageActivity show = add(again, R.id.camera, 140);
        // Picking from the chooser closes it.
        assertFalse(chooser.isShowing());
        // fab_gallery on ShowImageActivity adds to the same document, giving pages in the order
        // 120, 140, 160.
        show = add(show, R.id.fab_gallery, 160);
        assertArrayEquals(new int[]{120, 140, 160}, widths("Doc Scanner1"));

        File folder = file("DocumentScanner/Doc Scanner1");
        // Three pages plus x3 to x19 make 20 entries in the folder; the x files lack the Page_
        // prefix, so pages() ignores them.
        for (int i = 3; i < 20; i++) {
            new File(folder, "x" + i).createNewFile();
        }
        // At 20 entries the camera is still started.
        show.findViewById(R.id.fab_camera).performClick();
        assertNotNull(shadowOf(show).getNextStartedActivity());
        // The 21st entry makes both buttons refuse with the toast and start nothing.
        new File(folder, "x20").createNewFile();
        for (int id : new int[]{R.id.fab_camera, R.id.fab_gallery}) {
            // Reset so that each button's toast is checked on its own.
            ShadowToast.reset();
            show.findViewById(id).performClick();
            assertEquals("Can't save image,You reach at end of limit", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(show).getNextStartedActivity());
        }
    }

    @Test
    public void savedPdfHasAnA4PagePerImageInTheOrderAddedAndTheDocumentIsListed() throws Exception {
        HomeActivity home = home();
        ShowImageActivity show = add(fab(home), R.id.camera, 180);
        show = add(show, R.id.fab_gallery, 240);
        show = add(show, R.id.fab_camera, 120);
        // "/" leads into a folder that isn't there: the toast, nothing registered, the pages stay shown.
        assertNull(savePdf(show, "Receipts/March"));
        assertEquals("Can't save PDF, please try again", ShadowToast.getTextOfLatestToast());
        // With no id in DBHelper and the activity still open, the failed save changed nothing.
        assertTrue(new DBHelper(show).getAllIds().isEmpty() && !show.isFinishing());
        // The same pages save under a plain name, and the PDF lands in the document's own folder.
        home = savePdf(show, "Receipts");
        PdfReader reader = new PdfReader(file("DocumentScanner/Doc Scanner1/Receipts.pdf").getPath());
        assertEquals(3, reader.getNumberOfPages());
        int[] widths = new int[3];
        for (int i = 1; i <= 3; i++) {
            Rectangle size = reader.getPageSize(i);
            assertTrue(size.getWidth() == PageSize.A4.getWidth() && size.getHeight() == PageSize.A4.getHeight());
            // Each page holds one image XObject, and its width shows which page it came from, so
            // the array proves the order 180, 240, 120.
            PdfDictionary images = reader.getPageResources(i).getAsDict(PdfName.XOBJECT);
            widths[i - 1] = ((PdfDictionary) PdfReader.getPdfObject(images.get(images.getKeys().iterator().next())))
                    .getAsNumber(PdfName.WIDTH).intValue();
        }
        assertArrayEquals(new int[]{180, 240, 120}, widths);
        // Saving stores the single id 1, and the returned HomeActivity lists the document with its
        // thumbnail.
        assertEquals(Arrays.asList(1), new DBHelper(home).getAllIds());
        RecyclerView docs = (RecyclerView) home.findViewById(R.id.rvDocs);
        assertEquals(1, docs.getAdapter().getItemCount());
        assertEquals("Doc Scanner1", name(row(docs, 0)));
        assertNotNull(((ImageView) row(docs, 0).findViewById(R.id.ivThumbnail)).getDrawable());
    }

    @Test
    public void tappedDocumentOpensWithItsOwnPagesAndEachNewPageJoinsTheRightDocument() throws Exception {
        HomeActivity first = home();
        // first is kept so its list can be reached later; savePdf returns a fresh HomeActivity
        // each time.
        HomeActivity home = savePdf(add(fab(first), R.id.gallery, 100), "one");
        ShowImageActivity show = add(fab(home), R.id.gallery, 110);
        home = savePdf(add(show, R.id.fab_gallery, 120), "two");
        RecyclerView docs = (RecyclerView) home.findViewById(R.id.rvDocs);
        assertEquals(2, docs.getAdapter().getItemCount());
        // The test doesn't rely on list order: last is the row index of Doc Scanner1, which the
        // loop opens second, so show ends on Doc Scanner1.
        int last = name(row(docs, 0)).equals("Doc Scanner1") ? 0 : 1;
        for (int i : new int[]{1 - last, last}) {
            String name = name(row(docs, i));
            row(docs, i).performClick();
            show = next(home, ShowImageActivity.class);
            // Each opened document shows exactly as many pages as its folder holds.
            assertEquals(pages(name).length, ((RecyclerView) show.findViewById(R.id.rvPics)).getAdapter().getItemCount());
        }
        // Pages added from that show join Doc Scanner1, giving 100, 130, 140, even when the route
        // passes through a negative answer and HomeActivity's chooser.
        add(crop(choose(show, R.id.fab_camera, 130), BUTTON_NEGATIVE, HomeActivity.class), R.id.gallery, 140);
        assertArrayEquals(new int[]{100, 130, 140}, widths("Doc Scanner1"));
        add(fab(first), R.id.camera, 150); // back on the first list
        // Doc Scanner2 is untouched, and the new page from first starts Doc Scanner3.
        assertArrayEquals(new int[]{110, 120}, widths("Doc Scanner2"));
        assertArrayEquals(new int[]{150}, widths("Doc Scanner3"));
    }

    @Test
    public void tappedPageOpensAtItsPlaceAndDeleteRemovesTheShownPage() throws Exception {
        HomeActivity home = home();
        ShowImageActivity show = add(fab(home), R.id.gallery, 100);
        show = add(add(show, R.id.fab_gallery, 110), R.id.fab_camera, 120);
        File[] pages = pages("Doc Scanner1");
        // Tapping the second page opens ImageActivity at position 1, which toasts its place as 2 /
        // 3.
        row((RecyclerView) show.findViewById(R.id.rvPics), 1).performClick();
        ImageActivity image = next(show, ImageActivity.class);
        assertEquals("2 / 3", ShadowToast.getTextOfLatestToast());
        ((ViewPager) image.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Idling lets the pager's page change and its toast run before the toast is read.
        idle();
        assertEquals("3 / 3", ShadowToast.getTextOfLatestToast());
        // Delete asks first; the positive button of that AlertDialog removes the page on show,
        // here the third.
        image.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Only the third file is gone, and ImageActivity finishes.
        assertFalse(pages[2].exists());
        assertTrue(pages[0].exists() && pages[1].exists() && image.isFinishing());
    }

    private static HomeActivity home() throws Exception {
        // TestSupport passes the subscription gate; the document tile then opens a popup whose
        // submit starts HomeActivity.
        NewHome newHome = TestSupport.startBehindPaidSubscription();
        newHome.findViewById(R.id.lyDocumentScanner).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSubmit).performClick();
        idle();
        return next(newHome, HomeActivity.class);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next started intent, so calls must come in start order; the class check
        // fails at once if the flow went elsewhere.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible, and idle drains
        // posted work before the caller reads views.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the gallery/camera chooser. */
    private static HomeActivity fab(HomeActivity home) {
        home.findViewById(R.id.fab).performClick();
        idle();
        return home;
    }

    /** Clicks id (on activity, else on its latest dialog); answers with a w x H picture in four colours. */
    private static PolygonViewScreen choose(Activity activity, int id, int w) throws IOException {
        // When the activity has no view with id, the button is looked up in the latest dialog, as
        // for HomeActivity's chooser.
        View button = activity.findViewById(id);
        (button != null ? button : ShadowDialog.getLatestDialog().findViewById(id)).performClick();
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // The started intent's action tells the camera request from the gallery request.
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction());
        // A camera result carries no data, so the picture is written to the path from
        // Utils.getCameraFilePath; a gallery result points at picture.jpg by Uri instead.
        File picture = camera ? Utils.getCameraFilePath(activity) : file("picture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(w, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < H; y++) {
                // Four quarters: x*2/w is 0 on the left and 1 on the right, y*2/H*2 is 0 at the
                // top and 2 at the bottom, so red is top-left, green top-right, blue bottom-left
                // and yellow bottom-right.
                bitmap.setPixel(x, y, new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}[x * 2 / w + y * 2 / H * 2]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // receiveResult delivers RESULT_OK to the activity as if the picker had returned, which
        // leads on to PolygonViewScreen.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, camera ? new Intent() : new Intent().setData(Uri.fromFile(picture)));
        idle();
        return next(activity, PolygonViewScreen.class);
    }

    /** Crops, then answers "Page saved" with button. */
    private static <T extends Activity> T crop(PolygonViewScreen polygon, int button, Class<T> type) {
        // Crop shows the Page saved dialog; in these tests the positive button leads to
        // ShowImageActivity and the negative one to HomeActivity.
        polygon.findViewById(R.id.crop).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return next(polygon, type);
    }

    private static ShowImageActivity add(Activity activity, int id, int w) throws IOException {
        return crop(choose(activity, id, w), BUTTON_POSITIVE, ShowImageActivity.class);
    }

    private static HomeActivity savePdf(ShowImageActivity show, String name) {
        show.findViewById(R.id.fab).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPDFName)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
        idle();
        // peek leaves the intent in place for next; a failed save starts nothing, so null is
        // returned.
        return shadowOf(show).peekNextStartedActivity() == null ? null : next(show, HomeActivity.class);
    }

    /** Drags from one point to another, both in pixels of the 200 x H image fitted and centred in view. */
    private static void drag(View view, float... xy) {
        // Fit scale: for a 400 x 300 view, min(2, 3.33) = 2, so the image covers 400 x 180 with
        // left 0 and top (300 - 180) / 2 = 60.
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / (float) H);
        float left = (view.getWidth() - 200 * scale) / 2, top = (view.getHeight() - H * scale) / 2;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // DOWN uses the first point, while MOVE and UP use the second, so the drag ends where
            // it moved to.
            int at = i == 0 ? 0 : 2;
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], left + xy[at] * scale, top + xy[at + 1] * scale, 0)));
        }
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 480 x 800 makes the RecyclerView bind its rows, so a holder
        // for position exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View docRow) {
        return ((TextView) docRow.findViewById(R.id.tvDocName)).getText().toString();
    }

    private static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The document's pages by name, which is the order they were added in. */
    private static File[] pages(String document) {
        // The Page_ filter leaves out the PDF and any other file, such as the x entries of the
        // limit test.
        File[] pages = file("DocumentScanner/" + document).listFiles((dir, name) -> name.startsWith("Page_"));
        Arrays.sort(pages);
        return pages;
    }

    private static int[] widths(String document) {
        return Arrays.stream(pages(document)).mapToInt(page -> BitmapFactory.decodeFile(page.getPath()).getWidth()).toArray();
    }

    /** Each channel rounded to 0 or 255. */
    private static int colour(Bitmap bitmap, int x, int y) {
        // Shifting by 7 brings each channel's top bit down to bits 0, 8 and 16; the mask keeps
        // only those, and multiplying by 0xff turns each 1 into 255. So 0xF01010 becomes 0xFF0000,
        // and JPEG drift that doesn't cross 128 disappears.
        return 0xff000000 | (bitmap.getPixel(x, y) >> 7 & 0x010101) * 0xff;
    }
}
