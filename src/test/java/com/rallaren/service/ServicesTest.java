/*
 * Exercises the worker-side services under Robolectric against the inherited API test server.
 * Backgroundservice polls for bookings and shows accept/reject dialogs, SoundService loops an
 * alert, LocationTrace stores and posts each fix, and BootCompleteReceiver restarts services. Each
 * test sets login, online flag and position through logIn and prefs() before building the service
 * under test. Dialog steps are followed with nextDialog, which waits for a dialog newer than the
 * one passed in, so booking, status and next-booking dialogs are observed in order. Afterwards,
 * the records on the server are checked for the effect of each click.
 */
package com.rallaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallaren.ApiTest;
import com.rallaren.electrician.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The new booking alert, location tracing, the restart after boot. */
public class ServicesTest extends ApiTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(app());
    }

    /**
     * Online flag "1" and a stored position precede each booking test. The offline test sets only
     * the position, so the online flag is the difference between them.
     */
    private static void loggedInAndOnline() {
        logIn();
        prefs().putisOnline("1");
        prefs().putCurrentLocation("22.5726", "88.3639", "");
    }

    /** The next booking dialog other than previous, shown over the lock screen. */
    private static AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
        // The comparison is by identity: passing null accepts the first dialog shown, and
        // otherwise only a different dialog instance ends the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
        return dialog;
    }

    /**
     * Throws ClassCastException when id is not a TextView, and NullPointerException when the
     * dialog lacks that view.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newBookingIsAcceptedThenNextIsRejected() throws Exception {
        loggedInAndOnline();
        // Only create() is called, with no start command, and polling still begins.
        ServiceController<Backgroundservice> service = Robolectric.buildService(Backgroundservice.class).create();
        try {
            AlertDialog booking = nextDialog(null);
            // Kept so that its release can be checked after Accept, even once newer wake locks
            // have been taken.
            PowerManager.WakeLock bookingLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(bookingLock.isHeld());
            assertEquals("Wiring", text(booking, R.id.txtServiceName));
            assertEquals("Ann Lee", text(booking, R.id.txtCustomerName));
            assertEquals("+91-9000000001", text(booking, R.id.txtCustomerMobile));
            assertEquals("2.4 km", text(booking, R.id.txtDistance));
            // Showing the booking starts SoundService. getNextStartedService removes the entry it
            // returns, so the same start is not seen twice.
            assertEquals(SoundService.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());

            booking.findViewById(R.id.btnAccept).performClick();
            // The stop is checked right after the click, before any looper idling, so Accept stops
            // the sound synchronously.
            assertEquals(SoundService.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
            AlertDialog status = nextDialog(booking);
            assertEquals("Success", text(status, R.id.dialogTitle));
            assertEquals("Booking accepted", text(status, R.id.txtMessage));
            // The booking's wake lock is released by the time the status dialog shows.
            assertFalse(bookingLock.isHeld());
            // Whatever lock is latest at this point must be released once OK is clicked and the
            // main looper has drained.
            PowerManager.WakeLock statusLock = ShadowPowerManager.getLatestWakeLock();
            // Accepting writes status "1" and worker id "1" into the server's record for booking
            // 1.
            assertEquals("1", server.booking("1").getString("status"));
            assertEquals("1", server.booking("1").getString("waker_id"));

            status.findViewById(R.id.btnOK).performClick();
            // Runs the work posted by the OK click before the lock and next-dialog checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(statusLock.isHeld());
            AlertDialog next = nextDialog(status);
            assertEquals("Fan Repair", text(next, R.id.txtServiceName));
            next.findViewById(R.id.btnCancel).performClick();
            assertEquals("Booking rejected", text(nextDialog(next), R.id.txtMessage));
            // Rejecting adds this worker's id to booking 2's rejected list on the server.
            assertEquals("[\"1\"]", server.booking("2").getJSONArray("rejected").toString());
        } finally {
            // In finally, so the service is destroyed even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void bookingTakenMeanwhileFails() throws Exception {
        loggedInAndOnline();
        ServiceController<Backgroundservice> service = Robolectric.buildService(Backgroundservice.class).create();
        try {
            AlertDialog booking = nextDialog(null);
            // The booking is marked as taken by worker 2 on the server while its dialog is up, so
            // Accept meets a booking that is no longer pending.
            server.booking("1").put("status", "1").put("waker_id", "2");
            booking.findViewById(R.id.btnAccept).performClick();
            AlertDialog status = nextDialog(booking);
            assertEquals("Failed", text(status, R.id.dialogTitle));
            assertEquals("Booking is no longer available", text(status, R.id.txtMessage));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void failuresEndInAFailedDialogAndPollingGoesOn() throws Exception {
        loggedInAndOnline();
        // The first poll gets status "true" with empty data; a booking dialog still appears later,
        // so that reply must not end polling.
        server.fail("get_new_booking.php", "{\"status\":\"true\",\"message\":\"New booking\",\"data\":[]}");
        ServiceController<Backgroundservice> service = Robolectric.buildService(Backgroundservice.class).create();
        try {
            AlertDialog booking = nextDialog(null);
            // An empty fault body makes the next accept request fail outright.
            server.fail("accept_booking.php", "");
            booking.findViewById(R.id.btnAccept).performClick();
            AlertDialog status = nextDialog(booking);
            assertFalse(booking.isShowing());
            assertEquals("Failed", text(status, R.id.dialogTitle));
            assertEquals(app().getString(R.string.request_failed), text(status, R.id.txtMessage));
            // The failed accept left booking 1 pending on the server.
            assertEquals("0", server.booking("1").getString("status"));

            status.findViewById(R.id.btnOK).performClick();
            // A new booking dialog after OK shows that polling continued after the failed request.
            booking = nextDialog(status);
            // With no active network, Reject must end in the dialog_no_inter_message status.
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            booking.findViewById(R.id.btnCancel).performClick();
            assertEquals(app().getString(R.string.dialog_no_inter_message), text(nextDialog(booking), R.id.txtMessage));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void offlineWorkerIsNotPolledAndDestroyStopsTheTimer() throws Exception {
        logIn();
        prefs().putCurrentLocation("22.5726", "88.3639", "");
        ServiceController<Backgroundservice> service = Robolectric.buildService(Backgroundservice.class).create();
        try {
            // At least three log lines under this tag show the timer running while offline, and
            // the first must report isOnline=0.
            waitFor(() -> ShadowLog.getLogsForTag("examplesoft bg_service").size() >= 3);
            assertTrue(ShadowLog.getLogsForTag("examplesoft bg_service").get(0).msg.contains("isOnline=0"));
            // After 100 ms of main-looper work, no dialog may exist and no service may have been
            // started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(shadowApp().getNextStartedService());
        } finally {
            service.destroy();
        }
        // The short pause lets a poll already under way finish logging. The count then must not
        // grow over 2.5 s, so destroy stopped the timer.
        Thread.sleep(100);
        int polls = ShadowLog.getLogsForTag("examplesoft bg_service").size();
        Thread.sleep(2500);
        assertEquals(polls, ShadowLog.getLogsForTag("examplesoft bg_service").size());
    }

    @Test
    public void soundLoopsUntilStopped() {
        // Every data source gets a 1000 ms duration and no preparation delay, so the shadow player
        // can prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<SoundService> controller = Robolectric.buildService(SoundService.class).create();
        assertTrue(controller.get().player.isLooping());
        assertTrue(controller.get().player.isPlaying());
        controller.destroy();
        // Destroy must release the player, which puts its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(controller.get().player).getState());
    }

    @Test
    public void eachLocationFixIsStoredAndPosted() throws Exception {
        logIn();
        shadowApp().grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationTrace> controller = Robolectric.buildService(LocationTrace.class).create();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(88.4);
        // The fix reaches listeners registered with the shadow LocationManager. The server update
        // may come later, hence the waitFor on the stored worker record.
        shadowOf(manager).simulateLocation(fix);
        // optString gives an empty string while latitude is still unset, so the wait does not
        // throw.
        waitFor(() -> "22.5".equals(server.waker("1").optString("latitude")));
        assertEquals("88.4", server.waker("1").getString("longitude"));
        assertEquals("22.5", prefs().getDriverlatitude());

        // A fix sent after destroy must leave the stored latitude at 22.5, so the service no
        // longer receives updates.
        controller.destroy();
        fix.setLatitude(10.0);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22.5", prefs().getDriverlatitude());
    }

    @Test
    public void bootStartsBothServicesOnlyForAnOnlineWorker() {
        logIn();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Logged in but not online, so boot starts nothing.
        assertNull(shadowApp().getNextStartedService());

        prefs().putisOnline("1");
        // Calling onReceive directly with the package-replaced action starts nothing even for an
        // online worker.
        new BootCompleteReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowApp().getNextStartedService());

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric returns started services in start order, so Backgroundservice must start
        // before LocationTrace.
        assertEquals(Backgroundservice.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());
        assertEquals(LocationTrace.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());
    }
}
