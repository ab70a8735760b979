/*
 * Drives a configured dock over loopback sockets. Reader plays an RFID reader on the USB device
 * manager port, and a raw socket plays an agent on AgentCommsManager.PORT. One ConfiguredDock is
 * connected before all tests and stopped after them, so the tests share its command queue and the
 * data it has posted. Tests queue commands on the dock and check the exact command strings the
 * reader receives, or poll the dock's posted data through awaitScan and agentStatus.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.agentComms.AgentCommsManager;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J10, J11, J13: RFID readers on the USB device port and agents on the comms port of a dock
 * configured against the stand-in server, with the RFID commands queued untargeted (no did).
 */
class RfidAndAgentCommsTest {

    @TempDir
    static Path dir;
    /**
     * Shared by every test; built in connect and stopped in stop.
     */
    static ConfiguredDock dock;

    @BeforeAll
    static void connect() throws Throwable {
        dock = new ConfiguredDock(dir);
        dock.connect();
    }

    @AfterAll
    static void stop() throws Exception {
        dock.stop();
    }

    @Test
    void twn3ReaderIsEnabledPostsScansAndShowsVerdicts() throws Exception {
        // Constructing the Reader sends "TWN3" as its name, which starts the dock's setup sequence
        // checked next.
        try (Reader twn3 = new Reader("TWN3")) {
            // Reader answers "v" with "MultiISO 1.20" and each ":" command with "S", so the dock
            // can move on through this sequence.
            twn3.expect(".", "v", ":v04", ":l0200", ":l0101", "c");

            // A tag id sent as a reader line is acknowledged with "." and must then show up in the
            // touchAssignScan post.
            twn3.send("04A1B2C3");
            twn3.expect(".");
            awaitScan("04A1B2C3");
            // Queued with no did, so the dock itself picks the reader to apply the verdict to.
            dock.queue("{\"type\":\"UPDATE_RFID_STATE\",\"rfidState\":\"SUCCESS\"}");
            twn3.expect(":b02", ":l0200", ":l0102");
            dock.queue("{\"type\":\"UPDATE_RFID_STATE\",\"rfidState\":\"RETURNED\"}");
            twn3.expect(":l0200", ":l0101", "c");
            // Re-armed while already waiting for a tag: it goes on waiting.
            dock.awaitResponse(dock.queue("{\"type\":\"UPDATE_RFID_STATE\",\"rfidState\":\"RETURNED\"}").get("id").getAsInt(), 10);

            // Waiting for the response above, rather than expecting commands, lets this strict
            // expect(".") show that no command was sent for the repeated RETURNED.
            twn3.send("0077");
            twn3.expect(".");
            awaitScan("0077");
            dock.queue("{\"type\":\"UPDATE_RFID_STATE\",\"rfidState\":\"FAIL\"}");
            // FAIL ends with three ":b00" commands after the two light commands.
            twn3.expect(":l0204", ":l0100", ":b00", ":b00", ":b00");
        }
    }

