/*
 * Starts a Jetty server with DeviceWebSocketServlet on an ephemeral port and docks HandheldDevice
 * clients over WebSocket, each serving the shared temporary folder. It then drives the resulting
 * DeviceController through file reads, cancellation, a delete after disconnect, and assign,
 * unassign and idle. A DevicesListener turns manager callbacks into strings on a shared queue, and
 * connect() waits for the matching connected event, so tests observe docking and undocking in
 * order. Setup runs once: dev-1 is docked in dock() and shared through the static device field,
 * while the disconnect test docks its own dev-2.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceController.OnComplete;
import com.albenex.pss.discovery.device.DeviceController.OnError;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.server.ServerConnector;
import pss.org.eclipse.jetty.servlet.ServletContextHandler;
import pss.org.eclipse.jetty.servlet.ServletHolder;
import pss.org.eclipse.jetty.util.BufferUtil;
import pss.org.eclipse.jetty.util.Callback;
import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.client.WebSocketClient;
import pss.org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import standin.device.HandheldDevice;

/**
 * Docked devices on the device WebSocket of a local Jetty server, played by the stand-in device
 * serving a temporary folder.
 */
@Timeout(20)
class DeviceWebSocketServletTest {

    /**
     * Static so one folder lasts for the whole class and every docked device serves the same
     * files.
     */
    @TempDir
    static Path folder;
    /**
     * 100,000 bytes filled in dock() with (byte)(i * 7), a varying pattern so most offset errors
     * show up as mismatched bytes.
     */
    private static final byte[] VIDEO = new byte[100_000];
    /**
     * Filled by the listener and polled by tests; an event left unconsumed by one test would be
     * seen first by the next.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private static ScheduledExecutorService executor;
    private static DeviceManager devices;
    private static Server server;
    private static WebSocketClient client;
    private static DeviceController device;

    @BeforeAll
    static void dock() throws Exception {
        for (int i = 0; i < VIDEO.length; i++) {
            VIDEO[i] = (byte) (i * 7);
        }
        Files.write(folder.resolve("video.bin"), VIDEO);
        // One single-thread scheduler serves both the device manager and the servlet.
        executor = Executors.newSingleThreadScheduledExecutor();
        devices = new DeviceManager(executor);
        devices.addListener(new DevicesListener() {
            @Override
            public void deviceConnected(Device device) {
                events.add("connected " + device.getDid() + " " + device.getType() + " " + device.hasDeviceManager());
            }

            @Override
            public void deviceDisconnected(Device device, ExternalAgentDeviceStatusChangeReason reason) {
                events.add("disconnected " + device.getDid() + " " + reason);
            }

            @Override
            public void chargeStatusUpdated(Device device, BatteryStatus status) {
                events.add("battery " + device.getDid() + " " + status.level);
            }

            @Override
            public void discoveryResponseUpdated(Device device) {
                events.add("updated " + device.getDid());
            }
        });
        // Port 0 picks a free port, read back in connect() from the first connector.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new DeviceWebSocketServlet(devices, executor)), "/devices/websocket");
        // Adds Jetty's WebSocket support to the context, which has to happen before the server
        // starts.
        JettyWebSocketServletContainerInitializer.configure(context, null);
        server.setHandler(context);
        server.start();
        client = new WebSocketClient();
        client.start();
        connect("dev-1");
        // Looked up only after connect() has seen the connected event, so the controller exists by
        // then.
        device = devices.getDeviceByDid("dev-1");
    }

    @AfterAll
    static void undock() throws Exception {
        client.stop();
        server.stop();
        executor.shutdownNow();
    }

    private static Session connect(String did) throws Exception {
        // Each call opens a new WebSocket to the servlet, with a HandheldDevice of the given did
        // serving the shared folder.
        URI uri = URI.create("ws://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/devices/websocket");
        Session session = client.connect(new HandheldDevice(did, folder), uri).get(5, TimeUnit.SECONDS);
        // The connected event must be the next one queued, reporting type handheld and a device
        // manager present.
        assertEquals("connected " + did + " handheld true", events.poll(5, TimeUnit.SECONDS));
        return session;
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // Caps any single wait at five seconds, well inside the class-wide 20-second timeout.
        return future.get(5, TimeUnit.SECONDS);
    }

    /** True when the request completed, false when it failed. */
    private static boolean outcome(BiConsumer<OnComplete, OnError> request) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The request gets a completion and an error callback; whichever fires first decides the
        // future, as later complete calls are ignored.
        request.accept(() -> result.complete(true), () -> result.complete(false));
        return await(result);
    }

    private static CancellableContentProvider getFile(String file, long offset) throws Exception {
        CompletableFuture<CancellableContentProvider> started = new CompletableFuture<>();
        // The success callback receives the content provider once the transfer starts; the error
        // callback completes the future with null instead.
        device.getFile(file, offset, null, started::complete, () -> started.complete(null));
        return await(started);
    }

    /** Takes the content as an HTTP request would, chunk by chunk, to its end. */
    private static byte[] read(CancellableContentProvider content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<ByteBuffer> chunks = content.iterator();
        while (chunks.hasNext()) {
            ByteBuffer chunk = chunks.next();
            // A null chunk means no data is ready yet, so the loop waits a millisecond and asks
            // again rather than ending.
            if (chunk == null) {
                Thread.sleep(1);
                continue;
            }
            // Each chunk is copied out, then acknowledged through the iterator, which also
            // implements Jetty's Callback, as an HTTP sender would acknowledge a written chunk.
            out.write(BufferUtil.toArray(chunk));
            ((Callback) chunks).succeeded();
        }
        return out.toByteArray();
    }

    @Test
    void disconnectedDeviceIsGoneAndItsRequestsFail() throws Exception {
        // note.txt lives in the shared folder, so the failed delete below can be checked against
        // the real file.
        Files.writeString(folder.resolve("note.txt"), "hello");
        Session session = connect("dev-2");
        DeviceController controller = devices.getDeviceByDid("dev-2");

        // Closing the device's session counts as undocking, reported with reason UNDOCKED.
        session.close();
        assertEquals("disconnected dev-2 UNDOCKED", events.poll(5, TimeUnit.SECONDS));
        assertNull(devices.getDeviceByDid("dev-2"));
        // The controller obtained before the disconnect now reports failure instead of deleting.
        assertFalse(outcome((ok, error) -> controller.deleteFile("note.txt", ok, error)));
        assertTrue(Files.exists(folder.resolve("note.txt")));
    }

    @Test
    void fileIsReadFromTheOffset() throws Exception {
        // Reading from an offset equal to the file length (100,000) yields an empty body, not an
        // error.
        assertEquals(0, read(getFile("video.bin", VIDEO.length)).length);
    }

    @Test
    void cancelledReadStopsAndLaterRequestsAreAnswered() throws Exception {
        CancellableContentProvider content = getFile("video.bin", 0);
        // Cancelling before any chunk is read marks the provider as failed.
        content.cancel();
        assertTrue(content.isFailed());
        CompletableFuture<List<ExternalAgentFileAdto>> files = new CompletableFuture<>();
        device.listFiles(false, files::complete);
        // The device still answers a listing after the cancelled transfer.
        assertTrue(await(files).stream().anyMatch(f -> f.name.equals("video.bin")));
        // Offset 99,000 returns only the last 1,000 bytes, matching VIDEO from there to its end.
        assertArrayEquals(Arrays.copyOfRange(VIDEO, 99_000, VIDEO.length), read(getFile("video.bin", 99_000)));
    }

    @Test
    void assignUnassignAndIdleComplete() throws Exception {
        ExternalAgentDeviceMetadataAdto metadata = new ExternalAgentDeviceMetadataAdto();
        metadata.userId = "u-7";
        // assign with userId u-7 must complete, and readMetadata must then return that user.
        assertTrue(outcome((ok, error) -> device.assign(metadata, true, ok, error)));
        CompletableFuture<ExternalAgentDeviceMetadataAdto> assigned = new CompletableFuture<>();
        device.readMetadata(assigned::complete);
        assertEquals("u-7", await(assigned).userId);

        assertTrue(outcome((ok, error) -> device.unassign(ok, error)));
        CompletableFuture<ExternalAgentDeviceMetadataAdto> unassigned = new CompletableFuture<>();
        device.readMetadata(unassigned::complete);
        // After unassign the device reports no metadata at all, null rather than an empty object.
        assertNull(await(unassigned));
        // idle takes only a completion callback, so the error half of the pair goes unused.
        assertTrue(outcome((ok, error) -> device.idle(ok)));
    }
}
