/*
 * Tests the start screen. Registration on launch enables the start button, while a failed
 * registration shows the retry button and an error toast until a retry reaches the server. A
 * storage permission answer must not cause a second request on resume. The start button's target
 * follows the user's state: login, then upload, then try-on. The update dialog appears only when
 * the installed version is older than the store's.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

public class StartActivityTest extends AppTestBase {
    @Test
    public void launchRegistersAndEnablesTheStartButton() {
        StartActivity start = startRegistered();
        assertTrue(start.findViewById(R.id.btnAmazonApp).isEnabled());
        assertEquals(View.INVISIBLE, start.findViewById(R.id.btnTryAgain).getVisibility());
    }

    @Test
    public void retryRegistersOnceTheServerAnswers() throws Exception {
        // With the server stopped, registration at launch is expected to fail.
        server.stop();
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        waitFor("the retry button", () -> start.findViewById(R.id.btnTryAgain).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.txt_register_error), toast());
        assertFalse(start.findViewById(R.id.btnAmazonApp).isEnabled());

        // Starts the server again on the port of the app's default user-service URL, so the retry
        // reaches the address the app uses.
        server = StandInServer.start(Uri.parse(app.getString(R.string.url_user_srv_default)).getPort());
        click(start, R.id.btnTryAgain);
        waitFor("registration", () -> start.findViewById(R.id.btnAmazonApp).isEnabled());
    }

    @Test
    public void storagePermissionDialogsAnswerIsNotAskedAgainWhenTheScreenResumes() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Pauses before answering, as the system permission dialog would cover the screen, so the
        // resume that follows runs the screen's resume code again.
        controller.pause();
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        // The last request is the very one made at setup, so resuming made no new request.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btnTryAgain).getVisibility());
    }

    @Test
    public void startButtonOpensLoginForANewUserThenUploadThenTryOn() throws Exception {
        StartActivity start = startRegistered();
        click(start, R.id.btnAmazonApp);
        Intent login = nextStarted(start);
        assertEquals(LooksLoginActivity.class.getName(), login.getComponent().getClassName());

        LooksLoginActivity loginScreen = launch(LooksLoginActivity.class, login);
        click(loginScreen, R.id.btnEmailLogin);
        ((TextView) loginScreen.findViewById(R.id.txtEmail)).setText("ann@example.com");
        click(loginScreen, R.id.btnEmailLoginSend);
        // The login screen finishes once the email login has gone through.
        waitFor("login", loginScreen::isFinishing);

        // A start screen for the now logged-in user is expected to lead to upload.
        StartActivity again = startRegistered();
        click(again, R.id.btnAmazonApp);
        assertEquals(LooksUploadActivity.class.getName(), nextStarted(again).getComponent().getClassName());

        LooksPreviewActivityTest.userWithPhoto(this);
        StartActivity notified = launch(StartActivity.class, new Intent(app, StartActivity.class));
        // peek leaves the started intent in place; this only waits until the start screen has
        // started something.
        waitFor("the notification's link", () -> shadowOf(notified).peekNextStartedActivity() != null);
        StartActivity withPhoto = startRegistered();
        click(withPhoto, R.id.btnAmazonApp);
        assertEquals(LooksPreviewActivity.class.getName(), nextStarted(withPhoto).getComponent().getClassName());
    }

    @Test
    public void updateDialogShowsOnlyForANewerStoreVersion() {
        startRegistered();
        waitFor("the update check", () -> TryItOnCore.getInstance(null).IsUpgradeChecked);
        assertFalse(updateDialogShown());

        TryItOnCore.getInstance(null).IsUpgradeChecked = false;
        // Resets the checked flag so that the next start checks again, and lowers the installed
        // version name so that the store's version counts as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        startRegistered();
        waitFor("the update dialog", this::updateDialogShown);
    }

    private boolean updateDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into the text null instead of throwing.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && app.getString(R.string.txt_update_needed_title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }
}
