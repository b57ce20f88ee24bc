/*
 * Receives raw ECG device packets, decodes them into ECGPacket samples and keeps a rolling buffer
 * of recent samples together with the QRS beats found in it. Decoded packets wait in a small
 * temporary batch. Each time the batch fills, appendForOnline stores it in the main buffer, runs
 * the filter cascade on the new packets, scans incrementally for beats, trims the buffer back to
 * the segment length and notifies the listener. getLastSegment builds a separate forward-backward
 * filtered copy of the buffered valid samples and can run a whole-segment beat search on it.
 * Status packets are parsed into one shared ECGDevice. setQrsChannelSettings must be called before
 * online appends and setFilterCascade before getLastSegment, because those paths dereference them.
 */
package com.cydadex.electrosmart.data;

import android.util.SparseArray;

import com.cydadex.electrosmart.data.filters.ECGFiltersCascade;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.util.ArrayList;

public class ECGDataHandler{

    /**
     * Size of the temporary batch: 25 decoded packets are gathered before each appendForOnline
     * call, which is 50 ms of data at 500 Hz.
     */
    private static final int MIN_NUMBER_OF_PACKETS = 25;
    
    //Buffers
    private volatile ECGPacket[] mDataPackets                       = null;
    /**
     * Beats found by the online scan, in time order; their Position values index mDataPackets and
     * are shifted down whenever the buffer is trimmed.
     */
    private          ArrayList<QRSInfo> mQrsData;
    /**
     * Holds decoded packets until a full batch is gathered; mTemporaryBufferIndex is its next free
     * slot.
     */
    private volatile ECGPacket[] mTemporaryDataBuffer               = null;
    /**
     * Last electrode-status byte received, decoded bit by bit in getElectrodesStatus.
     */
    private volatile byte mElectrodesStatus;

    /**
     * Number of filled slots in mDataPackets, which is also one past the newest sample.
     */
    private volatile int mCurrentDataIndex                          = 0;
    private volatile int mTemporaryBufferIndex                      = 0;
    /**
     * Sequence number taken from byte 20 of the latest data packet.
     */
    private          int mLastPacketNumber                          = 0;

    //Data length
    private int mCurrentSegmentLength                               = 0;
    private int mMinimumNumberOfPacketsToDraw                       = MIN_NUMBER_OF_PACKETS;

    //QRS info
    private QRSChannelSettings mQrsChannelSettings               = null;

    //Others
    private ECGDevice mEcgDevice                                  = null; //Has all the information about the device
    private ECGDataListener mEcgDataListener = null;
    /**
     * Drives the QRS window, the refractory count, the RR/HR conversion and the mirror length in
     * getLastSegment.
     */
    private int mSamplingFrequency                                  = 500;
    private ECGFiltersCascade mEcgFiltersCascade                  = null;
    /**
     * Next candidate index for the online scan; -1 after clearAllData, and reduced by the offset
     * on each trim.
     */
    private int mLastPacketIndexAnalyzed                            = 0;
    /**
     * Holds only the beats found by the latest online scan; it is cleared at the start of every
     * getOnlineQrsPositions call.
     */
    private SparseArray<QRSInfo> mLastQrsInfoFound                = new SparseArray<>();

    /**
     * Sizes the buffers from the segment length before creating the device record; the listener
     * may be null, and then no callbacks are made.
     */
    public ECGDataHandler(int currentSegmentLength, ECGDataListener ecgDataListener){
        mCurrentSegmentLength = currentSegmentLength;

        clearAllData();

        mEcgDevice = new ECGDevice();
        mEcgDataListener = ecgDataListener;
    }

    public ECGDataHandler(int currentSegmentLength) {
        this(currentSegmentLength, null);
    }

    /**
     * Decodes one data packet of at least 22 bytes: bytes 2 to 17 hold eight channel samples, byte
     * 18 the electrode status, byte 20 a sequence number and byte 21 the checksum. gain is passed
     * to the new ECGPacket.
     */
    public synchronized void appendAndProcess(byte[] byteBuffer, float gain) {
        // A new array is made on each call, so no two packets are handed the same sample array.
        float[] auxFloatBuffer = new float[8];

        if (checkDataIntegrity(byteBuffer)) {
            //Process data, two bytes per channel (little endian, signed)
            int auxFloatBufferIndex = 0;
            // Each channel takes two bytes, low byte first, and the short cast restores the sign:
            // bytes 0x18 then 0xFC give 0xFC18, which is stored as -1000.
            for(int i = 2; i < 18; i += 2, auxFloatBufferIndex++){
                int auxInt = ((int)byteBuffer[i + 1]) & 0xFF;
                auxInt = auxInt << 8;
                auxInt = auxInt | (((int)byteBuffer[i]) & 0xFF);

                auxFloatBuffer[auxFloatBufferIndex] = (short)auxInt;
            }

            //Update electrodes status
            mElectrodesStatus = byteBuffer[18];

            mTemporaryDataBuffer[mTemporaryBufferIndex++] = new ECGPacket(auxFloatBuffer, gain);

            // Only full batches reach the main buffer, so packets still waiting here are not yet
            // seen by getLastSegment or by the listener.
            if(mTemporaryBufferIndex >= mTemporaryDataBuffer.length){
                appendForOnline(mTemporaryDataBuffer);
                mTemporaryBufferIndex = 0;
            }
        }
        else{
            // A failed checksum sends one invalid packet straight through appendForOnline, ahead
            // of any packets still waiting in the temporary batch.
            appendInvalid(1);
        }
    }

