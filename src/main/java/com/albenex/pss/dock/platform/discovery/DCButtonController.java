/*
 * Reads physical button presses from a Linux input event device and passes them to registered
 * listeners. The constructor scans /sys/class/input for an event directory whose device name
 * matches one of the known drivers, and records that directory and its keyboard type. isAvailable
 * reports whether this worked. run then opens the matching /dev/input node, decodes each
 * fixed-length raw event into a key code and press state, maps the code to a Button through the
 * detected type, and calls the listeners on the thread executing run.
 */
package com.albenex.pss.dock.platform.discovery;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DCButtonController implements ButtonController {
    private static final Log LOG = Log.makeLog();
    /**
     * Key codes compared with the code field of each event; which Button a code means depends on
     * the keyboard type.
     */
    private static final int KEY_ENTER = 0x1c;
    private static final int BTN_1 = 0x101;
    private static final int BTN_2 = 0x102;

    /**
     * The matching event directory, or null when detection failed, which makes isAvailable false
     * and run return at once. Its file name, such as event0, also names the device node under
     * /dev/input.
     */
    private Path sysRoot;
    private KeyboardType keyboardType;

    /**
     * Each constant pairs the name expected in device/name with its own code-to-Button mapping.
     * Detection tries them in declaration order, so DC_200 is checked before DC_100 for each
     * directory.
     */
    private enum KeyboardType {
        DC_200("gpio-keys-polled") {
            @Override
            public Button buttonForCode(int code) {
                // For example, code 0x101 gives FUNCTION, 0x102 gives RESET and anything else
                // gives UNKNOWN.
                switch (code) {
                    case BTN_1:
                        return Button.FUNCTION;
                    case BTN_2:
                        return Button.RESET;
                    default:
                        return Button.UNKNOWN;
                }
            }
        },
        DC_100("1c22800.lradc") {
            @Override
            public Button buttonForCode(int code) {
                // Only KEY_ENTER is mapped here, and it becomes RESET.
                switch (code) {
                    case KEY_ENTER:
                        return Button.RESET;
                    default:
                        return Button.UNKNOWN;
                }
            }
        };

        /**
         * Constructor.
         *
         * @param driver The driver.
         */
        KeyboardType(String driver) {
            this.driver = driver;
        }

        public final String driver;

        public abstract Button buttonForCode(int code);
    }

    /**
     * Listeners are called in the order they were added; duplicates are kept, so a listener added
     * twice hears each event twice.
     */
    private List<ButtonListener> listeners = new ArrayList<>();

    /**
     * Constructor.
     */
    public DCButtonController() {
        // Detection runs only here, so a device that appears after construction is not picked up.
        detectSupportedKeyboard();
    }

    @Override
    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops at the first event directory whose name file matches; entries come in the order
     * Files.list returns them, which is not guaranteed to be sorted.
     */
    private void detectSupportedKeyboard() {
        // Scan system drivers for the supported keyboard
        Path sysClassInput = PlatformUtil.getPath("/sys/class/input");
        // Without this directory sysRoot stays null and the controller reports itself unavailable.
        if (!Files.exists(sysClassInput)) {
            LOG.error("Could not find input devices directory(" + sysClassInput + ")");
            return;
        } else {
            try {
                try (Stream<Path> stream = Files.list(sysClassInput)) {
                    for (Path sysClassInputEntry : stream.collect(Collectors.toList())) {
                        if (Files.isDirectory(sysClassInputEntry)) {
                            // Only directories named like event0 are checked; an entry such as
                            // mouse0 is skipped.
                            if (sysClassInputEntry.getFileName().toString().startsWith("event")) {
                                // Overwritten for each candidate, so it ends up null when no
                                // directory matches.
                                keyboardType = checkSupportedInputDriver(sysClassInputEntry);
                                if (keyboardType != null) {
                                    LOG.info("Detected " + keyboardType + " keyboard at " + sysClassInputEntry + ", driver " + keyboardType.driver);
                                    sysRoot = sysClassInputEntry;
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Fail silently
            }
        }

        // Reached when no directory matches or the scan throws; sysRoot is then still null,
        // because it is set only just before returning.
        LOG.error("Failed to locate a supported keyboard device");
    }

    /**
     * Returns the first type whose driver name matches, or null when none does.
     */
    private KeyboardType checkSupportedInputDriver(Path sysClassInputEvent) {
        for (KeyboardType type : KeyboardType.values()) {
            if (isKeyboardDriver(sysClassInputEvent, type.driver)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Confirm if a device is found at sysClassInputEvent with a driver matching name.
     *
     * @param sysClassInputEvent The driver directory.
     * @param name The driver name to look for.
     *
     * @return true If the driver details are found.
     */
    private boolean isKeyboardDriver(Path sysClassInputEvent, String name) {
        boolean result = false;
        Path nameFile = sysClassInputEvent.resolve("device/name");

        if (Files.exists(nameFile)) {
            try (BufferedReader reader = Files.newBufferedReader(nameFile)) {
                // A reader that reports nothing ready is handled like a read error: it is logged
                // and the result stays false.
                if (reader.ready()) {
                    // The first line must match exactly; readLine drops the line terminator, so
                    // "gpio-keys-polled" followed by a newline selects DC_200.
                    result = name.equals(reader.readLine());
                } else {
                    throw new IOException();
                }
            } catch (IOException e) {
                LOG.error("Failed to read input device driver name (" + sysClassInputEvent.getFileName() + ")");
            }
        } else {
            LOG.error("Cannot find name file for device (" + nameFile + ")");
        }

        return result;
    }

    /**
     * Listeners run synchronously. An exception other than IllegalArgumentException thrown by a
     * listener is not caught in run, so it ends run; an IllegalArgumentException is logged as a
     * parse failure instead.
     */
    private void buttonPressed(Button button) {
        for (ButtonListener listener : listeners) {
            listener.buttonPressed(button);
        }
    }

    private void buttonReleased(Button button) {
        for (ButtonListener listener : listeners) {
            listener.buttonReleased(button);
        }

    }

    @Override
    public void run() {
        if (!isAvailable()) {
            return;
        }

        // The device node shares the event directory's name, so /sys/class/input/event2 leads to
        // /dev/input/event2.
        Path device = PlatformUtil.getPath("/dev/input").resolve(sysRoot.getFileName());
        LOG.info("Using path: " + device);

        // This loop never exits normally: after the stream ends or an IO error, the device is
        // opened again on the next pass.
        while (true) {
            try {
                // Each pass opens the device and reads events of RAW_EVENT_LEN bytes until it
                // ends, so events queued together are all read.
                try (InputStream in = Files.newInputStream(device)) {
                    byte[] eventBytes = new byte[KeyboardEvent.RAW_EVENT_LEN];
                    // A short read at the end of the stream stops the inner loop, and the stream
                    // is closed.
                    while (in.readNBytes(eventBytes, 0, KeyboardEvent.RAW_EVENT_LEN) == KeyboardEvent.RAW_EVENT_LEN) {
                        try {
                            KeyboardEvent event = new KeyboardEvent(eventBytes);
                            LOG.debug(event);
                            // REPEATED events match neither case, so they reach no listener.
                            Button button = keyboardType.buttonForCode(event.code);
                            switch (event.eventType) {
                                case PRESSED:
                                    buttonPressed(button);
                                    break;
                                case RELEASED:
                                    buttonReleased(button);
                                    break;
                            }
                        } catch (IllegalArgumentException e) {
                            // KeyboardEvent rejects non-key events, such as synchronisation
                            // events, and they land here. Reading then continues.
                            LOG.warn(e, "Failed to parse input event");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Open and read failures are only logged; the outer loop then tries again.
                LOG.error(e, "Failed to open keyboard input file (%s)", device);
            } catch (IOException e) {
                LOG.warn(e, "IO error attempting to read input event");
            }
        }
    }

    // Struct input_event:
    //                                        EVENT TYPE/CODE            EVENT VALUE
    // time, between 8 or 16 bytes
    // unsigned short type, should be 1      unsigned short code         int value
    protected static class KeyboardEvent {
        /**
         * 16 bytes: 8 bytes of time, a 2-byte type, a 2-byte code and a 4-byte value.
         */
        private static final int RAW_EVENT_LEN = 16;
        private static final int STRUCT_TIMEVAL_LEN = 8;

        /**
         * Type value for key events; the constructor rejects every other type.
         */
        private static final int TYPE_EV_KEY = 1;

        public int code;
        public KeyEventType eventType;

        /**
         * Each constant's value matches the event value field: 0 for release, 1 for press, 2 for
         * repeat.
         */
        protected enum KeyEventType {
            RELEASED(0),
            PRESSED(1),
            REPEATED(2);

            private int value;

            KeyEventType(int value) {
                this.value = value;
            }

            /**
             * Any other value, such as 5, is treated as RELEASED.
             */
            public static KeyEventType get(int value) {
                for (KeyEventType ket : KeyEventType.values()) {
                    if (ket.value == value) {
                        return ket;
                    }
                }
                return RELEASED;
            }
        }


        /**
         * Constructor.
         *
         * @param bytes The data buffer.
         *
         * @throws IOException if the data stream was invalid.
         */
        public KeyboardEvent(byte[] bytes) throws IOException {
            // Fields are read in struct order. DataInputStream reads big-endian, so each field is
            // byte-reversed to obtain the little-endian value.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            dis.skip(STRUCT_TIMEVAL_LEN); // skip time
            // For example, the bytes 01 00 read as 0x0100, which reverses to 1, a key event.
            int type = Short.reverseBytes((short) dis.readUnsignedShort());
            if (type != TYPE_EV_KEY) {
                throw new IllegalArgumentException("Invalid keyboard event type (read " + type + ")");
            }
            // For example, the bytes 1C 00 give 0x1C00, which reverses to 0x1C (KEY_ENTER), while
            // 01 01 gives 0x101 (BTN_1).
            code = Short.reverseBytes((short) dis.readUnsignedShort());
            // For example, the bytes 01 00 00 00 read as 0x01000000, which reverses to 1, meaning
            // PRESSED.
            int eventTypeCode = Integer.reverseBytes(dis.readInt());
            eventType = KeyEventType.get(eventTypeCode);
        }

        @Override
        public String toString() {
            return "Keyboard Event: " + eventType + " code " + code;
        }
    }

    @Override
    public boolean isAvailable() {
        return sysRoot != null;
    }

}
