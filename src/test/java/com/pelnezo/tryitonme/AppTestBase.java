/*
 * Base for Robolectric tests: before each test it clears shared app state and starts a
 * StandInServer, and after each test it stops it. Subclasses drive screens with launch and click,
 * wait on background work with waitFor, give the user a photo through givePhoto, and check
 * outcomes with nextStarted and toast.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.pelnezo.tryitonme.service.ServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Runs each job against the in-process stand-in server, on the port that the app's resources
 * name, with a fresh TryItOnCore and the run-time permissions that a user grants.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton field by reflection keeps getInstance from handing a test the
        // previous test's TryItOnCore.
        Field instance = TryItOnCore.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This field is static, so without the reset its value would carry over from the previous
        // test.
        ServiceClient.LastServiceCallTime = 0;
        // The port is read from the default service URL in the app's resources, so the app's
        // requests reach this server unchanged.
        server = StandInServer.start(Uri.parse(app.getString(R.string.url_user_srv_default)).getPort());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        // JUnit runs this even after a failed test, so the port is free for the next one.
        server.stop();
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 20000 ms, idling the main looper then sleeping 20 ms each pass. An
        // interrupt is re-flagged rather than ending the wait, so later sleeps return at once
        // until the deadline.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the start screen and waits until the device is registered. */
    protected StartActivity startRegistered() {
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        // The button becoming enabled is taken as the sign that registration has finished.
        waitFor("registration", () -> start.findViewById(R.id.btnAmazonApp).isEnabled());
        return start;
    }

    /** Gives the registered user a photo as the upload screens do: stores, uploads and confirms it. */
    protected static void givePhoto(Activity activity, Short skin, Short eye, Integer hair) throws Exception {
        // A 120 by 160 bitmap of one colour crossed by a 60-pixel dark line on row 60, x 30 to 89.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFE0B090);
        for (int x = 30; x < 90; x++) {
            photo.setPixel(x, 60, 0xFF302020);
        }
        TryItOnCore core = TryItOnCore.getInstance(activity);
        core.setOriginalPhoto(activity, photo, null);
        core.uploadPhoto(activity);
        core.confirmUploadedPhoto(activity, false, skin, eye, hair);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idling after the click runs the work it posted to the main looper before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so each call yields the next one, or null
        // when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
