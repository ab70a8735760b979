/*
 * Exercises device handling on one configured dock shared by all tests. It is configured once for
 * the WebSocket feed, and a WebSocket client docks HandheldDevice instances that serve files from
 * one shared folder. Commands are queued through the server's operator endpoint, and their outcome
 * is read from the dock's posted command responses. Device state is read from the posted status
 * messages. Because the dock, the folder and the posted history are shared, each test uses its own
 * device id so status searches do not match another test's device.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.client.WebSocketClient;
import standin.device.HandheldDevice;

/** J9: docked devices of a configured dock, reported to and commanded from the stand-in server. */
class DockDevicesTest {
    /**
     * Static, so JUnit gives one folder for the whole class, matching the dock built once in
     * start.
     */
    @TempDir
    static Path dir;
    static ConfiguredDock dock;
    static WebSocketClient client;
    static Path folder;

    @BeforeAll
    static void start() throws Throwable {
        dock = new ConfiguredDock(dir);
        dock.connect();
        // Every HandheldDevice lists and serves the files written here.
        folder = Files.createDirectories(dir.resolve("device"));
        client = new WebSocketClient();
        client.start();
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        dock.stop();
    }

    /** Docks the stand-in device and waits until the dock reports it connected. */
    static Session connect(String did) throws Exception {
        // The connect future must complete within 5 seconds. The device only counts as docked once
        // a CONNECTED status for it has been posted.
        Session session = client.connect(new HandheldDevice(did, folder),
                URI.create("ws://localhost:" + dock.httpPort + "/devices/websocket")).get(5, TimeUnit.SECONDS);
        awaitStatus(did, status -> status.has("status") && status.get("status").getAsString().equals("CONNECTED"));
        return session;
    }

    /** Waits for a posted status of the device that matches, and answers it. */
    static JsonObject awaitStatus(String did, Predicate<JsonObject> match) throws Exception {
        // A one-element array lets the lambda hand out the matching status.
        JsonObject[] found = new JsonObject[1];
        ConfiguredDock.await(() -> {
            // Scans every posted status message and every device status in it, returning the first
            // that has this did and matches. The wait gives up after 10 seconds.
            for (JsonElement post : dock.posted().getAsJsonArray("status")) {
                for (JsonElement status : post.getAsJsonObject().getAsJsonArray("deviceStatuses")) {
                    JsonObject device = status.getAsJsonObject();
                    if (device.get("did").getAsString().equals(did) && match.test(device)) {
                        found[0] = device;
                        return true;
                    }
                }
            }
            return false;
        }, 10);
        return found[0];
    }

    static boolean run(String command) throws Exception {
        // Queues the command, waits up to 10 s for the response carrying the queued id, and
        // answers its success flag.
        return dock.awaitResponse(dock.queue(command).get("id").getAsInt(), 10).get("success").getAsBoolean();
    }

    @Test
    void dockedDeviceIsReportedWithItsFilesUntilItLeaves() throws Exception {
        Files.writeString(folder.resolve("a.txt"), "abc");
        Session session = connect("dev-1");
        // Waits for a status with battery data, which also carries the type and the discovered
        // files. a.txt must be listed with size 3, one per byte of abc.
        JsonObject status = awaitStatus("dev-1", s -> s.has("batteryStatus"));
        assertEquals("handheld", status.get("type").getAsString());
        assertTrue(status.getAsJsonArray("discoveredFiles").toString().contains("\"name\":\"a.txt\",\"size\":3"));
        // Closing the session must produce a DISCONNECTED status whose reason is UNDOCKED.
        session.close();
        assertEquals("UNDOCKED", awaitStatus("dev-1", s -> s.has("status")
                && s.get("status").getAsString().equals("DISCONNECTED")).get("statusChangeReason").getAsString());
    }