    public synchronized void appendAndProcess(byte[] byteBuffer) {
        appendAndProcess(byteBuffer, 1.0f);
    }

    /**
     * Maps the status byte most significant bit first: index 0 is bit 7 (0x80) and index 7 is bit
     * 0, and each entry is true when its bit is set.
     */
    public boolean[] getElectrodesStatus(){
        boolean[] result = new boolean[8];

        result[0] = (mElectrodesStatus & 0x80) == 0x80;
        result[1] = (mElectrodesStatus & 0x40) == 0x40;
        result[2] = (mElectrodesStatus & 0x20) == 0x20;
        result[3] = (mElectrodesStatus & 0x10) == 0x10;
        result[4] = (mElectrodesStatus & 0x8) == 0x8;
        result[5] = (mElectrodesStatus & 0x4) == 0x4;
        result[6] = (mElectrodesStatus & 0x2) == 0x2;
        result[7] = (mElectrodesStatus & 0x1) == 0x1;

        return result;
    }

    /**
     * Adds the packet data to the internal buffer. If the buffer is full,
     * replace the oldest data with the newest
     */
    public synchronized void appendForOnline(ECGPacket[] dataPackets){
        //Append data packet to buffer
        for(int i = 0; i < dataPackets.length && dataPackets[i] != null; i++){
            // Copying stops at the first null entry and once the buffer's capacity of 1.5 segments
            // is reached; packets past that are not stored but are still filtered and reported.
            if(mCurrentDataIndex < mDataPackets.length)
                mDataPackets[mCurrentDataIndex++] = dataPackets[i];
        }
        
        //Apply filters if any
        if(mEcgFiltersCascade != null){
            // Filters run on the new batch only, and the buffer holds references to these same
            // packet objects.
            mEcgFiltersCascade.applyFilters(dataPackets);
        }

        // Stays null unless the scan reports beats worth drawing; mLastQrsInfoFound is reused, so
        // the map handed to the listener is rebuilt by the next append.
        SparseArray<QRSInfo> qrsInfoArray = null;
        //Request qrs positions if needed
        if(getOnlineQrsPositions(mDataPackets, mQrsChannelSettings.QRSChannel, mQrsChannelSettings.QRSThreshold, mSamplingFrequency, mCurrentDataIndex - 1)){
            qrsInfoArray = mLastQrsInfoFound;
        }
        
        //Shift left buffer if it is full to make room for the next packet
        if(mCurrentDataIndex > mCurrentSegmentLength) {
            // Keeps only the newest segment-length packets. With segment 1000 and index 1025 the
            // offset is 25: slots 25 to 1024 move to 0 to 999, the index becomes 1000, and the
            // scan position and stored beats drop by 25.
            int offset = mCurrentDataIndex - mCurrentSegmentLength;
            System.arraycopy(mDataPackets, offset, mDataPackets, 0, mCurrentSegmentLength);
            mCurrentDataIndex = mCurrentSegmentLength;
            mLastPacketIndexAnalyzed -= offset;
            shiftQrsData(offset);
        }        

        //Notify data full
        if(mEcgDataListener != null){
            // The listener gets only the batch just appended, not the whole buffer, plus the beats
            // from this scan.
            ECGPacketGroup ecgPacketGroup = new ECGPacketGroup(dataPackets);
            if(qrsInfoArray != null && qrsInfoArray.size() > 0) {
                ecgPacketGroup.setQrsInfo(qrsInfoArray);
            }

            mEcgDataListener.dataBufferFull(ecgPacketGroup);
        }
    }

    /**
     * Writes the points data to the internal buffer from its start,
     * points that don't fit are ignored
     */
    public synchronized void appendForOffline(float[][] dataPoints) {
        // Overwrites from slot 0 with gain 1.0. mCurrentDataIndex is left unchanged, and slots
        // past the written points keep their old packets.
        int index = 0;
        //write this data from the start of the buffer
        for (float[] dataPoint : dataPoints) {
            if (index < mDataPackets.length) {
                mDataPackets[index] = new ECGPacket(dataPoint, 1.0f);
                index++;

            }
        }
    }

