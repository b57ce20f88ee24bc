package com.cydadex.electrosmart.data;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * ECGPacket
 *
 * Represents the data contained on a ECG packet.
 * Each ECG packet is a 1x8 array containing channel data where:
 *  * [0]: Channel 1
 *  * [1]: Channel 2
 *  * [2]: Channel 3 (V1)
 *  * [3]: Channel 4 (V2)
 *  * [4]: Channel 5 (V3)
 *  * [5]: Channel 6 (V4)
 *  * [6]: Channel 7 (V5)
 *  * [7]: Channel 8 (V6)
 */
public class ECGPacket {
    /**
     * A float array representing the data on a packet, already multiplied by the gain.
     */
    protected float[] mData;

    /**
     * A float array representing the filtered data on a packet.
     * Currently a copy of the raw data.
     */
    protected float[] mFilteredData;

    /**
     * A boolean array indicating the status of each electrode.
     */
    protected boolean[] mElectrodesStatus;

    /**
     * A boolean indicating if this ECG packet carry valid and/or complete information
     * or not.
     *
     * Packets built from data start as valid, while the dummy constructor
     * and a constructor given no data mark the packet as not valid.
     */
    protected boolean mIsValid = true;

    /**
     * A dummy constructor of this object.
     * Initializes all variables and marks the packet as not valid. Use with caution
     */
    public ECGPacket()
    {
        // Leaves every array null, so getDataByChannel returns Float.MAX_VALUE and
        // getNumberOfChannels returns 0 for this packet.
        mData = null;
        mFilteredData = null;
        mElectrodesStatus = null;
        mIsValid = false;
    }

    /**
     * The main class constructor.
     * If no data is given, the packet is left empty and marked as not valid.
     *
     * @param data A float array containing the channel data.
     * @param electrodesStatus A boolean array with the electrode connection status.
     *               If null, all electrodes are assumed connected.
     * @param gain The gain used by the amplifier.
     */
    public ECGPacket(float[] data, boolean[] electrodesStatus, float gain)
    {
        // With null data all arrays stay null and the packet is not valid.
        mIsValid = data != null;
        if (data != null)
        {
            // Fill data
            mData = new float[data.length];
            // Writes into a new array, so the caller's array is not scaled. Example: data {0.5,
            // -1.2} with gain 2 gives {1.0, -2.4}.
            for (int i = 0; i < data.length; i++) {
                mData[i] = data[i] * gain;
            }

            // TODO: Filter data using wilson bases. Filtered data should contain 12 elements
            mFilteredData = mData.clone();

            // Fill electrode status
            if (electrodesStatus != null)
                mElectrodesStatus = electrodesStatus;
            else
            {
                // One flag per data element, all true, so every channel counts as connected. A
                // supplied status array is kept by reference instead.
                mElectrodesStatus = new boolean[data.length];
                Arrays.fill(mElectrodesStatus, true);
            }
        }
    }

    /**
     * A simple constructor with no gain amplifier.
     * <p>
     *     Used when the gain amplifier is not known.
     * </p>
     * @param data The data contained in the packet
     * @param electrodesStatus The status of the electrodes
     */
    public ECGPacket(float[] data, boolean[] electrodesStatus)
    {
        // Gain 1 stores the values unchanged.
        this(data, electrodesStatus, 1.0f);
    }

    /**
     * Another simple constructor of this packet.
     * <p>
     *     Fills only the data contained in the packet. Electrode status
     *     is assumed to be all of them are connected beforehand.
     * </p>
     *
     * @param data The data to be loaded into the packet object
     * @param gain The gain used in the amplifier at the time of the
     *             packet creation/recording.
     */
    public ECGPacket(float[] data, float gain)
    {
        // A null status array makes the packet treat all electrodes as connected.
        this(data, null, gain);
    }

    /**
     * A simple packet clone creation method.
     * <p>
     *     Create a full copy of the given packet and it's respective
     *     contents in a new independent object.
     * </p>
     * @param packet The source of this new clone object.
     */
    public ECGPacket(ECGPacket packet)
    {
        // Copies already gain-scaled raw data at gain 1 so values are not scaled twice. Filtered
        // data is rebuilt from the raw copy, not taken from the source. A null source, or one
        // without data, yields a packet with null arrays that is not valid.
        this( (packet != null && packet.getRawData() != null) ? packet.getRawData().clone() : null,
                (packet != null && packet.getElectrodeStatus() != null) ? packet.getElectrodeStatus().clone() : null);
    }

