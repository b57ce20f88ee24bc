package com.cydadex.electrosmart.communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cydadex.electrosmart.config.GlobalConfiguration;
import com.cydadex.electrosmart.data.ECGDataHandler;
import com.cydadex.electrosmart.tools.Miscellaneous;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The link to the ECG device, bound by the application and MainActivity. It speaks the device's
 * wire format: an RFCOMM socket, 22-byte frames from the device (0xA5, kind, payload, checksum)
 * and 2-byte commands to it. A reader thread cuts the stream into frames and hands them to the
 * shared ECGDataHandler: the variables always, the samples only while a transfer runs.
 *
 * It tells of the link through two local broadcasts: CONNECTION_CONNECTED once the device has
 * answered the first request for its variables, CONNECTION_FAILED when a socket fails to open,
 * the device does not answer in time, or an open link drops. Disconnect and killConnection tell
 * nothing.
 */
public class BluetoothConnectionService extends Service {

    public static final String CONNECTION_CONNECTED = "BluetoothConnectionService.CONNECTION_CONNECTED";
    public static final String CONNECTION_FAILED = "BluetoothConnectionService.CONNECTION_FAILED";

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int FRAME_LENGTH = 22;
    private static final byte FRAME_START = (byte) 0xA5;
    private static final byte KIND_SAMPLES = 0x01;
    private static final byte KIND_CORE_VARIABLES = 0x02;
    private static final byte KIND_PROD_VARIABLES = 0x03;

    private static final byte GET_ALL_VARIABLES = 0x10;
    private static final byte GET_CORE_VARIABLES = 0x11;
    private static final byte START_DATA_TRANSFER = 0x20;
    private static final byte STOP_DATA_TRANSFER = 0x21;

    /**
     * Millivolts per ADC count of the samples.
     */
    private static final float SAMPLE_GAIN = 0.006104f;

    /**
     * How long a connecting device has to answer the request for its variables.
     */
    static long sAnswerTimeoutMillis = 5000;

    private final LocalBinder mBinder = new LocalBinder();

