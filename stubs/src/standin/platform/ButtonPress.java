/*
 * Stand-in for a finger on the dock's RESET button: writes a press, and after the given seconds a
 * release, as Linux input events into the stand-in platform's button FIFO.
 * Usage: ButtonPress <dock-root> <seconds held>
 */
package standin.platform;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ButtonPress {
    private static final int EV_KEY = 1;
    private static final int BTN_2 = 0x102;

    public static void main(String[] args) throws Exception {
        Path fifo = Paths.get(args[0], "dev", "input", "event0");
        write(fifo, 1);
        Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
        write(fifo, 0);
    }

    private static void write(Path fifo, int value) throws Exception {
        try (OutputStream out = Files.newOutputStream(fifo)) {
            out.write(event(value));
        }
    }

    /** One RESET key event as the FIFO carries it: value 1 pressed, 0 released. */
    public static byte[] event(int value) {
        ByteBuffer event = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        event.putLong(System.currentTimeMillis() / 1000).putShort((short) EV_KEY).putShort((short) BTN_2).putInt(value);
        return event.array();
    }
}
