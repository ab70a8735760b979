// Stand-in for the maker's shared library (com.albenex.pss.util), which no registry serves: a
// small working replacement with only what the program uses.
package com.albenex.pss.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtil {
    public static final Charset ASCII = StandardCharsets.US_ASCII;
}
