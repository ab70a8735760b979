package com.albenex.pss.discovery.device.img;

/**
 * A device image file is malformed or does not suit its use.
 */
public class InvalidImageException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidImageException(String message)
    {
        super(message);
    }
}