    /**
     * Assigns the caller's array itself, so its length becomes the capacity used by later appends
     * and the caller shares its packets with the buffer.
     */
    public synchronized void appendForOffline(ECGPacket[] dataPackets) {
        //replace the buffer with this data
        mDataPackets = dataPackets;
    }

    /**
     * Sends nInvalid default-constructed packets through the normal online path, so they also
     * trigger filtering, a QRS scan and a listener callback.
     */
    public synchronized void appendInvalid(int nInvalid){
        ECGPacket[] invalidPackets = new ECGPacket[nInvalid];
        for(int i = 0; i < nInvalid; i++){
            invalidPackets[i] = new ECGPacket();
        }

        appendForOnline(invalidPackets);
    }

    /**
     * Get latest segment of data points from buffer
     */
    public ECGPacketGroup getLastSegment(boolean withQrs){
        ECGPacketGroup result = null;
        ECGPacket[] validPackets = null;
        ECGPacket[] auxDataPackets = null;
        ECGPacket[] mirroredPackets = null;
        int halfNumberOfMirrorPackets = 0;
        
        // An empty buffer, with no packet in slot 0, yields null; otherwise a filter cascade must
        // have been set, since it is used below without a check.
        if(mDataPackets != null && mDataPackets[0] != null) {
            //Filter only valid packets
            auxDataPackets = getOnlyValidPackets(mDataPackets).clone();
            // Copies, so that removing the averages below leaves the buffer's raw samples as sent.
            for(int i = 0; i < auxDataPackets.length; i++)
                auxDataPackets[i] = new ECGPacket(auxDataPackets[i]);
            // validPackets keeps this copy array so the filtered samples can be written back into
            // it after mirroring.
            validPackets = auxDataPackets;

            //Create result structure
            result = new ECGPacketGroup(auxDataPackets);

            //If there are filters set, remove the average of each channel
            if(mEcgFiltersCascade.hasFiltersSet()){
                // Each channel's mean is subtracted from the copies, so a channel averaging 200 is
                // moved to average 0.
                float[] averages = new float[auxDataPackets[0].getRawData().length];

                for(ECGPacket dataPacket : auxDataPackets){
                    float[] auxData = dataPacket.getRawData();
                    for(int i = 0; i < auxData.length; i++){
                        averages[i] += auxData[i];
                    }
                }
                for(int i = 0; i < averages.length; i++){
                    averages[i] /= (float)auxDataPackets.length;
                }

                for(ECGPacket dataPacket : auxDataPackets){
                    float[] auxData = dataPacket.getRawData();
                    for(int i = 0; i < auxData.length; i++){
                        auxData[i] -= averages[i];
                    }
                }
            }
            
            //Mirror at both sides of the data for filter compensation
            halfNumberOfMirrorPackets = mSamplingFrequency * 2;
            // Two seconds of padding per side, capped at the data length: at 500 Hz, 300 valid
            // packets give 300 per side and a 900-packet array.
            if(halfNumberOfMirrorPackets > auxDataPackets.length)
                halfNumberOfMirrorPackets = auxDataPackets.length;
            
            mirroredPackets = new ECGPacket[auxDataPackets.length + 2 * halfNumberOfMirrorPackets];
            
            // Left padding holds the first packets in reverse order; with 300 per side, slot 0
            // holds packet 299 and slot 299 holds packet 0.
            for(int i = 0; i < halfNumberOfMirrorPackets; i++){
                int iMirror = halfNumberOfMirrorPackets - 1 - i;
                ECGPacket ecgPacketSrc  = auxDataPackets[iMirror];

                mirroredPackets[i] = new ECGPacket(ecgPacketSrc);
            }

            // The middle reuses the same packet objects that are later written back into
            // validPackets; only the padding is made of new copies.
            for(int i = 0; i < auxDataPackets.length; i++){
                int iWithOffset = i + halfNumberOfMirrorPackets;
                ECGPacket ecgPacketSrc  = auxDataPackets[i];

                mirroredPackets[iWithOffset] = ecgPacketSrc;
            }

            // Right padding holds the last packets reversed: slot length+half holds the final
            // packet, and later slots count backwards through the data.
            for(int i = 0; i < halfNumberOfMirrorPackets; i++){
                int iMirror = auxDataPackets.length - 1 - i;
                int iWithOffset = i + halfNumberOfMirrorPackets + auxDataPackets.length;
                ECGPacket ecgPacketSrc  = auxDataPackets[iMirror];

                mirroredPackets[iWithOffset] = new ECGPacket(ecgPacketSrc);
            }
            
            auxDataPackets = mirroredPackets;

            //Apply cascade from begining to end
            mEcgFiltersCascade.resetInitialValues();
            // Running the cascade forward and then over the reversed order, each time from reset
            // state, gives forward-backward filtering, and the padding takes up the start-up
            // transients at both ends.
            mEcgFiltersCascade.applyFilters(auxDataPackets);

            //Invert array for filtering from the end
            ECGPacket[] tmpArray = new ECGPacket[auxDataPackets.length];
            for(int i = 0; i < auxDataPackets.length; i++){
                int iInverted = auxDataPackets.length - 1 - i;
                tmpArray[i] = auxDataPackets[iInverted];
            }
            auxDataPackets = tmpArray;

            //Apply cascade from end to begining
            mEcgFiltersCascade.resetInitialValues();
            // Reset again so the backward pass does not start from the state left at the end of
            // the forward pass.
            mEcgFiltersCascade.applyFilters(auxDataPackets);

            //Invert array back to the original order
            tmpArray = new ECGPacket[auxDataPackets.length];
            for(int i = 0; i < auxDataPackets.length; i++){
                int iInverted = auxDataPackets.length - 1 - i;
                tmpArray[i] = auxDataPackets[iInverted];
            }
            auxDataPackets = tmpArray;
            
            //Fill result, dropping the mirrored packets
            int destIndex = 0;
            // Only the central part is kept: indices half to half+length-1 of the padded array are
            // written to slots 0 to length-1 of validPackets.
            for(int i = halfNumberOfMirrorPackets; i < auxDataPackets.length - halfNumberOfMirrorPackets; i++){
                validPackets[destIndex++] = auxDataPackets[i];
            }
            auxDataPackets = validPackets;
            
            //Search for QRS
            if(withQrs) {
                // Beat positions found here index the filtered array of valid packets, not
                // mDataPackets.
                result.setQrsInfo(searchForOfflineQrs(auxDataPackets));
            }            
            
        }

        return result;
    }

