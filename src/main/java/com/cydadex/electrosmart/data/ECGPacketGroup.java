/*
 * Collects a fixed number of ECG packets in arrival order, together with QRS entries kept in a
 * SparseArray keyed by int. The shared index mPacketIndex decides where appendPacket writes next:
 * it starts at 0 in both constructors and jumps to the array length in setPackets, so a group
 * given its packets through setPackets accepts no appends. setQrsInfo shifts incoming QRS
 * positions relative to the current packet array, so packets must be set before QRS data.
 */
package com.cydadex.electrosmart.data;

import android.util.SparseArray;

public class ECGPacketGroup {
    private SparseArray<QRSInfo> mQrsInfo;
    private ECGPacket[] mPackets;
    /**
     * Next slot appendPacket fills; equals mPackets.length once the group is full.
     */
    private int mPacketIndex;


    public ECGPacketGroup(int numPackets)
    {
        mPackets = null;
        mQrsInfo = null;
        mPacketIndex = 0;

        mPackets = new ECGPacket[numPackets];
        mQrsInfo = new SparseArray<>(numPackets);
    }

    /**
     * The given array is stored as is and the index stays 0, so appendPacket overwrites it from
     * slot 0.
     */
    public ECGPacketGroup(ECGPacket[] packets)
    {
        mPackets = null;
        mQrsInfo = null;
        mPacketIndex = 0;

        mPackets = packets;
        mQrsInfo = new SparseArray<>(packets.length);
    }

    public ECGPacket[] getPackets() {
        return mPackets;
    }

    public void setPackets(ECGPacket[] packets) {
        mPackets = packets;
        // Marks the group as full, so later appendPacket calls return false.
        mPacketIndex = packets.length;
    }

    public SparseArray<QRSInfo> getQrsInfo() {
        SparseArray<QRSInfo> res = null;

        if (mQrsInfo != null) {
            res = new SparseArray<>(mQrsInfo.size());
        }

        // Returns the stored array itself, so edits by the caller change this group's QRS data.
        return mQrsInfo;
    }

    public void setQrsInfo(SparseArray<QRSInfo> qrsInfo) {
        // TODO: Ajustar vector de valores a las coordenadas de cada paquete

        // Shift each position by 100 packets while it stays inside the group
        if (qrsInfo != null) {
            for (int index = 0; index < qrsInfo.size(); index++) {
                // The stored QRSInfo objects are changed in place: with 1000 packets, Position 850
                // becomes 950, while 950 stays 950 because 1050 is not below 1000.
                if ( (qrsInfo.valueAt(index).Position + 100) < mPackets.length )
                    qrsInfo.valueAt(index).Position += 100;
            }
        }

        mQrsInfo = qrsInfo;
    }

    public boolean appendPacket(ECGPacket packet)
    {
        boolean res = false;
        // When full, the packet is dropped and false is returned.
        if (mPacketIndex < mPackets.length) {
            mPackets[mPacketIndex++] = packet;
            res = true;
        }
        return res;
    }

    public boolean hasDisconnectedElectrodes() {
        boolean res = true;

        // A null status array or any false entry counts as a disconnection; an empty packet array
        // yields false.
        for (ECGPacket packet : mPackets) {
            boolean[] status = packet.getElectrodeStatus();

            if (status == null)
                return res;

            for (boolean connected : status)
                if (!connected)
                    return res;
        }

        res = false;

        return res;
    }
}
