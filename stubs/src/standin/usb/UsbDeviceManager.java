/*
 * Stands in for the dock's USB device manager with a TWN3 RFID reader plugged in. It connects to
 * the dock controller's USB device port, names the reader ("TWN3"), answers the dock's reader
 * commands as the reader does (the version string to "v", "S" to each ":" command) and, while the
 * reader is reading, presents a tag for each line typed on stdin (the line is the tag id).
 *
 * Run: java standin.usb.UsbDeviceManager [host [port]]   (default localhost 9013)
 */
package standin.usb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UsbDeviceManager {

    private static final String VERSION = "MultiISO 1.20";
    private static final Map<String, String> LEDS = Map.of("01", "green", "02", "red");
    private static final Map<String, String> LED_FUNCTIONS = Map.of(
            "00", "off", "01", "on", "02", "blink", "03", "toggle", "04", "blink fast");
    private static final Map<String, String> BEEPS = Map.of("00", "low", "01", "high", "02", "success",
            "03", "fail", "04", "none", "05", "low long", "06", "high long");

    private final OutputStream out;
    private boolean reading;

    private UsbDeviceManager(OutputStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9013;
        try (Socket socket = new Socket(host, port)) {
            UsbDeviceManager manager = new UsbDeviceManager(socket.getOutputStream());
            manager.send("TWN3");
            System.out.println("Reader connected to " + host + ":" + port + "; type a tag id to present it");
            Thread stdin = new Thread(() -> {
                try {
                    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = console.readLine()) != null; ) {
                        if (!line.isBlank()) {
                            manager.present(line.trim());
                        }
                    }
                } catch (IOException e) {
                    System.out.println("stdin closed: " + e);
                }
            });
            stdin.setDaemon(true);
            stdin.start();
            manager.serve(socket.getInputStream());
        }
        System.out.println("Dock closed the connection");
    }

    /**
     * Commands are one character, or ":" followed by the command and a carriage return.
     */
    private void serve(InputStream in) throws IOException {
        for (int c; (c = in.read()) != -1; ) {
            if (c == ':') {
                StringBuilder command = new StringBuilder();
                while ((c = in.read()) != -1 && c != '\r') {
                    command.append((char) c);
                }
                System.out.println("dock> :" + command + describe(command.toString()));
                send("S");
            } else if (c == 'v') {
                System.out.println("dock> v (version)");
                send(VERSION);
            } else if (c == 'c') {
                System.out.println("dock> c (reading: type a tag id)");
                setReading(true);
            } else if (c == '.') {
                System.out.println("dock> . (stop)");
                setReading(false);
            }
        }
    }

    private static String describe(String command) {
        if (command.length() == 5 && command.charAt(0) == 'l') {
            return " (LED " + LEDS.get(command.substring(1, 3)) + " " + LED_FUNCTIONS.get(command.substring(3)) + ")";
        } else if (command.length() == 3 && command.charAt(0) == 'b') {
            return " (beep " + BEEPS.get(command.substring(1)) + ")";
        }
        return "";
    }

    private synchronized void setReading(boolean reading) {
        this.reading = reading;
    }

    private synchronized void present(String id) throws IOException {
        if (reading) {
            reading = false;
            send(id);
        } else {
            System.out.println("Reader is not reading, tag " + id + " not seen");
        }
    }

    private synchronized void send(String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
