package com.albenex.pss.discovery.device.img;

/**
 * A length is out of range or does not match the data.
 */
public class BadLength extends InvalidImageException {
    private static final long serialVersionUID = 1L;

    public BadLength(String message)
    {
        super(message);
    }

    /**
     * Returns the length as an int, throwing if it is negative or above Integer.MAX_VALUE.
     */
    public static int checkInt(String what, long length)
        throws BadLength
    {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new BadLength(what + " length out of range: " + length);
        }
        return (int) length;
    }

    public static void checkEq(String what, long expected, long got)
        throws BadLength
    {
        if (expected != got) {
            throw new BadLength(what + " length mismatch, expected " + expected + ", got " + got);
        }
    }
}
