package com.albenex.pss.discovery.util;

import java.util.Objects;

public class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
