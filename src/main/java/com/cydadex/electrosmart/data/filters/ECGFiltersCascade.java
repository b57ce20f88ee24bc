/*
 * Base for a filter chain applied sample by sample to ECG packets. applyFilters walks the valid
 * packets, calls the subclass's apply for each raw value using that value's index as its channel,
 * and stores the results as the packet's filtered data.
 */
package com.cydadex.electrosmart.data.filters;

import com.cydadex.electrosmart.data.ECGPacket;

import java.io.Serializable;

public abstract class ECGFiltersCascade implements Serializable {

    public abstract boolean hasFiltersSet();

    public ECGPacket[] applyFilters(ECGPacket[] sourcePackets) {

        // Null or empty input is returned unchanged. Packets are modified in place and the same
        // array is returned. Null or invalid packets, and packets without raw data, get no
        // filtered data.
        if (sourcePackets != null && sourcePackets.length != 0) {
            for (ECGPacket packet : sourcePackets) {
                if (packet != null && packet.isValid()) {
                    float data[] = packet.getRawData();
                    if (data != null) {
                        float filteredData[] = new float[data.length];

                        int j = 0;
                        while (j < data.length) {
                            filteredData[j] = apply(data[j], j);
                            j++;
                        }
                        packet.setFilteredData(filteredData);
                    }
                }
            }
        }
        return sourcePackets;
    }

    protected abstract float apply(float sampleValue, int channel);

    public abstract void resetInitialValues();
}