    /**
     * The link or the connection attempt in course, null when there is none.
     */
    private volatile Link mLink = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        dropLink();
        super.onDestroy();
    }

    /**
     * Closes the current link or attempt without telling anyone.
     */
    private synchronized void dropLink() {
        Link link = mLink;
        mLink = null;
        if (link != null) {
            link.close();
        }
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The device operations, called on the binder itself.
     */
    public class LocalBinder extends Binder {

        /**
         * Connects to the device with that address in the background and returns at once.
         */
        public void Connect(String address) {
            synchronized (BluetoothConnectionService.this) {
                dropLink();
                mLink = new Link(address);
                mLink.start();
            }
        }

        /**
         * Closes the link in order: the transfer stops first.
         */
        public void Disconnect() {
            stopDataTransfer();
            dropLink();
        }

        /**
         * Drops the link or the connection attempt at once.
         */
        public void killConnection() {
            dropLink();
        }

        public boolean isConnected() {
            Link link = mLink;
            return link != null && link.mConnected;
        }

        public void getAllVariables() {
            send(GET_ALL_VARIABLES);
        }

        public void getCoreVariables() {
            send(GET_CORE_VARIABLES);
        }

        public void startDataTransfer() {
            Link link = mLink;
            if (link != null) {
                link.mTransferring = true;
                link.send(START_DATA_TRANSFER);
            }
        }

        public void stopDataTransfer() {
            Link link = mLink;
            if (link != null) {
                link.mTransferring = false;
                link.send(STOP_DATA_TRANSFER);
            }
        }

        private void send(byte command) {
            Link link = mLink;
            if (link != null) {
                link.send(command);
            }
        }
    }

    /**
     * One link to a device: its thread opens the socket, starts the reader, asks for the
     * variables and waits for them.
     */
    private class Link extends Thread {

        private final String mAddress;
        private final CountDownLatch mAnswered = new CountDownLatch(1);
        private volatile BluetoothSocket mSocket = null;
        private volatile OutputStream mOutputStream = null;
        private volatile boolean mConnected = false;
        private volatile boolean mTransferring = false;
        private boolean mProdVariablesArrived = false;

        Link(String address) {
            super("BluetoothConnectionService.Link");
            mAddress = address;
        }

        @Override
        public void run() {
            try {
                mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                if (mLink != this) {
                    close();
                    return;
                }
                mSocket.connect();
                mOutputStream = mSocket.getOutputStream();
                final InputStream inputStream = mSocket.getInputStream();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(inputStream);
                    }
                }, "BluetoothConnectionService.Reader").start();

                send(GET_ALL_VARIABLES);
                if (mAnswered.await(sAnswerTimeoutMillis, TimeUnit.MILLISECONDS)) {
                    synchronized (BluetoothConnectionService.this) {
                        if (mLink == this) {
                            mConnected = true;
                            broadcast(CONNECTION_CONNECTED);
                        }
                    }
                    return;
                }
            } catch (IOException e) {
                // The socket failed to open.
            } catch (InterruptedException e) {
                // Given up.
            }
            fail();
        }

        /**
         * Writes a command; the writes of all threads go one at a time.
         */
        void send(byte command) {
            OutputStream outputStream = mOutputStream;
            if (outputStream == null) {
                return;
            }
            try {
                synchronized (outputStream) {
                    outputStream.write(new byte[] {FRAME_START, command});
                    outputStream.flush();
                }
            } catch (IOException e) {
                fail();
            }
        }

        /**
         * Cuts the stream into frames and hands them on, until the link ends.
         */
        private void read(InputStream inputStream) {
            byte[] buffer = new byte[1024];
            int length = 0;
            try {
                while (mLink == this) {
                    int read = inputStream.read(buffer, length, buffer.length - length);
                    if (read < 0) {
                        break;
                    }
                    length += read;
                    int start = 0;
                    while (length - start >= 2 && mLink == this) {
                        if (buffer[start] != FRAME_START || !isKnownKind(buffer[start + 1])) {
                            start++;
                        } else if (length - start < FRAME_LENGTH) {
                            break;
                        } else if (dispatch(Arrays.copyOfRange(buffer, start, start + FRAME_LENGTH))) {
                            start += FRAME_LENGTH;
                        } else {
                            start++;
                        }
                    }
                    System.arraycopy(buffer, start, buffer, 0, length - start);
                    length -= start;
                }
            } catch (IOException e) {
                // The link dropped.
            }
            fail();
        }

        private boolean isKnownKind(byte kind) {
            return kind == KIND_SAMPLES || kind == KIND_CORE_VARIABLES || kind == KIND_PROD_VARIABLES;
        }

        /**
         * Hands a frame to the data handler. Returns false for a variables frame with a wrong
         * checksum, which is dropped.
         */
        private boolean dispatch(byte[] frame) {
            ECGDataHandler dataHandler = GlobalConfiguration.getInstance().ECGDataHandler;
            if (frame[1] == KIND_SAMPLES) {
                // The handler checks the checksum of the samples itself.
                if (mTransferring) {
                    dataHandler.appendAndProcess(frame, SAMPLE_GAIN);
                }
                return true;
            }
            if (Miscellaneous.checksum(frame, 0, FRAME_LENGTH - 1) != (frame[FRAME_LENGTH - 1] & 0xFF)) {
                return false;
            }
            if (frame[1] == KIND_PROD_VARIABLES) {
                dataHandler.setProdVariablesFromPacket(frame);
                mProdVariablesArrived = true;
            } else {
                dataHandler.setCoreVariablesFromPacket(frame);
                // The device answers a request for all variables with the production frame, then
                // the core one.
                if (mProdVariablesArrived) {
                    mAnswered.countDown();
                }
            }
            return true;
        }

        /**
         * Ends this link, telling of it if it was still the service's link.
         */
        private void fail() {
            synchronized (BluetoothConnectionService.this) {
                if (mLink != this) {
                    return;
                }
                mLink = null;
                close();
                broadcast(CONNECTION_FAILED);
            }
        }

        void close() {
            mAnswered.countDown();
            BluetoothSocket socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Closed anyway.
                }
            }
        }
    }
}
