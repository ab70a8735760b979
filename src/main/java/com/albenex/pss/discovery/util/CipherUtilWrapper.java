package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.filestore.AesCtrFileStoreDriver;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.filestore.PlainFileStoreDriver;

/**
 * Instance access to the encryption set up by CipherUtil.init, for code handed a BasLogic.
 */
public class CipherUtilWrapper {
    private static final CipherUtilWrapper INSTANCE = new CipherUtilWrapper();

    public static CipherUtilWrapper getInstance() {
        return INSTANCE;
    }

    /** A new driver over local files that encrypts with the key given to CipherUtil.init. */
    public FileStoreDriver driver() {
        return new AesCtrFileStoreDriver(new PlainFileStoreDriver(), CipherUtil.getKey());
    }
}
