package com.albenex.pss.discovery.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * The items of a that are not in b, in a's order and without duplicates.
     */
    public static <T> Set<T> subtract(Collection<T> a, Collection<T> b) {
        Set<T> result = new LinkedHashSet<>(a);
        result.removeAll(b);
        return result;
    }
}
