/*
 * Tests the hidden developer screen, which is reached by ten quick taps on the start screen's
 * btnBackdoor. Choosing a server is expected to set the host and application id that ServiceClient
 * holds in static fields and to restart the start screen against that server. Deleting the user
 * clears the device id from the core instance and from the preferences, and the recommendation
 * switch is stored in the preferences. Each action that leaves the screen is checked through the
 * intent it starts.
 */
package com.pelnezo.tryitonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnezo.tryitonme.service.ServiceClient;

import org.junit.Test;

public class ServersActivityTest extends AppTestBase {

    /** Opens the servers screen the way a developer does: ten quick taps on the start screen's hidden button. */
    private ServersActivity openServers() {
        StartActivity start = startRegistered();
        for (int i = 0; i < 10; i++) {
            click(start, R.id.btnBackdoor);
        }
        Intent servers = nextStarted(start);
        assertEquals(ServersActivity.class.getName(), servers.getComponent().getClassName());
        return launch(ServersActivity.class, servers);
    }

    /**
     * Looks only at the rows now attached to the list and uses the child index as the adapter
     * position, which holds while the list is at its top. A missing name fails with an
     * AssertionError that names it.
     */
    private static void choose(ServersActivity screen, String name) {
        ListView list = screen.findViewById(R.id.lstServers);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no server " + name);
    }

    @Test
    public void tapsSpreadOverThreeSecondsOrMoreStartCountingAgain() throws InterruptedException {
        StartActivity start = startRegistered();
        for (int i = 0; i < 9; i++) {
            click(start, R.id.btnBackdoor);
        }
        Thread.sleep(3000); // the screen counts taps by the wall clock
        for (int i = 0; i < 9; i++) {
            click(start, R.id.btnBackdoor);
        }
        // Nine taps before the pause and nine after make eighteen, but the count restarted, so
        // only nine count and nothing opens; the next tap is the tenth.
        assertNull(nextStarted(start));
        click(start, R.id.btnBackdoor);
        assertEquals(ServersActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void choosingAServerSwitchesTheAddressesAndReturnsToStart() {
        ServersActivity screen = openServers();
        choose(screen, "Staging");
        assertEquals(app.getString(R.string.server_host_staging), ServiceClient.serverHost);
        // The application id is held as a number, so the resource's text is parsed before
        // comparing.
        assertEquals(Integer.parseInt(app.getString(R.string.application_id_staging)), ServiceClient.applicationId);
        Intent back = nextStarted(screen);
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        StartActivity start = launch(StartActivity.class, back);
        assertEquals(View.VISIBLE, start.findViewById(R.id.txtStaging).getVisibility());
        // Registration against the chosen host is awaited through the start button becoming
        // enabled.
        waitFor("registration on the staging server", () -> start.findViewById(R.id.btnAmazonApp).isEnabled());
    }

    @Test
    public void deleteUserDeletesItAndReturnsToStart() {
        ServersActivity screen = openServers();
        click(screen, R.id.btnDeleteUser);
        waitFor("deletion", () -> "User deleted successfully".equals(toast()));
        assertNull(TryItOnCore.getInstance(screen).DeviceId);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("DeviceId", null));
        assertEquals(StartActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void deleteUserWithoutASessionSaysItCouldNotBeDeleted() {
        // Launched directly, without startRegistered, so there is no session to delete; the screen
        // still returns to start.
        ServersActivity screen = launch(ServersActivity.class, new Intent(app, ServersActivity.class));
        click(screen, R.id.btnDeleteUser);
        waitFor("refusal", () -> "User could not be deleted".equals(toast()));
        assertEquals(StartActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void theRecommendationModeSwitchIsSaved() {
        ServersActivity screen = openServers();
        Switch mode = screen.findViewById(R.id.switchRecommendationMode);
        assertFalse(mode.isChecked());
        mode.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("RecommendationModeEnabled", false));
        // A new instance reads the saved flag back into the switch.
        ServersActivity again = launch(ServersActivity.class, new Intent(app, ServersActivity.class));
        assertTrue(((Switch) again.findViewById(R.id.switchRecommendationMode)).isChecked());
    }
}
