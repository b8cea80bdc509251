/*
 * Keeps a Bluetooth serial link open to the configured remote device and bridges it to helper
 * threads held on the shared BluetoothService. run loops while the adapter is enabled: it waits
 * for an address, then calls connect, which tries an insecure RFCOMM socket on channel 7 and then
 * an SDP lookup of SPP_UUID, saving the method that worked in shared preferences. Once connected
 * it opens the socket streams, starts three helper threads and waits for them in
 * manageConnectedSocket, then forwardData queues every read on IpTxQueue until the link drops.
 * write, closeInStream, closeBtStreams and closeBtSocket share one static lock on the streams and
 * socket.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {

    private static final String TAG = "PCLSERVICELIB_2.12.00";

    /**
     * Starts true so closeBtSocket does nothing before a socket exists; connect sets it false for
     * each new socket and closeBtSocket sets it true after closing, so one socket is closed at
     * most once.
     */
    private boolean mmBtSocketClosed = true;

    /**
     * Static, so it is shared by every instance of this class, not just this thread.
     */
    private static final Object mBtSocketLock = new Object();

    private BluetoothSocket mmBtSocket;
    private BluetoothDevice mmBtDevice;
    private InputStream mmBtInStream;
    private OutputStream mmBtOutStream;
    private boolean mmBtRunning;
    /**
     * Read from preferences at the start of run and updated by connect. A success in mode 0 pins
     * the method that worked, and a failure to create the insecure socket resets a pinned mode to
     * 0.
     */
    private int mmConnectMode = 0; //0: try all, 1: insecure socket, 2: SDP socket
    private final BluetoothService bluetoothService;

    BluetoothThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }
    private void manageConnectedSocket() {
        // The latch is made before any thread starts so that none can count down on an old latch;
        // its count of 3 matches the three threads started below.
        bluetoothService.mLatch = new CountDownLatch(3);
        Log.d(TAG, "BluetoothThread: manageConnectedSocket start threads");
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();
        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();
        try {
            // Blocks until all three threads count down. IpThread counts down even when its server
            // socket fails, so that failure does not stall this wait.
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and forwarding starts without confirming that all
            // three threads are ready.
            e.printStackTrace();
        }
        Log.d(TAG, "BluetoothThread: manageConnectedSocket Threads running");
    }
    private void manageDisconnectedSocket() {
        Log.d(TAG, "BluetoothThread: manageDisconnectedSocket stop threads");
        // Stops the threads in the order Tx, Rx, Ip. Each one that exists and is alive is
        // cancelled, then polled every 10 ms until it exits. An interrupt abandons that wait and
        // moves on to the next thread.
        if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive()) {
            Log.d(TAG, "BluetoothThread: manageDisconnectedSocket stop IpTxThread");
            bluetoothService.mIpTxThread.cancel();
            while (bluetoothService.mIpTxThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {break;}
            }
        }
        if ((bluetoothService.mIpRxThread != null) && bluetoothService.mIpRxThread.isAlive()) {
            bluetoothService.mIpRxThread.cancel();
            Log.d(TAG, "BluetoothThread: manageDisconnectedSocket stop IpRxThread");
            bluetoothService.mIpRxThread.cancel();
            while (bluetoothService.mIpRxThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {break;}
            }
        }
        if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive()) {
            Log.d(TAG, "BluetoothThread: manageDisconnectedSocket stop IpThread");
            bluetoothService.mIpThread.cancel();
            while (bluetoothService.mIpThread.isAlive()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {break;}
            }
        }
        Log.d(TAG, "BluetoothThread: manageDisconnectedSocket threads stopped");
    }
    private void writeConnectMode(int mode) {
        // The mode is stored under "ConnectMode" in a private preferences file; commit writes
        // synchronously before returning.
        SharedPreferences pref = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ConnectMode", mode);
        editor.commit();
    }
    private int readConnectMode() {
        SharedPreferences pref = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        // Returns 0 (try all) when nothing has been stored yet.
        return pref.getInt("ConnectMode", 0);
    }
    private boolean connect() {
        // Cleared first so the checks below and the return value reflect only this attempt. For
        // example, in mode 0, if the insecure socket connects, mode 1 is saved and the SDP block
        // is skipped. If it fails, the code waits 1 s, tries SDP, and on success saves mode 2. In
        // mode 1 a failed connect returns false without trying SDP.
        bluetoothService.mBtConnected = false;
        if (mmConnectMode != 2) {
            try { //workaround to avoid SDP
                // Uses reflection because createInsecureRfcommSocket is looked up by name and
                // invoked on the device with channel 7.
                Method m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                try {
                    mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    Log.d(TAG, "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    // Resetting the mode to 0 here also makes the SDP block below run in this same
                    // call, even if the mode was 1.
                    if (mmConnectMode != 0) { mmConnectMode = 0; writeConnectMode(0); }
                }
            } catch (Exception e) {
                Log.d(TAG, "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (mmConnectMode != 0) { mmConnectMode = 0; writeConnectMode(0); }
            }
            if (mmBtSocket != null) {
                Log.d(TAG, "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Only mode 0 learns; a pinned mode is left unchanged on success.
                    if (mmConnectMode == 0) { mmConnectMode = 1; writeConnectMode(1); }
                } catch (IOException e) {
                    Log.d(TAG, "BtThread: Connection failed(1)");
                    closeBtSocket();
                }
            }
        }
        // Runs in mode 0 or 2 when the first attempt did not connect. This includes a mode 1 that
        // was reset to 0 above.
        if ((mmConnectMode != 1) && !bluetoothService.mBtConnected) { //SDP version
            try {sleep(1000);}
            catch (InterruptedException ie) {Thread.currentThread().interrupt(); Log.d(TAG, "BtThread: Interrupted"); return false;}

            try {
                // Marked open before creation so that a failed connect lets closeBtSocket close
                // this socket.
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "BtThread: Failed to create socket(2)");
            }
            if (mmBtSocket != null) {
                Log.d(TAG, "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) { mmConnectMode = 2; writeConnectMode(2); }
                } catch (IOException e) {
                    Log.d(TAG, "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }
        if (bluetoothService.mBtConnected) Log.d(TAG, "BtThread: Connection succeeded");
        return bluetoothService.mBtConnected;
    }
    protected void forwardData() {
        // One 8 KB buffer is reused for every read; each chunk is copied out to an exactly sized
        // array before it is queued.
        byte[] tempArr = new byte[8192];
        byte[] bArr;
        int numBytes;//bytes returned from read()
        // Ends once cancel clears mmBtRunning or closeBtStreams clears mBtConnected.
        while (mmBtRunning && bluetoothService.mBtConnected) {
            Arrays.fill(tempArr, (byte)0);
            // Stays -1 when there is no stream or the read throws, so a closed stream is handled
            // the same way as end of stream.
            numBytes = -1;
            if (mmBtInStream != null) {
                try {
                    numBytes = mmBtInStream.read(tempArr);
                } catch (IOException e) {
                    Log.d(TAG, "BtThread: read IOException (stream closed)");
                }
            }
            if (numBytes == -1) { //EOS
                Log.d(TAG, "BtThread: read returns -1 (end stream)");
                closeBtStreams();
                // closeBtStreams clears mBtConnected, which ends the loop. Stopping the helper
                // threads here means the next connection starts a fresh set of them.
                manageDisconnectedSocket();
                // Waits 4 s before run tries to reconnect.
                try {sleep(4000);} catch (InterruptedException ie) {Log.d(TAG, "BtThread: interrupted");}
            } else {
                try {
                    // For example, a read of 5 bytes queues a 5-byte array; put blocks while the
                    // queue is full.
                    bArr = Arrays.copyOf(tempArr, numBytes);
                    bluetoothService.IpTxQueue.put(bArr);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    closeBtStreams();
                    manageDisconnectedSocket();
                }
            }
        }
    }
    public void run() {
        Log.d(TAG, "BtThread: Started");
        // Discovery is cancelled before connecting because an active discovery slows Bluetooth
        // connections.
        bluetoothService.mBtAdapter.cancelDiscovery();
        mmBtRunning = true;
        mmConnectMode = readConnectMode();

        //Loop to make sure that the Bluetooth connection is up
        int count = 0;
        while (mmBtRunning && bluetoothService.mBtAdapter.isEnabled()) {
            // Re-read on every pass so that a changed address takes effect on the next reconnect.
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            if (bluetoothService.mBtRemoteAddress == null) {
                // Polls every second until an address is configured or cancel clears mmBtRunning.
                do {
                    Log.d(TAG, "BtThread: No terminal configured!");
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!mmBtRunning) break;
                } while ((bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress()) == null);
            }
            //Check if we were interrupted during loop
            if (!mmBtRunning) break;
            // Resolved afresh each pass so connect uses the current address.
            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);
            if (connect()) { //Connection to Bluetooth device successful
                //But still make sure we weren't interrupted
                if (mmBtRunning) { //If not, we're good to go, transmitting data
                    try {
                        // Each successful connect creates a new socket, so its streams are fetched
                        // again here.
                        mmBtInStream = mmBtSocket.getInputStream();
                        mmBtOutStream = mmBtSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //Set up remaining threads before forwarding data
                    manageConnectedSocket();
                    //Returns when the connection ends; the loop then looks for a connection again
                    forwardData();
                    // Resets the backoff after a session, so the first retry after a drop waits
                    // only 1 s.
                    count = 0;
                } else {
                    Log.d(TAG, "BtThread: Cancelled");//Interrupted
                    break;
                }
            } else {
                try {
                    // Backoff doubles per failure and is capped by count stopping at 3: waits are
                    // 1 s, 2 s, 4 s, then 8 s on every later failure.
                    sleep((long) (Math.pow(2, count) * 1000));
                    if (count < 3) count++;
                } catch (InterruptedException ie) {Thread.currentThread().interrupt(); Log.d(TAG, "BtThread: Interrupted"); break;} //exit run
            }
        }
        // Runs on every exit path so the streams, socket and helper threads are released.
        closeBtStreams();
        manageDisconnectedSocket();
        Log.d(TAG, "BtThread: Ended");
    }
    public void write(byte[] bytes) {
        // Holding the same lock as closeBtStreams means a write waits for a close in progress and
        // then finds the out stream null and does nothing.
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                // A write error is logged and the data is dropped; the read loop detects the
                // broken link.
                try {mmBtOutStream.write(bytes);}
                catch (IOException e) {Log.d(TAG, "BtThread: write IOException (stream closed)");}
            }
        }
    }
    /* Shuts down the connection */
    void cancel() {
        Log.d(TAG, "BtThread: Cancelling...");
        // Clearing the flag first stops the loops in run and forwardData. Closing the streams
        // unblocks a pending read, and interrupt wakes any sleep.
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }
    private void closeBtStreams() {
        // The in stream is closed first so a read blocked in forwardData fails while the rest is
        // torn down.
        closeInStream();
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {e.printStackTrace();}
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        // Cleared last, after the socket is closed; this is what ends forwardData's loop.
        bluetoothService.mBtConnected = false;
    }
    /* Closing the Bluetooth In-stream causes the read-call to get an IOException */
    public void closeInStream() {
        synchronized (mBtSocketLock) {
            if (mmBtInStream != null) {
                try {mmBtInStream.close();}
                catch (IOException e) {e.printStackTrace();}
            }
        }
    }
    private static void cleanClose(BluetoothSocket socket) {
        // A null socket is ignored, so callers need not check.
        if (socket == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Runs only on API 17 and later. Its exceptions are logged, so socket.close below is
            // still attempted.
            try { cleanCloseFix(socket); }
            catch (Exception e) {Log.e(TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());}
        }

        try {socket.close();}
        catch (Exception e) {Log.e(TAG, "Exception during BluetoothSocket close: " + e.toString());}
    }
    /* Closes the socket's internal mSocket and mPfd through reflection and clears them */
    private static void cleanCloseFix(BluetoothSocket socket) throws IOException {
        Field field = null;
        LocalSocket localSocket = null;
        // Holds the socket's monitor while both fields are read, closed and cleared.
        synchronized (socket) {
            try {
                field = socket.getClass().getDeclaredField("mSocket");
                try {field.setAccessible(true); localSocket = (LocalSocket) field.get(socket);}
                catch (Exception e) {Log.e(TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());}
            } catch (Exception e) {Log.e(TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());}
            if (localSocket != null) {
                // Both directions are shut down before close, then the field is set to null.
                localSocket.shutdownInput();
                localSocket.shutdownOutput();
                localSocket.close();
                try {field.set(socket, null);}
                catch (Exception e) { Log.e(TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            ParcelFileDescriptor pfd = null;
            try {
                field = socket.getClass().getDeclaredField("mPfd");
                try {field.setAccessible(true); pfd = (ParcelFileDescriptor) field.get(socket);}
                catch (Exception e) {Log.e(TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());}
            }
            catch (Exception e) {Log.e(TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());}
            if (pfd != null) {
                // Same sequence for the file descriptor: close it, then clear the field.
                pfd.close();
                try {field.set(socket, null);}
                catch (Exception e) {Log.e(TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());}
            }
        }
    }

    private void closeBtSocket() {
        synchronized (mBtSocketLock) {
            // The flag prevents closing the same socket twice; connect resets it for each new
            // socket.
            if (mmBtSocket != null && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }
}
