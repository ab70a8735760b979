package com.albenex.pss.discovery.bas.adto;

import com.albenex.pss.discovery.bas.DataType;

/**
 * The server's current BAS items, one per DataType.
 */
public class DcHashSetAdto {
    public DcHashAdto jar;
    public DcHashAdto profile;
    public DcHashAdto user;

    /**
     * A missing entry reads as an empty item (size 0), which is not downloaded.
     */
    public DcHashAdto get(DataType type) {
        DcHashAdto hash;
        switch (type) {
            case Jar:
                hash = jar;
                break;
            case Profile:
                hash = profile;
                break;
            default:
                hash = user;
        }
        return hash != null ? hash : new DcHashAdto();
    }
}
