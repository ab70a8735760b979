// Stand-in for the maker's shared library (com.albenex.pss.util), which no registry serves: a
// small working replacement with only what the program uses (the type alone).
package com.albenex.pss.util;

import java.io.OutputStream;

/**
 * An output stream whose writes can be committed under the writer's control.
 */
public abstract class OutputStreamWithCommitControl extends OutputStream {
}