    /**
     * A simple method that creates a ECG packetArray (ECGPacket[]) object using the provided data as source.
     * Using this method each data array element will create an ECGPacket object by using the {@see ECGPacket}
     * constructor and saving this new object into an array for its return
     *
     * @param data The data to be loaded into the packet objects
     * @return A fully initialized packet array
     */
    public static ECGPacket[] getPacketsFromArray(float[][] data)
    {
        // Null data throws NullPointerException, while a null row gives an empty packet. Each row
        // becomes a packet with gain 1 and all electrodes connected.
        ECGPacket[] res = new ECGPacket[data.length];

        for (int i = 0; i < data.length; i++)
            res[i] = new ECGPacket(data[i], null);

        return res;
    }

    /**
     * Just like the regular method getPacketsFromArray(float[][]), this method works
     * the same way, but with a different kind of input. The list is emptied.
     *
     * @param data A list of float arrays in case it is needed to be converted into a array of
     *             ECGPacket objects.
     * @return An ECGPacket[] object
     */
    public static ECGPacket[] getPacketsFromList(LinkedList<float[]> data)
    {
        ECGPacket[] res = new ECGPacket[data.size()];

        // Removes elements as it reads them. A null element ends the loop, leaving that slot and
        // the later ones null and those elements in the list.
        for (int i = 0; data.peek() != null; ++i)
            res[i] = new ECGPacket( data.poll(), null);

        return res;
    }

    /**
     * Just like the regular method getPacketsFromArray(float[][]), this method works
     * the same way, but with a different kind of input. The queue is emptied.
     *
     * @param data A queue of float arrays in case it is needed to be converted into a array of
     *             ECGPacket objects.
     * @return An ECGPacket[] object
     */
    public static ECGPacket[] getPacketsFromQueue(Queue<float[]> data)
    {
        ECGPacket[] res = new ECGPacket[data.size()];

        // Sized before polling, so the array length is the original queue size. A null element
        // stops the loop as in getPacketsFromList.
        for (int i = 0; data.peek() != null; ++i)
            res[i] = new ECGPacket( data.poll(), null);

        return res;
    }

    // region CHANNEL CONVERSIONS
    // ----------------------------------------------------------------------
    //
    /**
     * A simple enum defining each single ECG channel.
     * These values are possible on any channel selection method.
     */
    public enum Channels {
        DI,
        DII,
        DIII,
        aVR,
        aVL,
        aVF,
        V1,
        V2,
        V3,
        V4,
        V5,
        V6
    }

    /**
     * <p>Gets a number between 0 and 11 and returns the Channels enum
     * value corresponding to the given value. In case of giving a
     * value outside this range, it returns DII instead.</p>
     * <p>For example, for a value of 2, it will return DIII, while
     * 11 will cause to return V6. 0 will return DI</p>
     * @param number The position of the required channel
     * @return The enum value of the given channel
     */
    public static Channels getChannelConstantFromNumber(int number)
    {
        // Any number outside 0..11 falls back to index 1, so both -1 and 12 give DII.
        number = (number < 0 || number >= Channels.values().length) ? 1 : number;
        return Channels.values()[number];
    }

    /**
     * <p>Gets an enum value Channel and returns the corresponding number of this channel.
     * For instance, using DII as input will return 1, V6 will return 11</p>.
     * <p>For no valid entries it will return 0</p>
     * @param channel The channel to get it's number
     * @return The number position of the given channel
     */
    public static int getChannelNumberFromConstant(Channels channel)
    {
        int res;

        // Numbers follow the declaration order of Channels, making this the inverse of
        // getChannelConstantFromNumber. A null channel throws NullPointerException here.
        switch (channel)
        {
            case DI:
                res = 0;
                break;
            case DII:
                res = 1;
                break;
            case DIII:
                res = 2;
                break;
            case aVR:
                res = 3;
                break;
            case aVL:
                res = 4;
                break;
            case aVF:
                res = 5;
                break;
            case V1:
                res = 6;
                break;
            case V2:
                res = 7;
                break;
            case V3:
                res = 8;
                break;
            case V4:
                res = 9;
                break;
            case V5:
                res = 10;
                break;
            case V6:
                res = 11;
                break;
            // Not reached by any current constant.
            default:
                res = 0;
                break;
        }

        return res;
    }

    // ----------------------------------------------------------------------
    //
    // endregion

