/*
 * Reads the ECG channel and threshold used for QRS detection from SharedPreferences. The
 * channelSource argument picks the keys: 0 and 1 both use the online keys, 2 uses the offline
 * keys, and any other value reads nothing and keeps the defaults. The stored channel number is
 * mapped to a Channels value through ECGPacket, so out-of-range numbers fall back to DII.
 */
package com.cydadex.electrosmart.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydadex.electrosmart.R;

import java.io.Serializable;

public class QRSChannelSettings implements Serializable
{
    public ECGPacket.Channels QRSChannel;
    public float QRSThreshold;

    public QRSChannelSettings(Context context, SharedPreferences settings, int channelSource)
    {
        QRSChannel = null;
        QRSThreshold = 0;

        // Get the channel to be used for analysis (0 and 1: online, 2: offline)
        int channelNumber = 1;  // Default channel value. CHANNEL: DII
        switch (channelSource)
        {
            case 0:
                // A stored 11 yields V6, while a stored 15 falls outside 0 to 11 and yields DII.
                channelNumber = settings.getInt(context.getString(R.string.default_qrs_channel_online), channelNumber);
                break;
            case 1:
                channelNumber = settings.getInt(context.getString(R.string.default_qrs_channel_online), channelNumber);
                break;
            case 2:
                channelNumber = settings.getInt(context.getString(R.string.default_qrs_channel_offline), channelNumber);
                break;
            default:
                break;
        }

        QRSChannel = ECGPacket.getChannelConstantFromNumber(channelNumber);

        // Used when the key is absent or the source matches no case.
        float threshold = 1.0f;
        switch (channelSource)
        {
            case 0:
                threshold = settings.getFloat(context.getString(R.string.default_qrs_threshold_online), threshold);
                break;
            case 1:
                threshold = settings.getFloat(context.getString(R.string.default_qrs_threshold_online), threshold);
                break;
            case 2:
                threshold = settings.getFloat(context.getString(R.string.default_qrs_threshold_offline), threshold);
                break;
            default:
                break;
        }

        QRSThreshold = threshold;
    }

    public QRSChannelSettings(Context context, SharedPreferences settings)
    {
        // -1 matches no case, so this always gives DII with a threshold of 1.0.
        this(context, settings, -1);
    }
}