    /**
     * Get latest segment of data points from buffer
     */
    public float[][] getLastSegmentRawData(){
        // Returns the raw sample arrays with no filtering or mean removal; when the last slot is
        // filled, every packet is included because getOnlyValidPackets skips the validity test.
        ECGPacket[] auxDataPackets = getOnlyValidPackets(mDataPackets);
        float[][] result = new float[auxDataPackets.length][];

        for(int i = 0; i < auxDataPackets.length; i++){
            result[i] = auxDataPackets[i].getRawData();
        }
        
        return result;
    }

    /**
     * Init the internal data arrays and index
     * @param currentSegmentLength
     */
    public void clearAllData(int currentSegmentLength) {
        // Also discards stored beats and the scan position; the sequence counter, the last-found
        // beats and the device record are kept.
        mCurrentSegmentLength = currentSegmentLength;
        
        //Initialize all data
        mDataPackets                            = getNewDataBuffer();
        mQrsData                                = new ArrayList<>();
        mCurrentDataIndex                       = 0;
        // -1 makes the next online scan start from the window length, after the refractory count
        // described in getOnlineQrsPositions.
        mLastPacketIndexAnalyzed                = -1;
        
        resetTemporaryBuffer();
    }

    /**
     * Init the internal data arrays and index
     */
    public void clearAllData() {
        clearAllData(mCurrentSegmentLength);
    }

    /**
     * Set QRS channel, replace existing one
     */
    public void setQrsChannelSettings(QRSChannelSettings qrsChannelSettings){
        // Must be set before any online append, since appendForOnline reads its channel and
        // threshold directly.
        mQrsChannelSettings = qrsChannelSettings;
    }

    /**
     * Get QRS channel settings
     */
    public QRSChannelSettings getQrsChannelSettings(){
        return mQrsChannelSettings;
    }

    public void setCoreVariablesFromPacket(byte[] ecgCoreVariablesPacket){
        // Layout of the core packet: bytes 2 to 5, 10 and 11 are single unsigned values, while
        // voltage (bytes 6-7) and current (bytes 8-9) are 16-bit little-endian, so 0xE8 then 0x03
        // give 1000. Each value is stored as a decimal string.
        mEcgDevice.BatteryTemp         = String.valueOf(((int)ecgCoreVariablesPacket[2]) & 0xFF);
        mEcgDevice.ProcessorTemp       = String.valueOf(((int)ecgCoreVariablesPacket[3]) & 0xFF);
        mEcgDevice.FrontendTemp        = String.valueOf(((int)ecgCoreVariablesPacket[4]) & 0xFF);
        mEcgDevice.BatteryLevel        = String.valueOf(((int)ecgCoreVariablesPacket[5]) & 0xFF);

        int batteryVoltageInt = ((int)ecgCoreVariablesPacket[7]) & 0xFF;
        batteryVoltageInt = batteryVoltageInt << 8;
        batteryVoltageInt = batteryVoltageInt | (((int)ecgCoreVariablesPacket[6]) & 0xFF);        
        mEcgDevice.BatteryVoltage      = String.valueOf(batteryVoltageInt);

        int batteryCurrentInt = ((int)ecgCoreVariablesPacket[9]) & 0xFF;
        batteryCurrentInt = batteryCurrentInt << 8;
        batteryCurrentInt = batteryCurrentInt | (((int)ecgCoreVariablesPacket[8]) & 0xFF);        
        mEcgDevice.BatteryCurrent      = String.valueOf(batteryCurrentInt);
        
        mEcgDevice.AvailableMemory     = String.valueOf(((int)ecgCoreVariablesPacket[10]) & 0xFF);
        mEcgDevice.RSSI                = String.valueOf(((int)ecgCoreVariablesPacket[11]) & 0xFF);
        
        // The same ECGDevice object is passed on every update, so a listener that keeps it sees
        // later changes.
        if(mEcgDataListener != null){
            mEcgDataListener.coreVariablesUpdated(mEcgDevice);
        }
    }
    
