/*
 * Stand-in for the app's PHP JSON API, which can't be had here. It speaks that API on
 * 127.0.0.1 only: form-encoded requests, {"status", "message", "data"} replies
 * computed from state kept in memory and seeded from stubs/api/seed.json. It prints each OTP that
 * the real server would send by SMS, and serves stubs/api/picture.png for every picture URL.
 * Tests can make it fail once, as a broken server would (fail).
 */
package com.rallaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static ApiServer instance;

    /** The base URL that ConstantVariable.HOST takes: http://127.0.0.1:PORT/api/ */
    public final String base;
    private final HttpServer http;
    private final Random random = new Random();
    private JSONArray services, addons, customers, wakers, bookings;
    private final Map<String, String> faults = new HashMap<>();

    private ApiServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
        reset();
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts the one server of this JVM on a free loopback port, or returns the running one. */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer(0);
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening at " + server.base + " (run the app with -Dwaker.host=" + server.base + ")");
    }

    /** Puts the state back to the seed data. */
    public synchronized void reset() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/seed.json")), StandardCharsets.UTF_8));
        services = seed.getJSONArray("services");
        addons = seed.getJSONArray("addons");
        customers = seed.getJSONArray("customers");
        wakers = seed.getJSONArray("wakers");
        bookings = seed.getJSONArray("bookings");
        faults.clear();
    }

    /** The next request to endpoint gets body as it is, or HTTP 404 when body is empty. */
    public synchronized void fail(String endpoint, String body) {
        faults.put(endpoint, body);
    }

    private synchronized String fault(String endpoint) {
        return faults.remove(endpoint);
    }

    /** The stored worker with that id, or null: what the real server keeps in its database. */
    public synchronized JSONObject waker(String id) {
        return find(wakers, "waker_id", id);
    }

    public synchronized JSONObject booking(String id) {
        return find(bookings, "booking_id", id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        byte[] body;
        String type = "application/json", fault;
        if (name.equals("picture.png")) {
            body = Files.readAllBytes(Paths.get("stubs/api/picture.png"));
            // Not image/png: the JVM's URL.getContent() then hands back the stream, as Android's does.
            type = "application/octet-stream";
        } else if (!name.endsWith(".php")) {
            body = null;
        } else if ((fault = fault(name)) != null) {
            body = fault.isEmpty() ? null : fault.getBytes(StandardCharsets.UTF_8);
        } else {
            String form = exchange.getRequestMethod().equals("POST") ? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery();
            try {
                JSONObject reply = answer(name, parse(form));
                body = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized JSONObject answer(String endpoint, Map<String, String> p) throws JSONException {
        JSONObject waker = find(wakers, "waker_id", p.get("waker_id"));
        JSONObject booking = find(bookings, "booking_id", p.get("booking_id"));
        JSONArray data = new JSONArray();
        switch (endpoint) {
            case "signup.php": {
                for (int i = 0; i < wakers.length(); i++) {
                    JSONObject w = wakers.getJSONObject(i);
                    if (w.getString("mobile").equals(p.get("mobile")) || w.getString("email").equalsIgnoreCase(p.get("email"))) {
                        return reply(false, "Mobile number or email already registered", null);
                    }
                }
                String id = String.valueOf(wakers.length() + 1);
                String otp = String.valueOf(1000 + random.nextInt(9000));
                wakers.put(new JSONObject().put("waker_id", id).put("first_name", p.get("first_name"))
                        .put("last_name", p.get("last_name")).put("email", p.get("email")).put("mobile", p.get("mobile"))
                        .put("password", p.get("password")).put("verified", false).put("otp", otp).put("online", "0")
                        .put("services", new JSONArray()).put("latitude", "").put("longitude", ""));
                System.out.println("[SMS to " + p.get("mobile") + "] Your verification code is " + otp);
                return reply(true, "OTP sent to your mobile number", null).put("waker_id", id);
            }
            case "otp_verify.php":
                if (waker == null || !p.containsKey("otp") || !p.get("otp").equals(waker.optString("otp"))) {
                    return reply(false, "Invalid OTP", null);
                }
                waker.put("verified", true);
                return reply(true, "Mobile number verified", null);
            case "login.php":
                waker = find(wakers, "mobile", p.get("mobile"));
                if (waker == null || !waker.getString("password").equals(p.get("password"))) {
                    return reply(false, "Invalid mobile number or password", null);
                }
                if (!waker.getBoolean("verified")) {
                    return reply(false, "Mobile number not verified", null);
                }
                return reply(true, "Login successful", data.put(copy(waker, "waker_id", "first_name", "last_name", "mobile", "email").put("picture", base + "picture.png")));
            case "get_service_list.php":
                return reply(true, "Service list", services);
            case "addon_service_list.php":
                if (booking == null) {
                    return reply(false, "Booking not found", null);
                }
                for (int i = 0; i < addons.length(); i++) {
                    if (addons.getJSONObject(i).getString("service_id").equals(booking.getString("service_id"))) {
                        data.put(copy(addons.getJSONObject(i), "id", "title"));
                    }
                }
                return reply(true, "Add-on services", data);
        }
        if (waker == null) {
            return reply(false, "Unknown worker", null);
        }
        String wakerId = waker.getString("waker_id");
        switch (endpoint) {
            case "change_password.php":
                if (!waker.getString("password").equals(p.get("old_password"))) {
                    return reply(false, "Current password is wrong", null);
                }
                waker.put("password", p.get("new_password"));
                return reply(true, "Password changed, please log in again", null);
            case "update_onoff_line_status.php":
                waker.put("online", p.get("status"));
                return reply(true, "1".equals(p.get("status")) ? "You are online" : "You are offline", null);
            case "get_profile.php":
                return reply(true, "Profile", data.put(copy(waker, "first_name", "last_name", "mobile", "email")
                        .put("picture", base + "picture.png").put("services", titles(services, waker.getJSONArray("services")))));
            case "my_service.php":
                waker.put("services", ids(p.get("services_id")));
                return reply(true, "Services updated", null);
            case "update_location.php":
                waker.put("latitude", p.get("latitude")).put("longitude", p.get("longitude"));
                return reply(true, "Location updated", null);
            case "get_new_booking.php":
                for (int i = 0; i < bookings.length(); i++) {
                    JSONObject b = bookings.getJSONObject(i);
                    if (b.getString("status").equals("0") && contains(waker.getJSONArray("services"), b.getString("service_id"))
                            && !contains(b.optJSONArray("rejected"), wakerId)) {
                        return reply(true, "New booking", data.put(listed(b).put("base_price", b.getString("base_price"))
                                .put("mobile", customer(b).getString("mobile"))
                                .put("distance", distance(p.get("latitude"), p.get("longitude"), b))));
                    }
                }
                return reply(false, "No new booking", null);
            case "accept_booking.php":
                if (booking == null || !booking.getString("status").equals("0")) {
                    return reply(false, "Booking is no longer available", null);
                }
                booking.put("status", "1").put("waker_id", wakerId);
                return reply(true, "Booking accepted", null);
            case "reject_booking.php":
                if (booking == null) {
                    return reply(false, "Booking not found", null);
                }
                if (booking.optJSONArray("rejected") == null) {
                    booking.put("rejected", new JSONArray());
                }
                booking.getJSONArray("rejected").put(wakerId);
                return reply(true, "Booking rejected", null);
            case "booking_upcoming.php":
            case "booking_completed.php":
                String statuses = endpoint.equals("booking_upcoming.php") ? "12" : "3";
                for (int i = 0; i < bookings.length(); i++) {
                    JSONObject b = bookings.getJSONObject(i);
                    if (wakerId.equals(b.optString("waker_id")) && statuses.contains(b.getString("status"))) {
                        data.put(listed(b));
                    }
                }
                return reply(data.length() > 0, data.length() > 0 ? "Bookings" : "No booking found", data);
        }
        if (booking == null || !wakerId.equals(booking.optString("waker_id"))) {
            return reply(false, "Booking not found", null);
        }
        switch (endpoint) {
            case "booking_details.php":
                return reply(true, "Booking details", data.put(listed(booking).put("service_lat", booking.getString("lat"))
                        .put("service_log", booking.getString("lng")).put("waker_lat", waker.getString("latitude"))
                        .put("waker_log", waker.getString("longitude")).put("mobile", customer(booking).getString("mobile"))
                        .put("distance", distance(waker.getString("latitude"), waker.getString("longitude"), booking))
                        .put("base_price", booking.getString("base_price"))
                        .put("addon_services", titles(addons, booking.optJSONArray("addons")))));
            case "addon_service_add.php":
                JSONArray picked = ids(p.get("addon_service_id"));
                if (picked.length() == 0) {
                    return reply(false, "Select an add-on service", null);
                }
                JSONArray stored = booking.optJSONArray("addons") == null ? new JSONArray() : booking.getJSONArray("addons");
                for (int i = 0; i < picked.length(); i++) {
                    if (!contains(stored, picked.getString(i))) {
                        stored.put(picked.getString(i));
                    }
                }
                booking.put("addons", stored);
                return reply(true, "Add-on services added", null);
        }
        return null;
    }

    /** The fields of a booking that every booking list shows. */
    private JSONObject listed(JSONObject b) throws JSONException {
        JSONObject c = customer(b);
        return copy(b, "booking_id", "service_date", "service_time", "service_address", "status")
                .put("service_name", find(services, "id", b.getString("service_id")).getString("title"))
                .put("f_name", c.getString("f_name")).put("l_name", c.getString("l_name")).put("picture", base + "picture.png");
    }

    private JSONObject customer(JSONObject b) throws JSONException {
        return find(customers, "id", b.getString("customer_id"));
    }

    /** Great-circle distance from the given position to the booking's, in km; empty without a position. */
    private static String distance(String lat, String lng, JSONObject b) {
        try {
            double la1 = Math.toRadians(Double.parseDouble(lat)), la2 = Math.toRadians(b.getDouble("lat"));
            double dLa = la2 - la1, dLo = Math.toRadians(b.getDouble("lng") - Double.parseDouble(lng));
            double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
            return String.format(Locale.US, "%.1f km", 2 * 6371 * Math.asin(Math.sqrt(h)));
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject reply(boolean status, String message, JSONArray data) throws JSONException {
        return new JSONObject().put("status", String.valueOf(status)).put("message", message)
                .put("data", data == null ? new JSONArray() : data);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; value != null && i < list.length(); i++) {
            if (value.equals(list.optJSONObject(i).optString(key))) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.get(key));
        }
        return to;
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** "3, 7" as ["3", "7"]; blanks dropped. */
    private static JSONArray ids(String joined) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : (joined == null ? "" : joined).split(",")) {
            if (!id.trim().isEmpty()) {
                out.put(id.trim());
            }
        }
        return out;
    }

    /** The titles of the given ids, joined by ", ". */
    private static String titles(JSONArray items, JSONArray idList) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            if (contains(idList, items.getJSONObject(i).getString("id"))) {
                out.add(items.getJSONObject(i).getString("title"));
            }
        }
        return String.join(", ", out);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }
}
