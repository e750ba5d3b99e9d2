/*
 * Starts the app under Robolectric and records what its start screen shows. A server is started on
 * the port of the app's default user-server url. Then the launcher activity named by the package's
 * launch intent is built and set up. The main looper is idled until the start button is enabled,
 * the try-again button shows, or 30 seconds pass. The visible texts are then printed, the window
 * is drawn to target/start.png, and finally the server stops.
 */
package com.pelnezo.tryitonme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * The host's part of starting the app: the stand-in server, then the launcher activity from the
 * manifest's launcher intent under Robolectric. Prints the texts of the start screen once the
 * device has registered and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Only the url's port is taken, so the app's calls to its default address reach this
        // server; a url without a port gives -1.
        StandInServer server = StandInServer.start(Uri.parse(app.getString(R.string.url_user_srv_default)).getPort());
        try {
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            View start = activity.findViewById(R.id.btnAmazonApp);
            long end = System.currentTimeMillis() + 30000;
            while (!start.isEnabled() && activity.findViewById(R.id.btnTryAgain).getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < end) {
                // Idling runs main-thread work posted so far, and the sleep gives background
                // threads time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // An unlaid-out view has width or height 0, which createBitmap rejects, so each side
            // is at least 1 pixel.
            Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Start button " + (start.isEnabled() ? "enabled" : "disabled") + "; picture saved to " + file);
        } finally {
            server.stop();
        }
    }

    /**
     * Prints depth first the non-empty text of each TextView; a view that is not VISIBLE is
     * skipped with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
