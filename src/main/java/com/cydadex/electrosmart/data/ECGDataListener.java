/*
 * Callbacks that ECGDataHandler makes when device variables are parsed or a batch is appended.
 */
package com.cydadex.electrosmart.data;

public interface ECGDataListener {
    void coreVariablesUpdated(ECGDevice ecgDevice);
    void prodVariablesUpdated(ECGDevice ecgDevice);
    void dataBufferFull(ECGPacketGroup ecgDataPacketGroup);
}
