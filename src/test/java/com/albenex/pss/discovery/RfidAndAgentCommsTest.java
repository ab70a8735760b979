package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.agentComms.AgentCommsManager;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.rfid.TWN4RfidReaderController;
import com.albenex.pss.dock.platform.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pss.io.netty.channel.embedded.EmbeddedChannel;
import pss.org.eclipse.jetty.client.HttpClient;

/**
 * RFID readers and agent comms through the agent logic, with a client that is logged in and keeps
 * the scans it would post.
 */
class RfidAndAgentCommsTest {

    private static final BlockingQueue<String> scans = new LinkedBlockingQueue<>();
    private static ScheduledExecutorService executor;
    private static DeviceManager devices;
    private static ExternalAgentLogicImpl logic;
    private static int usbPort;

    @BeforeAll
    static void startAgent() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            usbPort = free.getLocalPort();
        }
        PlatformUtil.init(new DefaultPlatformProvider() {
            @Override
            public int getUsbDeviceManagerPort() {
                return usbPort;
            }
        });
        executor = Executors.newSingleThreadScheduledExecutor();
        devices = new DeviceManager(executor);
        AgentConfiguration config = new AgentConfiguration("localhost", 9080, false, "abc", "123", null,
                AgentConfiguration.AgentFeedStrategy.LONG_POLL);
        ExternalAgentPollingClient scanningClient = new ExternalAgentPollingClient(null, null, executor, null, null,
                config.getApiUrl(), true, config.getApiAgentFeedStrategy(), null) {
            @Override
            public synchronized boolean isLoggedIn() {
                return true;
            }

            @Override
            public synchronized void touchAssignScan(String input) {
                scans.add(input);
            }
        };
        IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl("serial-1", executor, null, null) {
            @Override
            public String getDid() {
                return "dc-1";
            }

            @Override
            public UpgradeScheme getUpgradeScheme() {
                return UpgradeScheme.none;
            }
        };
        logic = new ExternalAgentLogicImpl("agent-1", config, null, null, dock, devices, new HttpClient(), null,
                executor, null, true) {
            {
                this.client = scanningClient;
            }
        };
    }

    @AfterAll
    static void stopAgent() {
        logic.stop();
        executor.shutdownNow();
    }

    @Test
    void twn3ReaderIsEnabledPostsScansAndShowsVerdicts() throws Exception {
        logic.startRfid();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), usbPort)) {
            Twn3 twn3 = new Twn3(socket);
            twn3.send("TWN3");
            twn3.expect(".", "v", ":v04", ":l0200", ":l0101", "c");

            twn3.send("04A1B2C3");
            twn3.expect(".");
            assertEquals("04A1B2C3", scans.poll(5, TimeUnit.SECONDS));
            updateRfidState(RfidState.SUCCESS);
            twn3.expect(":b02", ":l0200", ":l0102");
            updateRfidState(RfidState.RETURNED);
            twn3.expect(":l0200", ":l0101", "c");

            twn3.send("0077");
            twn3.expect(".");
            assertEquals("0077", scans.poll(5, TimeUnit.SECONDS));
            updateRfidState(RfidState.FAIL);
            twn3.expect(":l0204", ":l0100", ":b00", ":b00", ":b00");
        }
    }

    @Test
    void rfidConfigWithoutTheKeyItsModeNeedsIsRefused() {
        RfidReaderConfigAdto config = new RfidReaderConfigAdto();
        config.mode = 1;
        assertFalse(logic.rfidSetConfig(config, false));
        config.key = "A0A1A2A3A4A5";
        assertTrue(logic.rfidSetConfig(config, false));
    }

    @Test
    void twn4ReaderGetsTheConfiguredHighFrequencyMask() {
        EmbeddedChannel channel = new EmbeddedChannel();
        new TWN4RfidReaderController(logic, channel, executor);
        channel.outboundMessages().clear();

        RfidReaderConfigAdto config = new RfidReaderConfigAdto();
        config.highFrequencyMask = "0000000F";
        assertTrue(logic.rfidSetConfig(config, false));
        assertTrue(channel.outboundMessages().contains("MASKS 0000FFFF 0000000F\r"), channel.outboundMessages().toString());
    }

    @Test
    void agentAttachingOnTheCommsPortIsADeviceUntilItDetaches() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), AgentCommsManager.PORT)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("{\"type\":\"attach\",\"did\":\"agent-dev-1\"}");
            assertTrue(in.readLine().contains("\"serverInfo\""));
            assertEquals(List.of("agent-dev-1"), devices.getDcAgentCommsDevices().stream().map(Device::getDid).toList());
            out.println("{\"type\":\"detach\",\"did\":\"agent-dev-1\"}");
            in.readLine();
            assertEquals(List.of(), devices.getDcAgentCommsDevices());
        }
    }

    private static void updateRfidState(RfidState state) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = ExternalAgentCommandAdto.CommandType.UPDATE_RFID_STATE;
        command.rfidState = state;
        FeedEventAdto event = new FeedEventAdto();
        event.agentCommands = List.of(command);
        logic.commandsReceived(event);
    }

    /** The reader end of a USB device manager connection: answers as a TWN3 reader, keeps the commands. */
    private static class Twn3 {
        private final OutputStream out;
        private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();

        Twn3(Socket socket) throws IOException {
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            Thread thread = new Thread(() -> {
                try {
                    for (int c; (c = in.read()) != -1; ) {
                        StringBuilder command = new StringBuilder().append((char) c);
                        if (c == ':') {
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
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        void expect(String... expected) throws InterruptedException {
            for (String command : expected) {
                assertEquals(command, commands.poll(5, TimeUnit.SECONDS));
            }
        }
    }
}
