/*
 * Robolectric tests of the login screen reached from the start screen's button. Each test opens it
 * through openLogin, drives one login route by clicks, and checks the toast and the next screen.
 * logInAndStartAgain also shows whether a login lasts: it registers a fresh start screen, presses
 * the same button again and returns the class that start opens. A remembered login therefore reads
 * as the upload screen, and a skipped one reads as the login screen again.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LooksLoginActivityTest extends AppTestBase {

    /**
     * Goes through a registered start screen, so the login screen gets the very intent the start
     * screen sends rather than one built by hand.
     */
    private LooksLoginActivity openLogin() {
        StartActivity start = startRegistered();
        click(start, R.id.btnAmazonApp);
        return launch(LooksLoginActivity.class, nextStarted(start));
    }

    /** Logs in by the given button, checks the toast and the upload screen, then starts again. */
    private String logInAndStartAgain(LooksLoginActivity login, int button, Integer toast) {
        // Reset first so toast() reports only a toast raised by this click; a null toast argument
        // then expects that no toast was shown at all.
        ShadowToast.reset();
        click(login, button);
        Intent next = LooksUploadActivityTest.waitForStart(login);
        // The login must lead to the upload screen before the toast and the second start are
        // checked.
        assertEquals(LooksUploadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(toast == null ? null : app.getString(toast), toast());
        StartActivity again = startRegistered();
        click(again, R.id.btnAmazonApp);
        return nextStarted(again).getComponent().getClassName();
    }

    @Test
    public void emailLoginRegistersTheAddressAndMovesOn() {
        LooksLoginActivity login = openLogin();
        click(login, R.id.btnEmailLogin);
        ((TextView) login.findViewById(R.id.txtEmail)).setText("ann@example.com");
        // The server keeps the address, so the next start knows the user and skips the login.
        assertEquals(LooksUploadActivity.class.getName(),
                logInAndStartAgain(login, R.id.btnEmailLoginSend, R.string.txt_email_connected));
    }

    @Test
    public void malformedEmailShowsTheFormatToastAndStays() {
        LooksLoginActivity login = openLogin();
        click(login, R.id.btnEmailLogin);
        // An empty field, an address with no domain and one with no @ sign must each give the same
        // format toast.
        for (String email : new String[]{"", "ann@", "ann example.com"}) {
            ShadowToast.reset();
            ((TextView) login.findViewById(R.id.txtEmail)).setText(email);
            click(login, R.id.btnEmailLoginSend);
            assertEquals(app.getString(R.string.txt_email_wrong_format), toast());
        }
        // After all three failed sends nothing was started and the screen is still open.
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookLoginSendsTheProfileAndMovesOn() {
        assertEquals(LooksUploadActivity.class.getName(),
                logInAndStartAgain(openLogin(), R.id.btnFacebookLogin, R.string.txt_facebook_connected));
    }

    @Test
    public void laterSkipsLoginWithoutAToast() {
        // Nothing was sent, so the next start asks to log in again.
        assertEquals(LooksLoginActivity.class.getName(), logInAndStartAgain(openLogin(), R.id.btnLater, null));
    }

    @Test
    public void backClosesTheEmailFormBeforeLeaving() {
        LooksLoginActivity login = openLogin();
        click(login, R.id.btnEmailLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.frameEmail).getVisibility());
        // The first back press only closes the email form and brings the login buttons back; only
        // the second press finishes the screen.
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnEmailLogin).getVisibility());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
