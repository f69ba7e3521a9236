/*
 * Tests TDASDK against a local HTTP server that plays the analytics endpoint: each flush should
 * POST one JSON batch to /sync, and the server hands the body to the test through a queue. The
 * tests cover the open-game event from quickInit, account tagging, the parsing of game event
 * strings, and a failed send that reports an error and keeps its events.
 */
package com.caldario.shushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TDASDKTest {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sync", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // Queued once answered, so the test can't stop the server before the client reads it.
            received.add(body);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The account flags are process-wide: each test starts logged out.
        TDASDK.quickLogout();
        // quickInit queues step_open_game, so the first batch of every test starts with it.
        TDASDK.quickInit(RuntimeEnvironment.getApplication(), "app1", url);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // Flushes and gives the events of the batch that arrives, by name.
    private List<JSONObject> flushed(String name) throws Exception {
        TDASDK.flush();
        // Waits up to 10 seconds because the send happens on another thread; every batch must
        // carry the app id given at init.
        JSONObject body = new JSONObject(received.poll(10, TimeUnit.SECONDS));
        assertEquals("app1", body.getString("#app_id"));
        JSONArray data = body.getJSONArray("data");
        List<JSONObject> events = new ArrayList<>();
        for( int i = 0; i < data.length(); i++ ) {
            if( name == null || name.equals(data.getJSONObject(i).optString("#event_name")) ) {
                events.add(data.getJSONObject(i));
            }
        }
        return events;
    }

    @Test
    public void quickInitSendsOpenGameOnce() throws Exception {
        assertEquals(1, flushed(TDASDK.STEP_OPEN_GAME).size());
        // A second open-game step adds nothing, so the next batch holds only marker.
        TDASDK.trackGameStep(TDASDK.STEP_OPEN_GAME);
        TDASDK.track("marker", null);
        assertEquals(List.of("marker"), names(flushed(null)));
    }

    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for( JSONObject event : events ) {
            names.add(event.optString("#event_name"));
        }
        return names;
    }

    @Test
    public void userAccountMarksEventsUntilLogout() throws Exception {
        TDASDK.setupUserAccount("g1", "42", "u7");
        TDASDK.track("e", null);
        TDASDK.quickLogout();
        TDASDK.track("e", null);
        // An account id of "0" with an empty user id counts as no account.
        TDASDK.setupUserAccount("g1", "0", "");
        TDASDK.track("e", null);
        List<JSONObject> events = flushed("e");

        assertEquals("g1_42", events.get(0).getString("#account_id"));
        assertEquals("u7", events.get(0).getJSONObject("properties").getString("user_id"));
        // Putting a null value into a JSONObject removes the key, so a logged-out event has no
        // #account_id or user_id field at all.
        assertFalse(events.get(1).has("#account_id"));
        assertFalse(events.get(1).getJSONObject("properties").has("user_id"));
        assertFalse(events.get(2).has("#account_id"));
    }

    @Test
    public void gameEventIsParsedIntoItsType() throws Exception {
        TDASDK.trackGameEvent("event_string_type:step_change_prof, prof:3, sex:2");
        // "prof:3:x" does not split into two parts and is dropped, so both default to "1".
        TDASDK.trackGameEvent("event_string_type:step_change_prof, prof:3:x, sex:2");
        TDASDK.trackGameEvent("event_string_type:step_upgrade");
        // A repeated step_upgrade is recorded only once.
        TDASDK.trackGameEvent("event_string_type:step_upgrade");
        // A string with no event_string_type records no event.
        TDASDK.trackGameEvent("prof:3, sex:2");
        List<JSONObject> events = flushed(null);

        assertEquals(List.of("step_open_game", "step_change_prof", "step_change_prof", "step_upgrade"), names(events));
        // prof is sent as profession_id, values stay strings, and these two keys are the only
        // properties.
        assertEquals("{\"profession_id\":\"3\",\"sex\":\"2\"}", events.get(1).getString("properties"));
        assertEquals("{\"profession_id\":\"1\",\"sex\":\"1\"}", events.get(2).getString("properties"));
    }

    @Test
    public void failedFlushReportsErrorAndKeepsEvents() throws Exception {
        String deadUrl;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try ends, so nothing listens on that port and the
            // connection is refused.
            deadUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // init only swaps the server url; step_open_game from setup is still queued and is what
        // fails to send.
        TDASDK.init(RuntimeEnvironment.getApplication(), "app1", deadUrl);
        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        TDASDK.registerErrorCallback((code, msg, ext) -> errors.add(code + " " + ext));
        TDASDK.flush();
        // No HTTP status arrived, so the code stays -1 and ext is the last url tried.
        assertEquals("-1 " + deadUrl + "/sync", errors.poll(10, TimeUnit.SECONDS));

        TDASDK.init(RuntimeEnvironment.getApplication(), "app1", url);
        // The failed batch was put back, so the live server still gets step_open_game exactly
        // once.
        assertEquals(1, flushed(TDASDK.STEP_OPEN_GAME).size());
    }
}