    public void setProdVariablesFromPacket(byte[] ecgProdVariablesPacket){
        // Bytes 2 to 7 are single unsigned values and bytes 8-9 form a little-endian UID; each is
        // stored as its decimal string.
        mEcgDevice.FirmwareVersion      = String.valueOf(((int)ecgProdVariablesPacket[2]) & 0xFF);
        mEcgDevice.CompilerVersion      = String.valueOf(((int)ecgProdVariablesPacket[3]) & 0xFF);
        mEcgDevice.HardwareVersion      = String.valueOf(((int)ecgProdVariablesPacket[4]) & 0xFF);
        mEcgDevice.ProgrammingDate      = String.valueOf(((int)ecgProdVariablesPacket[5]) & 0xFF);
        mEcgDevice.ProductionDate       = String.valueOf(((int)ecgProdVariablesPacket[6]) & 0xFF);
        mEcgDevice.CalibrationDate      = String.valueOf(((int)ecgProdVariablesPacket[7]) & 0xFF);

        int uidInt = ((int)ecgProdVariablesPacket[9]) & 0xFF;
        uidInt = uidInt << 8;
        uidInt = uidInt | (((int)ecgProdVariablesPacket[8]) & 0xFF);
        mEcgDevice.UID                  = String.valueOf(uidInt);

        if(mEcgDataListener != null){
            mEcgDataListener.prodVariablesUpdated(mEcgDevice);
        }
    }
    
    public void setBatteryStatus(String batteryLevel){
        // Replaces the value parsed from the last core packet until the next core packet arrives.
        mEcgDevice.BatteryLevel = batteryLevel;
    }
    
    public String getBatteryStatus(){
        return mEcgDevice.BatteryLevel;
    }

    /**
     * Classify ECG segment looking for QRS (R segments) using the parameters specified
     */
    public SparseArray<QRSInfo> searchForOfflineQrs(ECGPacket[] segmentData){
        // Returns null when no settings are set or no beat is found; otherwise it returns beats
        // keyed by sample position, with RR cleared to 0 and HR left as computed.
        SparseArray<QRSInfo> result = null;

        //Must have set channels info
        if(mQrsChannelSettings != null){
            QRSInfo[] auxQrsArray = getOfflineQrsPositions(
                segmentData,
                mQrsChannelSettings.QRSChannel,
                mQrsChannelSettings.QRSThreshold,
                mSamplingFrequency);

            if(auxQrsArray != null && auxQrsArray.length != 0) {
                result = new SparseArray<>(auxQrsArray.length);
                for (QRSInfo qrsInfo : auxQrsArray) {
                    qrsInfo.RR = 0;
                    result.put(qrsInfo.Position, qrsInfo);
                }
            }
        }

        return result;
    }

