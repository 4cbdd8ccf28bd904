/*
 * Launches NewHome through TestSupport and writes screenshots of its first screen, printing the
 * billing server's port and each saved path. The window's decor view is drawn into a bitmap of its
 * own size and saved. If a dialog is showing, the same bitmap is dimmed and the dialog's decor
 * view is drawn centred on top, so the second image holds both layers.
 */
package com.zenbenix.digidoc;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.zenbenix.digidoc.activities.NewHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command of the README, not a test: NewHome launched as the launcher does, with the
 * billing stand-in running. The first screen is saved to target/start-screen.png, and with the
 * popup that shows over it on a first start (no subscription stored) to target/start-popup.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Billing stand-in on 127.0.0.1:" + TestSupport.billing().port());
        NewHome home = TestSupport.launch();
        View screen = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        save(shot, "target/start-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View popup = dialog.getWindow().getDecorView();
            // Black at alpha 96 dims the screen behind the popup.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            // Centres the popup: a 300-wide popup on a 480-wide shot starts at x 90.
            canvas.translate((shot.getWidth() - popup.getWidth()) / 2f, (shot.getHeight() - popup.getHeight()) / 2f);
            popup.draw(canvas);
            save(shot, "target/start-popup.png");
        }
    }

    private static void save(Bitmap shot, String path) throws Exception {
        // The path is relative to the working directory; PNG keeps the screen pixels exact.
        try (FileOutputStream out = new FileOutputStream(path)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
