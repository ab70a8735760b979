/*
 * Tells whether bytes offered to an Upload were consumed or failed.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

public interface UploadCallback {

    void succeeded();

    void failed(Throwable cause);

}