    /**
     * Searches a whole segment at once. A candidate becomes a beat when it is the highest or
     * lowest sample in its window, its score reaches rThreshold, and enough candidates have passed
     * since the previous beat. Returns null when the segment is too short; otherwise it returns an
     * array in time order, which may be empty.
     */
    public static QRSInfo[] getOfflineQrsPositions(ECGPacket[] segmentData, ECGPacket.Channels rChannel, double rThreshold, int samplingFrequency){

        ArrayList<QRSInfo> qrsDataTmp = new ArrayList<>();
        // The window is about 38 ms and is forced to be odd: 500 Hz gives 19, while 250 Hz gives
        // round(9.5)=10, which is raised to 11.
        int qrsWindowLength = (int)Math.round(0.038 * samplingFrequency);

        //Standarize window to be odd
        if(qrsWindowLength % 2 == 0)
            qrsWindowLength++;

        QRSInfo[] result;

        //If there is not enough data, return
        if(segmentData.length < qrsWindowLength + 1) {
            result = null;
        }
        else {

            //Search max at central point of window size from 2 to end - 2 - window size + 1
            int halfQrsWindowLengthPlus1 = (qrsWindowLength / 2) + 1;
            // Starts at a quarter second, which at 500 Hz is 125 and already exceeds the 101
            // needed below, so the first qualifying candidate can be taken at once.
            int lastMaxDelay = (samplingFrequency) / 4;
            for (int newMaxCandidateIndex = halfQrsWindowLengthPlus1; newMaxCandidateIndex < (segmentData.length - halfQrsWindowLengthPlus1); newMaxCandidateIndex++) {
                double maxValue = 0;
                boolean newCandidateIsBiggest = true;

                //Check if the candidate is a local max or min of the window
                for (int i = (newMaxCandidateIndex - halfQrsWindowLengthPlus1); i <= (newMaxCandidateIndex + halfQrsWindowLengthPlus1); i++) {
                    // Ties count as extreme, so a flat window passes as a maximum.
                    if (segmentData[newMaxCandidateIndex].getDataByChannel(rChannel) >= segmentData[i].getDataByChannel(rChannel)) {
                        newCandidateIsBiggest = true;
                    } else {
                        newCandidateIsBiggest = false;
                    }

                    if (!newCandidateIsBiggest)
                        break;
                }
                // A minimum is tested only when the candidate is not a maximum, so negative-going
                // peaks also qualify.
                if (!newCandidateIsBiggest) {
                    for (int i = (newMaxCandidateIndex - halfQrsWindowLengthPlus1); i <= (newMaxCandidateIndex + halfQrsWindowLengthPlus1); i++) {
                        if (segmentData[newMaxCandidateIndex].getDataByChannel(rChannel) <= segmentData[i].getDataByChannel(rChannel)) {
                            newCandidateIsBiggest = true;
                        } else {
                            newCandidateIsBiggest = false;
                        }

                        if (!newCandidateIsBiggest)
                            break;
                    }
                }

                //If max value, save
                if (newCandidateIsBiggest) {
                    // The score compares the candidate with both window edges: 5 at c and 1 at
                    // each edge give |15-1-1| = 13.
                    maxValue = Math.abs(3 * segmentData[newMaxCandidateIndex].getDataByChannel(rChannel) -
                            segmentData[newMaxCandidateIndex - halfQrsWindowLengthPlus1].getDataByChannel(rChannel) -
                            segmentData[newMaxCandidateIndex + halfQrsWindowLengthPlus1].getDataByChannel(rChannel));
                }

                //Save beat then reset internal variables
                if (lastMaxDelay >= (((samplingFrequency / 5)) + 1) && maxValue >= rThreshold) {
                    lastMaxDelay = 0;
                    QRSInfo newQrs = new QRSInfo();
                    maxValue = 0.0;

                    // The beat's position is the sample with the largest absolute value in the
                    // window; the strict < keeps the earliest one on ties.
                    for (int i = newMaxCandidateIndex - halfQrsWindowLengthPlus1; i <= newMaxCandidateIndex + halfQrsWindowLengthPlus1; i++) {
                        if (maxValue < Math.abs(segmentData[i].getDataByChannel(rChannel))) {
                            newQrs.Position = i;
                            maxValue = Math.abs(segmentData[i].getDataByChannel(rChannel));
                        }
                    }

                    //Add to list
                    qrsDataTmp.add(newQrs);
                }

                lastMaxDelay++;
            }

            // RR in ms and HR in beats per minute come from the gap to the next beat, in integer
            // arithmetic: a 400-sample gap at 500 Hz gives RR 800 and HR 30000/400 = 75. The last
            // beat copies its predecessor's values, and a lone beat gets neither.
            if (qrsDataTmp.size() > 1) {
                for (int i = 0; i < qrsDataTmp.size() - 1; i++) {
                    QRSInfo curQrs = qrsDataTmp.get(i);
                    int qrsDelaySamples = qrsDataTmp.get(i + 1).Position - curQrs.Position;
                    curQrs.RR = qrsDelaySamples * 1000 / samplingFrequency;
                    curQrs.HR = Math.round(samplingFrequency * 60 / qrsDelaySamples);
                }

                QRSInfo curQrs = qrsDataTmp.get(qrsDataTmp.size() - 1);
                curQrs.RR = qrsDataTmp.get(qrsDataTmp.size() - 2).RR;
                curQrs.HR = qrsDataTmp.get(qrsDataTmp.size() - 2).HR;
            }

            //Write QRS data to result
            result = new QRSInfo[qrsDataTmp.size()];
            int i = 0;
            for (QRSInfo qrsInfo : qrsDataTmp) {
                result[i++] = qrsInfo;
            }
        }

        return result;
    }
    
    public static QRSInfo[] getOfflineQrsPositions(ECGPacket[] segmentData){

        // Defaults are channel number 1, threshold 1.0 and 500 Hz.
        return getOfflineQrsPositions(segmentData, ECGPacket.getChannelConstantFromNumber(1), 1.0, 500);
    }

