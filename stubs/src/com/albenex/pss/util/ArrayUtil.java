// Stand-in for the maker's shared library (com.albenex.pss.util), which no registry serves: a
// small working replacement with only what the program uses.
package com.albenex.pss.util;

public class ArrayUtil {

    public static boolean contains(long[] array, long value) {
        for (long v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public static Object[] toObjectArray(long[] array) {
        Object[] objects = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            objects[i] = array[i];
        }
        return objects;
    }
}
