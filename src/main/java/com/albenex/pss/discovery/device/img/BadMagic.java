/*
 * Exception for a magic value that matches none of the accepted values; check throws it, and the
 * message lists each expected value in 0x%08x form.
 */
package com.albenex.pss.discovery.device.img;

import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.util.ArrayUtil;

/**
 * The expected 'magic number' was not found.
 *
 */
public class BadMagic extends InvalidImageException {
    private static final long serialVersionUID = 1L;

    public BadMagic(String fileType, long[] expected, long got)
    {
        // The expected list is turned into text before formatting, so String.format fills its %08x
        // placeholder with got, e.g. "got 0x00000002".
        super(String.format("Bad " + fileType + " magic, expected " + expected(expected) + ", got 0x%08x", got));
    }

    private static String expected(long[] expected)
    {
        return StringUtil.listA("0x%08x", ", ", " or ", "", "", ArrayUtil.toObjectArray(expected));
    }

    public static void check(String fileType, long[] expected, long got)
        throws BadMagic
    {
        if (!ArrayUtil.contains(expected, got)) {
            throw new BadMagic(fileType, expected, got);
        }
    }

    public static void check(String fileType, long expected, long got)
        throws BadMagic
    {
        check(fileType, new long[] { expected }, got);
    }

}
