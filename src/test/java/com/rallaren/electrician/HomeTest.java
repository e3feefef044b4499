/*
 * Covers MainActivity's profile, online switch and logout, ChangePasswordActivity and
 * ServiceActivity against ApiServer. Going online or offline must update the server and the stored
 * flag, then start or stop Backgroundservice and LocationTrace in that order. Robolectric records
 * those starts and stops on the application shadow, and assertServices reads them in pairs. Two
 * tests store a worker "99" that the seed lacks, to reach the failure paths.
 */
package com.rallaren.electrician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.rallaren.ApiTest;
import com.rallaren.service.Backgroundservice;
import com.rallaren.service.LocationTrace;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The home screen, the password screen and the services screen. */
public class HomeTest extends ApiTest {

    /**
     * Robolectric records service starts and stops on the application's shadow, not the
     * activity's.
     */
    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /**
     * Checks the order: Backgroundservice first, LocationTrace second.
     */
    private static void assertServices(Intent first, Intent second) {
        assertEquals(Backgroundservice.class.getName(), first.getComponent().getClassName());
        assertEquals(LocationTrace.class.getName(), second.getComponent().getClassName());
    }

    /**
     * Waits until the profile fetch fills mySercices, so the name and service labels are set
     * before a test reads them.
     */
    private static MainActivity home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !home.mySercices.isEmpty());
        return home;
    }

    @Test
    public void goesOnlineThenOfflineThenLogsOut() throws Exception {
        logIn();
        MainActivity home = home();
        assertEquals("Ravi Kumar", text(home.getWindow().getDecorView(), R.id.txtName));
        // The worker's service names are joined with ", ".
        assertEquals("Wiring, Fan Repair", text(home.getWindow().getDecorView(), R.id.txtServices));

        click(home, R.id.switchOnline);
        // The stored flag changes only after the server accepts the change, so it marks that the
        // request has finished.
        waitFor(() -> "1".equals(prefs().getisOnline()));
        assertEquals("1", server.waker("1").getString("online"));
        // Each getNextStartedService call removes one recorded intent, so the two calls read the
        // two starts in order.
        assertServices(app().getNextStartedService(), app().getNextStartedService());

        click(home, R.id.switchOnline);
        waitFor(() -> "0".equals(prefs().getisOnline()));
        assertEquals("0", server.waker("1").getString("online"));
        assertServices(app().getNextStoppedService(), app().getNextStoppedService());

        click(home, R.id.btnLogout);
        // Logout stops both services without checking the switch, even though they were already
        // stopped above.
        assertServices(app().getNextStoppedService(), app().getNextStoppedService());
        assertEquals("0", prefs().getisLogin());
        started(home, LoginActivity.class);
    }

    @Test
    public void onlineIsStoredOnlyOnSuccessAndRestartsOnOpen() throws Exception {
        // Worker "99" is unknown to the server, so both the profile fetch and the status update
        // are refused.
        prefs().createWakerInfo("99", "Nobody", "1", "", "", "1");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.switchOnline);
        // Waiting for the second toast ensures the latest toast is the status update's refusal,
        // not the profile's.
        waitFor(() -> ShadowToast.shownToastCount() == 2); // the profile's refusal, then the status'
        assertEquals("Unknown worker", ShadowToast.getTextOfLatestToast());
        // After a failure, the flag stays "0", the switch turns back off, and no service is
        // started.
        assertEquals("0", prefs().getisOnline());
        assertFalse(home.switchOnline.isChecked());
        assertNull(app().getNextStartedService());

        // With the flag stored as "1", a new MainActivity checks the switch and starts both
        // services on opening, with no click.
        prefs().putisOnline("1");
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(home.switchOnline.isChecked());
        assertServices(app().getNextStartedService(), app().getNextStartedService());
    }

    @Test
    public void changesPassword() throws Exception {
        logIn();
        MainActivity home = home();
        click(home, R.id.btnChangePassword);
        started(home, ChangePasswordActivity.class);

        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.txtOldPassword, "secret1");
        type(screen, R.id.txtNewPassword, "new-pw");
        type(screen, R.id.txtRePassword, "other");
        click(screen, R.id.btnSubmit);
        // A mismatch is caught on the device before any request is sent.
        assertEquals("New Password & Confirm Password should be same.", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.txtOldPassword, "wrong");
        type(screen, R.id.txtRePassword, "new-pw");
        click(screen, R.id.btnSubmit);
        // The server refuses a wrong current password and leaves the stored password unchanged.
        waitForToast("Current password is wrong");
        assertEquals("secret1", server.waker("1").getString("password"));

        type(screen, R.id.txtOldPassword, "secret1");
        click(screen, R.id.btnSubmit);
        // On success the screen returns to login and the stored worker id is cleared.
        started(screen, LoginActivity.class);
        assertEquals("new-pw", server.waker("1").getString("password"));
        assertNull(prefs().getDriverid());
    }

    @Test
    public void choosesServices() throws Exception {
        logIn();
        MainActivity home = home();
        click(home, R.id.btnService);
        Intent intent = started(home, ServiceActivity.class);
        // The worker's current service names are passed as an extra, joined as on the home screen.
        assertEquals("Wiring, Fan Repair", intent.getStringExtra("mySercices"));

        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        waitFor(() -> screen.mAdapter != null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.myRecyclerview);
        assertEquals(4, list.getAdapter().getItemCount());
        boolean[] checked = new boolean[4];
        for (int i = 0; i < 4; i++) {
            checked[i] = ((CheckBox) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkbox)).isChecked();
        }
        // The catalogue has four services; the first two, matching the worker's Wiring and Fan
        // Repair, start out ticked.
        assertTrue(Arrays.equals(new boolean[]{true, true, false, false}, checked));

        // Ticking row 2 appends it, and unticking row 0 removes it. That leaves Fan Repair and
        // Switch Board, with ids 2 and 3.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkbox).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox).performClick();
        assertEquals(Arrays.asList("Fan Repair", "Switch Board"), screen.serviceCheckedValue);
        assertEquals(Arrays.asList("2", "3"), screen.serviceCheckedId);

        click(screen, R.id.btnUpdateService);
        waitFor(screen::isFinishing);
        assertEquals("[\"2\",\"3\"]", server.waker("1").getJSONArray("services").toString());
        // A new home screen shows the new services, read back from the updated server record.
        assertEquals("Fan Repair, Switch Board", home().mySercices);
    }

    @Test
    public void failedServiceUpdateStays() throws Exception {
        prefs().createWakerInfo("99", "Nobody", "1", "", "", "1");
        ServiceActivity screen = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        waitFor(() -> screen.mAdapter != null);
        // The unknown worker's update is refused with a toast, and the screen stays open.
        click(screen, R.id.btnUpdateService);
        waitForToast("Unknown worker");
        assertFalse(screen.isFinishing());
    }
}