    /**
     * Gets a float value representing the channel data given using the
     * Channels value.
     *
     * @param channel the channel selector
     * @return The requested value or Float.MAX_VALUE if the needed electrodes are
     * disconnected or no data is available.
     */
    public float getDataByChannel(Channels channel)
    {
        // Float.MAX_VALUE marks "not available", so callers must compare against it before using
        // the value.
        float res = Float.MAX_VALUE;

        // Indices up to 7 are read, so arrays shorter than 8 throw ArrayIndexOutOfBoundsException
        // for the higher channels.
        if (mFilteredData != null && mElectrodesStatus != null)
        {
            switch (channel)
            {
                case DI:
                    res = mElectrodesStatus[0] ? mFilteredData[0] : Float.MAX_VALUE;
                    break;
                case DII:
                    res = mElectrodesStatus[1] ? mFilteredData[1] : Float.MAX_VALUE;
                    break;
                case DIII:
                    // Derived leads need both electrodes 0 and 1. Example: DI 1.0 and DII 1.5 give
                    // DIII 0.5.
                    res = mElectrodesStatus[0] && mElectrodesStatus[1] ? mFilteredData[1] - mFilteredData[0] : Float.MAX_VALUE;
                    break;
                case aVR:
                    // Same inputs give aVR = (-1.5 - 1.0) / 2 = -1.25.
                    res = mElectrodesStatus[0] && mElectrodesStatus[1] ? ((-1) * mFilteredData[1] - mFilteredData[0]) / 2.0f : Float.MAX_VALUE;
                    break;
                case aVL:
                    // Same inputs give aVL = 1.0 - 0.75 = 0.25.
                    res = mElectrodesStatus[0] && mElectrodesStatus[1] ? mFilteredData[0] + (-1*mFilteredData[1] / 2.0f) : Float.MAX_VALUE;
                    break;
                case aVF:
                    // Same inputs give aVF = 1.5 - 0.5 = 1.0.
                    res = mElectrodesStatus[0] && mElectrodesStatus[1] ? mFilteredData[1] - (mFilteredData[0] / 2.0f) : Float.MAX_VALUE;
                    break;
                case V1:
                    // The chest leads V1..V6 read stored indices 2..7 directly.
                    res = mElectrodesStatus[2] ? mFilteredData[2] : Float.MAX_VALUE;
                    break;
                case V2:
                    res = mElectrodesStatus[3] ? mFilteredData[3] : Float.MAX_VALUE;
                    break;
                case V3:
                    res = mElectrodesStatus[4] ? mFilteredData[4] : Float.MAX_VALUE;
                    break;
                case V4:
                    res = mElectrodesStatus[5] ? mFilteredData[5] : Float.MAX_VALUE;
                    break;
                case V5:
                    res = mElectrodesStatus[6] ? mFilteredData[6] : Float.MAX_VALUE;
                    break;
                case V6:
                    res = mElectrodesStatus[7] ? mFilteredData[7] : Float.MAX_VALUE;
                    break;
                default: break;
            }
        }

        return res;
    }

    /**
     * Returns RAW channel data as provided by the acquiring process or
     * loaded from a source file
     *
     * @return A float array containing the RAW data
     */
    public float[] getRawData()
    {
        // Returns the internal array, so changes to it alter this packet.
        return mData;
    }

    /**
     * Sets the packet data to the given array.
     *
     * @param data the data to be set in the packet
     */
    public void setRawData(float[] data) {
        // Stored by reference. mFilteredData is not updated, so getDataByChannel keeps using the
        // previous filtered values.
        this.mData = data;
    }

    /**
     * Returns the filtered data. It may not contain valid data on channels
     * with no electrode attached to them.
     *
     * @return A float array. Each voltage may be checked by getDataByChannel
     * method.
     */
    public float[] getFilteredData()
    {
        return mFilteredData;
    }

    /**
     * Sets the filtered data currently available in the ECGPacket
     *
     * @param data the new data generated beforehand as a float vector
     */
    public void setFilteredData(float[] data)
    {
      // This is the array getDataByChannel reads from.
      mFilteredData = data;
    }

    /**
     * Returns the number of original channels. This is extracted directly
     * from the packet contained in the ECGPacket. So, in case data was filled
     * manually, the amount of channels is based on the params supplied.
     * @return The channel number or 0 if no data was loaded.
     */
    public int getNumberOfChannels()
    {
        // Counts raw data elements, not the twelve derived leads.
        return mData != null ? mData.length : 0;
    }

    /**
     * Returns the mElectrodesStatus vector itself.
     * A true value means connected electrode while false means off-line electrode.
     *
     * @return The electrode status array.
     */
    public boolean[] getElectrodeStatus()
    {
        // May be the very array passed to the constructor.
        return mElectrodesStatus;
    }

    /**
     * Returns true if this packet is valid. Valid means that all data provided
     * by a source may be processed correctly and thus this packet may have a complete
     * data set to operate with.
     *
     * @return A boolean value indicating if the packet is in a valid state or not.
     */
    public boolean isValid()
    {
        // False only for packets built without data; nothing here changes it afterwards.
        return mIsValid;
    }
}