    /** A mode that needs a key is refused without one; a good config is kept encrypted and reaches the reader. */
    @Test
    void rfidConfigIsValidatedWrittenAndApplied() throws Throwable {
        try (Reader twn4 = new Reader("TWN4")) {
            // Skips the TWN4 setup commands, whose exact form this test does not pin.
            twn4.await("SEARCH");
            // Mode 1 with no key must be answered with success false.
            int bad = dock.queue("{\"type\":\"SET_RFID_CONFIG\",\"rfidConfig\":{\"mode\":1}}").get("id").getAsInt();
            assertFalse(dock.awaitResponse(bad, 20).get("success").getAsBoolean());

            int good = dock.queue("{\"type\":\"SET_RFID_CONFIG\",\"rfidConfig\":{\"mode\":1,\"key\":\"A0A1A2A3A4A5\","
                    + "\"highFrequencyMask\":\"0000000F\"}}").get("id").getAsInt();
            assertTrue(dock.awaitResponse(good, 20).get("success").getAsBoolean());
            twn4.await("MODE mode1 A0A1A2A3A4A5");
            // The reader receives 0000FFFF ahead of the configured mask 0000000F.
            twn4.await("MASKS 0000FFFF 0000000F");
            // The stored file is read back through the dock's key-gen decryption, and its plain
            // text must carry the key.
            try (InputStream in = dock.dock.getKeyGenEncryptedInputStream(dock.root.resolve("data/pss/rfid-config.1"))) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"key\":\"A0A1A2A3A4A5\""));
            }
        }
    }

    @Test
    void agentAttachingOnTheCommsPortIsADeviceUntilItDetaches() throws Exception {
        // Connects as an agent would; closing the socket ends the connection even if an assertion
        // fails.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), AgentCommsManager.PORT)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("{\"type\":\"attach\",\"did\":\"agent-dev-1\"}");
            // The attach is answered with one line that carries serverInfo.
            assertTrue(in.readLine().contains("\"serverInfo\""));
            // Polls for up to 10 seconds until the posted status shows the agent as connected.
            ConfiguredDock.await(() -> "CONNECTED".equals(agentStatus()), 10);
            out.println("{\"type\":\"detach\",\"did\":\"agent-dev-1\"}");
            // The reply to detach is read and discarded, so the stream stays in step with the
            // dock.
            in.readLine();
            ConfiguredDock.await(() -> "DISCONNECTED".equals(agentStatus()), 10);
        }
    }

    private static void awaitScan(String input) throws Exception {
        // String.valueOf turns a missing post into "null", so the poll keeps waiting instead of
        // throwing.
        ConfiguredDock.await(() -> String.valueOf(dock.posted().get("touchAssignScan")).contains("\"input\":\"" + input + "\""), 10);
    }

    /** The status last posted for the agent device, if it was posted as a dcAgentComms device. */
    private static String agentStatus() throws Exception {
        // Every posted status entry is scanned in order, so the last matching one wins; null if
        // none matched.
        String status = null;
        for (JsonElement posted : dock.posted().getAsJsonArray("status")) {
            JsonArray devices = posted.getAsJsonObject().getAsJsonArray("deviceStatuses");
            // Status posts without deviceStatuses are skipped by the null check.
            for (int i = 0; devices != null && i < devices.size(); i++) {
                JsonObject device = devices.get(i).getAsJsonObject();
                if (device.get("did").getAsString().equals("agent-dev-1") && device.get("type").getAsString().equals("dcAgentComms")) {
                    status = device.get("status").getAsString();
                }
            }
        }
        return status;
    }

    /**
     * The reader end of a USB device manager connection: names the reader, keeps the dock's
     * commands (one character, or ":" or a capital letter up to a carriage return) and answers
     * as a TWN3 reader does.
     */
    private static class Reader implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body, so the socket is connected before
         * the thread starts reading.
         */
        private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), PlatformUtil.getUsbDeviceManagerPort());
        private final OutputStream out = socket.getOutputStream();
        private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();

        Reader(String type) throws IOException {
            InputStream in = socket.getInputStream();
            // Each byte starts a command. A ':' or a capital letter reads on up to '\r', so
            // ":l0200\r" gives ":l0200", while "c" or "v" stands alone.
            Thread thread = new Thread(() -> {
                try {
                    for (int c; (c = in.read()) != -1; ) {
                        StringBuilder command = new StringBuilder().append((char) c);
                        if (c == ':' || Character.isUpperCase(c)) {
                            // Stopping on -1 as well ends a command cut short by a closed stream;
                            // the outer read then sees -1 and the loop ends.
                            while ((c = in.read()) != '\r' && c != -1) {
                                command.append((char) c);
                            }
                        }
                        commands.add(command.toString());
                        if (command.charAt(0) == 'v') {
                            send("MultiISO 1.20");
                        } else if (command.charAt(0) == ':') {
                            send("S");
                        }
                    }
                } catch (IOException e) {
                    // connection closed
                }
            });
            // A daemon thread does not keep the JVM alive; it ends when close makes the read fail
            // or return -1.
            thread.setDaemon(true);
            thread.start();
            // The type is sent only after the thread is running, so the dock's first commands are
            // already read and answered.
            send(type);
        }

        /**
         * Synchronized because the reading thread sends replies while the test thread sends scans,
         * and lines must not interleave.
         */
        synchronized void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        void expect(String... expected) throws InterruptedException {
            for (String command : expected) {
                // A command that does not arrive within 5 seconds polls as null and fails the
                // comparison.
                assertEquals(command, commands.poll(5, TimeUnit.SECONDS));
            }
        }

        /** Skips commands up to the given one. */
        void await(String expected) throws InterruptedException {
            // Polls until the expected command; a null after a 5-second timeout fails with "no "
            // and that command.
            for (String command; !expected.equals(command = commands.poll(5, TimeUnit.SECONDS)); ) {
                assertTrue(command != null, "no " + expected);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
