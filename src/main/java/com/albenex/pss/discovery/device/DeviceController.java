package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.util.List;
import java.util.function.Consumer;

/**
 * The dock's side of one connected device: its files, metadata, battery and assignment. A
 * request answers through its callbacks at most once, on the dock's executor; one made after the
 * device has gone fails.
 */
public interface DeviceController {

    Device getDevice();

    String getDid();

    /**
     * The battery state last reported by the device; null until it reports one.
     */
    BatteryStatus getBatteryStatus();

    /**
     * Rescan asks the device to look at its storage again before it answers. A failed listing
     * gives an empty list.
     */
    void listFiles(boolean rescan, Consumer<List<ExternalAgentFileAdto>> onFiles);

    /**
     * A failed read gives null.
     */
    void readMetadata(Consumer<ExternalAgentDeviceMetadataAdto> onMetadata);

    /**
     * Reads the file from offset; a null length reads to its end. The content is handed over as
     * soon as the device starts to send it.
     */
    void getFile(String file, long offset, Long length, OnUploadStarted onUploadStarted, OnError onError);

    void deleteFile(String file, OnComplete onComplete, OnError onError);

    void assign(ExternalAgentDeviceMetadataAdto metadata, boolean advertise, OnComplete onComplete, OnError onError);

    void unassign(OnComplete onComplete, OnError onError);

    /**
     * Only success is reported.
     */
    void idle(OnComplete onComplete);

    interface OnComplete {
        void onComplete();
    }

    interface OnError {
        void onError();
    }

    interface OnUploadStarted {
        void onUploadStarted(CancellableContentProvider content);
    }
}
