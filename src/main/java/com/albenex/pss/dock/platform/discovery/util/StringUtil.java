package com.albenex.pss.dock.platform.discovery.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;

public class StringUtil {

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Comma list of the items' string forms, e.g. "a, b, c".
     */
    public static String cList(Collection<?> items) {
        return listA("%s", ", ", ", ", "", "", items.toArray());
    }

    /**
     * Formats each item with itemFmt and joins them with sep, using lastSep before the last one,
     * e.g. ("%s", ", ", " or ", "[", "]", {1, 2, 3}) gives "[1, 2 or 3]".
     */
    public static String listA(String itemFmt, String sep, String lastSep, String prefix, String suffix, Object[] items) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(i == items.length - 1 ? lastSep : sep);
            }
            sb.append(String.format(itemFmt, items[i]));
        }
        return sb.append(suffix).toString();
    }

    public static byte[] toUtf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The trimmed text, or null when that is empty or s is null.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