    /**
     * Classify ECG segment looking for QRS (R segments) using the parameters specified
     */
    public boolean getOnlineQrsPositions(ECGPacket[] segmentData, ECGPacket.Channels rChannel, double rThreshold, int samplingFrequency, int dataLastIndex){
        // Incremental form of the offline search over segmentData[0..dataLastIndex]. It resumes at
        // mLastPacketIndexAnalyzed, appends beats to mQrsData, records this call's beats in
        // mLastQrsInfoFound, and returns true when RR/HR values were updated.
        int qrsWindowLength = (int)Math.round(0.038 * samplingFrequency);
        int lastMaxDelay;
        int lastBeatPosition = -1;
        int previousBeatIndex = 0;
        boolean paintQrs = false;
        
        mLastQrsInfoFound.clear();

        //Standarize window to be odd
        if(qrsWindowLength % 2 == 0)
            qrsWindowLength++;

        //If there is not enough data, nothing to search
        if(dataLastIndex < qrsWindowLength + 1) {
            paintQrs = false;
        }
        else {
            int halfQrsWindowLengthPlus1 = (qrsWindowLength / 2) + 1;

            //Take previous beat from stored QRS data, if any
            if(mQrsData.isEmpty() == false) {
                // The refractory count resumes from the last stored beat; when none is stored,
                // lastBeatPosition stays -1.
                lastBeatPosition = mQrsData.get(mQrsData.size() - 1).Position;
                previousBeatIndex = mQrsData.size() - 1;
            }

            // Right after clearAllData the scan index is -1, so this gives 0, and no beat is
            // accepted during the first samplingFrequency/5+1 candidates.
            lastMaxDelay = mLastPacketIndexAnalyzed - lastBeatPosition;

            // Clamped so the window's left edge stays inside the array; at 500 Hz the first
            // candidate is 19.
            if(mLastPacketIndexAnalyzed < qrsWindowLength){
                mLastPacketIndexAnalyzed = qrsWindowLength;
            }
            
            //Search max at central point of window size from last analyzed index to the end
            for (int newMaxCandidateIndex = mLastPacketIndexAnalyzed; newMaxCandidateIndex < (dataLastIndex - halfQrsWindowLengthPlus1 + 1); newMaxCandidateIndex++) {
                // The loop stops where the right window edge reaches dataLastIndex, so no sample
                // past the newest one is read.
                double maxValue = 0;
                boolean newCandidateIsBiggest = true;

                //Check if the candidate is a local max or min of the window
                for (int i = (newMaxCandidateIndex - halfQrsWindowLengthPlus1); i <= (newMaxCandidateIndex + halfQrsWindowLengthPlus1); i++) {
                    if (segmentData[newMaxCandidateIndex].getDataByChannel(rChannel) >= segmentData[i].getDataByChannel(rChannel)) {
                        newCandidateIsBiggest = true;
                    } else {
                        newCandidateIsBiggest = false;
                    }

                    if (!newCandidateIsBiggest)
                        break;
                }
                if (!newCandidateIsBiggest) {
                    for (int i = (newMaxCandidateIndex - halfQrsWindowLengthPlus1); i <= (newMaxCandidateIndex + halfQrsWindowLengthPlus1); i++) {
                        if (segmentData[newMaxCandidateIndex].getDataByChannel(rChannel) <= segmentData[i].getDataByChannel(rChannel)) {
                            newCandidateIsBiggest = true;
                        } else {
                            newCandidateIsBiggest = false;
                        }

                        if (!newCandidateIsBiggest)
                            break;
                    }
                }

                //If max value, save
                if (newCandidateIsBiggest) {
                    maxValue = Math.abs(3 * segmentData[newMaxCandidateIndex].getDataByChannel(rChannel) -
                            segmentData[newMaxCandidateIndex - halfQrsWindowLengthPlus1].getDataByChannel(rChannel) -
                            segmentData[newMaxCandidateIndex + halfQrsWindowLengthPlus1].getDataByChannel(rChannel));
                }

                //Save beat then reset internal variables
                if (lastMaxDelay >= (((samplingFrequency / 5)) + 1) && maxValue >= rThreshold) {
                    lastMaxDelay = 0;
                    QRSInfo newQrs = new QRSInfo();
                    maxValue = 0.0;

                    for (int i = newMaxCandidateIndex - halfQrsWindowLengthPlus1; i <= newMaxCandidateIndex + halfQrsWindowLengthPlus1; i++) {
                        if (maxValue < Math.abs(segmentData[i].getDataByChannel(rChannel))) {
                            newQrs.Position = i;
                            maxValue = Math.abs(segmentData[i].getDataByChannel(rChannel));
                        }
                    }

                    //Add to list
                    mQrsData.add(newQrs);
                    // Keyed by the beat's position minus (scan start plus half window), floored at
                    // 0. When calls follow each other and the start was not clamped, that base
                    // equals the previous call's dataLastIndex.
                    mLastQrsInfoFound.put(Math.max(0, newQrs.Position - (mLastPacketIndexAnalyzed + halfQrsWindowLengthPlus1)), newQrs);
                }

                lastMaxDelay++;
            }
            
            // True only when a new beat follows a stored one. With beats already stored, one new
            // beat is enough; with none, two are needed because previousBeatIndex is then 0.
            if(mQrsData.size() - 1 > previousBeatIndex) {
                paintQrs = true;

                // Starts at the previously last beat, so the RR/HR it had copied from its
                // predecessor is replaced by the real gap to the new beat.
                for (int i = previousBeatIndex; i < mQrsData.size() - 1; i++) {
                    QRSInfo curQrs = mQrsData.get(i);
                    int qrsDelaySamples = mQrsData.get(i + 1).Position - curQrs.Position;
                    curQrs.RR = qrsDelaySamples * 1000 / samplingFrequency;
                    curQrs.HR = Math.round(samplingFrequency * 60 / qrsDelaySamples);
                }

                QRSInfo curQrs = mQrsData.get(mQrsData.size() - 1);
                curQrs.RR = mQrsData.get(mQrsData.size() - 2).RR; //Last position same as penultimate
                curQrs.HR = mQrsData.get(mQrsData.size() - 2).HR;


            }
            
            // The next call resumes at the last candidate tested here.
            mLastPacketIndexAnalyzed = dataLastIndex - halfQrsWindowLengthPlus1;
        }

        return paintQrs;
    }
    
