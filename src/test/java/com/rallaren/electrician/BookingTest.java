/*
 * Tests the booking screens for the seeded worker "1" against ApiServer. They cover the upcoming
 * and completed lists and where each row click leads, the empty view, the map screen's text,
 * markers, camera bounds and directions intent, refusal of another worker's booking, and choosing
 * and posting add-on services. Results arrive from asynchronous requests, so each test waits on
 * fields the activities expose, such as adapters and label text, before asserting.
 */
package com.rallaren.electrician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.rallaren.ApiTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Booking history, booking location, booking details with add-on services. */
public class BookingTest extends ApiTest {

    /**
     * Idles the main looper so the RecyclerView lays out its rows first; without a layout pass,
     * findViewHolderForAdapterPosition returns null.
     */
    private static View row(BookingActivity screen, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.myRecyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The booking screens read the booking id from this extra.
     */
    private static Intent open(String bookingId) {
        return new Intent().putExtra("booking_id", bookingId);
    }

    @Test
    public void listsUpcomingAndCompletedAndRoutesRowClicks() throws Exception {
        logIn();
        BookingActivity screen = Robolectric.buildActivity(BookingActivity.class).setup().get();
        // The adapter is assigned only after the list response arrives, so a non-null adapter
        // means the fetch is done.
        waitFor(() -> screen.mAdapterUpcoming != null);
        assertEquals(2, screen.mAdapterUpcoming.getItemCount());
        View first = row(screen, 0);
        assertEquals("Wiring", text(first, R.id.txtServiceName));
        assertEquals("2026-12-18", text(first, R.id.txtServiceDate));
        assertEquals("09:00 AM", text(first, R.id.txtServiceTime));
        assertEquals("8 Camac Street, Kolkata", text(first, R.id.txtServiceAddress));
        assertEquals("Bo Das", text(first, R.id.txtCustomerName));
        first.performClick(); // status 1, after a fetch: the location screen
        assertEquals("3", started(screen, BookingLocationActivity.class).getStringExtra("booking_id"));

        // The completed list holds one booking, id 5, and a completed row opens the details screen
        // instead of the map.
        click(screen, R.id.btnCompleted);
        waitFor(() -> screen.mAdapterCompleted != null);
        assertEquals(1, screen.mAdapterCompleted.getItemCount());
        row(screen, 0).performClick();
        assertEquals("5", started(screen, BookingDetailsActivity.class).getStringExtra("booking_id"));

        // The upcoming list fetched before is reused at once; its handler opens status 1 on the map too.
        click(screen, R.id.btnUpcoming);
        // assertSame shows that the earlier adapter object is reattached instead of being fetched
        // again.
        assertSame(screen.mAdapterUpcoming, ((RecyclerView) screen.findViewById(R.id.myRecyclerview)).getAdapter());
        row(screen, 0).performClick();
        assertEquals("3", started(screen, BookingLocationActivity.class).getStringExtra("booking_id"));
        // The second upcoming row, booking 4, also opens the map screen.
        row(screen, 1).performClick();
        assertEquals("4", started(screen, BookingLocationActivity.class).getStringExtra("booking_id"));
    }

    @Test
    public void workerWithoutBookingsSeesEmptyView() throws Exception {
        logIn();
        // Moving both upcoming bookings to worker "2" leaves worker "1" with none. The adapter is
        // still set, and the empty layout is shown.
        server.booking("3").put("waker_id", "2");
        server.booking("4").put("waker_id", "2");
        BookingActivity screen = Robolectric.buildActivity(BookingActivity.class).setup().get();
        waitFor(() -> screen.mAdapterUpcoming != null);
        assertEquals(View.VISIBLE, screen.layEmpty.getVisibility());
    }

    @Test
    public void showsBookingLocationOnTheMap() throws Exception {
        logIn();
        BookingLocationActivity screen = Robolectric.buildActivity(BookingLocationActivity.class, open("3")).setup().get();
        // latlngService is set only when the booking response has been applied, so it marks that
        // the screen is filled.
        waitFor(() -> screen.latlngService != null);
        assertEquals("8 Camac Street, Kolkata", screen.txtServiceAddress.getText().toString());
        assertEquals("Bo Das", screen.txtCustomerName.getText().toString());
        assertEquals("2026-12-18 09:00 AM", screen.txtServiceTimestamp.getText().toString());
        assertEquals("3.2 km", screen.txtDistance.getText().toString());

        assertEquals(2, screen.googleMap.markers.size());
        for (MarkerOptions marker : screen.googleMap.markers) {
            // Identity (==) is checked, not equals, so each marker must use the same LatLng object
            // the screen keeps.
            assertTrue(marker.position == screen.latlngWaker || marker.position == screen.latlngService);
        }
        // The bounds enclose both points. The worker is at 22.5726,88.3639 and the booking at
        // 22.5460,88.3530, so the southwest latitude is the smaller, 22.5460, and the northeast
        // longitude is the larger, 88.3639.
        assertEquals(22.5460, screen.googleMap.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(88.3639, screen.googleMap.camera.bounds.northeast.longitude, 1e-9);

        click(screen, R.id.btnDirection);
        // Read directly instead of with started, because this implicit VIEW intent has no
        // component for started's class check.
        Intent directions = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the worker's point and daddr is the booking's.
        assertEquals("http://maps.google.com/maps?saddr=22.5726,88.3639&daddr=22.5460,88.3530", directions.getDataString());
        click(screen, R.id.layClient);
        assertEquals("3", started(screen, BookingDetailsActivity.class).getStringExtra("booking_id"));
    }

    @Test
    public void bookingOfAnotherWorkerIsRefused() throws Exception {
        logIn();
        // Booking 1 belongs to another worker, so the screen shows a toast and finishes itself;
        // isFinishing is the wait condition.
        BookingLocationActivity location = Robolectric.buildActivity(BookingLocationActivity.class, open("1")).setup().get();
        waitFor(location::isFinishing);
        assertEquals("Booking not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsAddonServicesToABooking() throws Exception {
        logIn();
        BookingDetailsActivity screen = Robolectric.buildActivity(BookingDetailsActivity.class, open("3")).setup().get();
        // Waits for two responses: the booking details fill txtStatus, and the add-on catalogue
        // fills addonDataList.
        waitFor(() -> screen.txtStatus.getText().length() > 0 && screen.addonDataList.size() > 0);
        assertEquals("Wiring", screen.txtServiceName.getText().toString());
        assertEquals("Bo Das", screen.txtCustomerName.getText().toString());
        assertEquals("9000000002", screen.txtCustomerMobile.getText().toString());
        assertEquals("400", screen.txtBasePrice.getText().toString());
        assertEquals("Accepted", screen.txtStatus.getText().toString());

        // With nothing selected, the add button only shows a toast.
        click(screen, R.id.btnAddService);
        assertEquals("Select Add-on Service", ShadowToast.getTextOfLatestToast());

        ListView list = screen.findViewById(R.id.addonList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        // Ticks the second row and then the first. The label and its tag keep click order: "MCB
        // Replacement, Extra Socket" and ids "2, 1".
        list.getChildAt(1).findViewById(R.id.checkbox).performClick();
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        assertEquals("MCB Replacement, Extra Socket", screen.txtAddonService.getText().toString());
        assertEquals("2, 1", screen.txtAddonService.getTag());
        // Selecting alone sends nothing to the server.
        assertNull(server.booking("3").optJSONArray("addons"));

        click(screen, R.id.btnAddService);
        waitFor(() -> screen.txtAddonServices.getText().length() > 0);
        // The server stores the ids in click order, ["2","1"], but the list of added services is
        // shown in row order, with id 1, Extra Socket, first.
        assertEquals("Extra Socket, MCB Replacement", screen.txtAddonServices.getText().toString());
        assertEquals("[\"2\",\"1\"]", server.booking("3").getJSONArray("addons").toString());
    }
}