    @Test
    void uploadPutsTheFileFromTheOffsetOnTheServer() throws Exception {
        // 300000 bytes: the first 1000 are zero and the rest are 7. The upload from offset 1000
        // must therefore equal exactly the 299000 sevens.
        byte[] video = new byte[300_000];
        Arrays.fill(video, 1000, video.length, (byte) 7);
        Files.write(folder.resolve("video.bin"), video);
        try (Session session = connect("dev-2")) {
            assertTrue(run("{\"type\":\"UPLOAD\",\"did\":\"dev-2\",\"file\":\"video.bin\",\"offset\":1000,\"url\":\"/files/dev-2\"}"));
            // The server stores the upload to /files/dev-2 as uploads/files_dev-2.
            assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), Files.readAllBytes(dock.data.resolve("uploads/files_dev-2")));
            JsonArray uploads = dock.posted().getAsJsonArray("uploads");
            // Only the last upload entry is checked, since that one belongs to this command.
            assertTrue(uploads.get(uploads.size() - 1).getAsJsonObject().get("via").isJsonPrimitive(), "through the proxy");
            // A file missing on the device must give success false.
            assertFalse(run("{\"type\":\"UPLOAD\",\"did\":\"dev-2\",\"file\":\"missing.bin\",\"url\":\"/files/missing\"}"));
        }
    }

    @Test
    void deletedFileIsGoneAndReportedDeleted() throws Exception {
        Files.writeString(folder.resolve("old.txt"), "old");
        try (Session session = connect("dev-3")) {
            assertTrue(run("{\"type\":\"DELETE_FILE\",\"did\":\"dev-3\",\"file\":\"old.txt\"}"));
            // By the time the command succeeds, the file is gone from the device folder. A later
            // status must list exactly old.txt as deleted.
            assertFalse(Files.exists(folder.resolve("old.txt")));
            awaitStatus("dev-3", s -> s.getAsJsonArray("deletedFiles").toString().equals("[\"old.txt\"]"));
        }
    }

    @Test
    void assignUnassignAndIdleCompleteAndAnUnknownDeviceFails() throws Exception {
        try (Session session = connect("dev-4")) {
            assertTrue(run("{\"type\":\"ASSIGN\",\"did\":\"dev-4\",\"metadata\":{\"userId\":\"u-1\"},\"touchAssigning\":true}"));
            assertTrue(run("{\"type\":\"UNASSIGN\",\"did\":\"dev-4\"}"));
            assertTrue(run("{\"type\":\"DEVICE_IDLE\",\"did\":\"dev-4\"}"));
            // A did that never docked must fail.
            assertFalse(run("{\"type\":\"DEVICE_IDLE\",\"did\":\"nobody\"}"));
        }
    }

    @Test
    void devagentOpenAnswersForAListedDevice() throws Exception {
        // PUT /update lists a pss device in dev_agent mode with its interface address. Opening it
        // must answer that address, the server port and the agent key abc. pss-2, which was never
        // listed, must get 400.
        assertEquals(200, dock.send("PUT", "/update", "{\"devices\":[{\"did\":\"pss-1\",\"type\":\"pss\",\"mode\":\"dev_agent\","
                + "\"shortId\":\"P1\",\"interfaceIpAddress\":\"10.1.2.3\"}]}").statusCode());
        HttpResponse<String> open = dock.send("POST", "/devagent/open", "{\"did\":\"pss-1\"}");
        assertEquals(200, open.statusCode());
        JsonObject answer = JsonParser.parseString(open.body()).getAsJsonObject();
        assertEquals(List.of("10.1.2.3", dock.serverPort, "abc"), List.of(answer.get("connectHost").getAsString(),
                answer.get("serverPort").getAsInt(), answer.get("apiKey").getAsString()));
        assertEquals(400, dock.send("POST", "/devagent/open", "{\"did\":\"pss-2\"}").statusCode());
    }

    @Test
    void legacyDeviceThatIsNotForwardedIsReportedInError() throws Exception {
        // A legacy device with forwarding off must be reported in ERROR, with discovery mode
        // agent.
        assertEquals(200, dock.send("PUT", "/update", "{\"devices\":[{\"did\":\"pss-L\",\"type\":\"pss\",\"mode\":\"legacy\","
                + "\"forwarding\":false}]}").statusCode());
        JsonObject status = awaitStatus("pss-L", s -> s.has("status"));
        assertEquals("ERROR", status.get("status").getAsString());
        assertEquals("agent", status.getAsJsonObject("discovery").get("mode").getAsString());
    }
}