    public void setSamplingFrequency(int samplingFrequency) {
        mSamplingFrequency = samplingFrequency;
    }

    public void setDataListener(ECGDataListener ecgDataListener){
        mEcgDataListener = ecgDataListener;
    }

    public void setFilterCascade(ECGFiltersCascade ecgFiltersCascade){
        // Also used by appendForOnline when non-null, and required by getLastSegment.
        mEcgFiltersCascade = ecgFiltersCascade;
    } 

    //PRIVATE FUNCTIONS
    private ECGPacket[] getNewDataBuffer(){
        // Capacity is 1.5 segments rounded up, so 1000 gives 1500, which leaves room for batches
        // past the segment before each trim.
        int bufferSize = (int)Math.ceil(mCurrentSegmentLength * 1.5);
        return new ECGPacket[bufferSize];
    }

    private void resetTemporaryBuffer(){
        mTemporaryDataBuffer = new ECGPacket[mMinimumNumberOfPacketsToDraw];
        mTemporaryBufferIndex = 0;
    }
    
    private void shiftQrsData(int offset){
        ArrayList<QRSInfo> tmpArray = new ArrayList<>();

        //Keep only the QRS still inside the buffer and shift them by offset
        for(QRSInfo qrsInfo: mQrsData){
            // Beats whose shifted position would be 0 or below are dropped: an offset of 25
            // removes a beat at 25 and moves a beat at 30 to 5.
            if(qrsInfo.Position - offset > 0){
                qrsInfo.Position -= offset;
                tmpArray.add(qrsInfo);
            }                    
        }

        mQrsData = tmpArray;
    }
    
    private ECGPacket[] getOnlyValidPackets(ECGPacket[] source){
        int validPacketsCount = 0;
        ECGPacket[] result;
        
        //Count valid packets before the first null one
        if(source[source.length - 1] == null){
            for(int i = 0; i < source.length && source[i] != null; i++){
                if(source[i].isValid())
                    validPacketsCount++;
            }
        }
        else{
            validPacketsCount = source.length;            
        }

        //If there are null or invalid packets, copy only the valid ones, otherwise just reference the source array
        if(validPacketsCount != source.length){
            result = new ECGPacket[validPacketsCount];
            int destIndex = 0;

            for(int i = 0; i < source.length; i++){
                if(source[i] != null && source[i].isValid()){
                    result[destIndex++] = source[i];
                }
            }
        }
        else{
            result = source;
        }
        
        return result;
    }

    private boolean checkDataIntegrity(byte[] byteBuffer){
        boolean packetsAreCorrect = false;
        
        int currentPacketNumber = (int)byteBuffer[20] & 0xFF;
        
        mLastPacketNumber = (mLastPacketNumber + 1) % 256;
        if(mLastPacketNumber != currentPacketNumber){
            mLastPacketNumber = currentPacketNumber;
        }

        // Validity rests only on Miscellaneous.checksum(byteBuffer, 0, 21) equalling byte 21 read
        // as unsigned.
        int calculatedChecksum = Miscellaneous.checksum(byteBuffer, 0, 21);
        int checksum = byteBuffer[21] & 0xFF;
        if(calculatedChecksum == checksum){
            packetsAreCorrect = true;
        }
        
        return packetsAreCorrect;    
    }
}
