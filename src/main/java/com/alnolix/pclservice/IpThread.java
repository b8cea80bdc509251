/*
 * Runs a local socket server that accepts one client at a time, keeps only clients running under
 * this app's uid, and puts the bytes they send on IpRxQueue. The service latch is counted down
 * exactly once on start, whether or not the server socket opens. End of stream, a read error or an
 * interrupted put closes the client and dispatches FROM_IPTHREAD_CANCEL_IPTHREAD to the service
 * handler, and the loop then returns to accept. write sends data to the current client, and cancel
 * closes the client and server sockets so that a blocked accept or read returns.
 */
package com.alnolix.pclservice;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Arrays;

class IpThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.12.00";
    private static final String LOCALHOST_IPV4 = "127.0.0.1";
    private static final int FROM_IPTHREAD_CANCEL_IPTHREAD = 4920;
    private static final int RCVPORT = 5184;
    /**
     * These locks are static and shared by every instance. Each one guards a single stream or
     * socket field.
     */
    private static final Object mIpOutStreamLock = new Object();
    private static final Object mIpInStreamLock = new Object();
    private static final Object mIpSocketLock = new Object();
    private static final Object mIpServerSocketLock = new Object();

    private LocalSocket mmIpSocket;
    private LocalServerSocket mmIpServerSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    private boolean mmIpRunning;
    private final BluetoothService bluetoothService;

    public IpThread (BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }

    public void run() {
        Log.d(TAG, "IpThread: Started");
        try {
            // Android LocalServerSocket names are plain strings, so the address and port only form
            // the name "127.0.0.1.5184"; no network port is opened.
            mmIpServerSocket = new LocalServerSocket(LOCALHOST_IPV4 + "." + RCVPORT);
        } catch (IOException e) {
            Log.w(TAG, "IpThread: new ServerSocket failed");
            // Counting down before returning keeps manageConnectedSocket from waiting forever on a
            // failed server socket.
            bluetoothService.mLatch.countDown();
            return;
        }
        //Tell bluetoothService we're running
        bluetoothService.mLatch.countDown(); mmIpRunning = true;

        while(mmIpRunning) {
            // A fresh buffer is allocated on each pass, and each chunk is copied out to an exactly
            // sized array before queuing.
            final byte[] receiveBytes = new byte[8192];
            int numBytes = 0;

            // If there is no connection, we listen for one
            if (mmIpSocket == null && mmIpServerSocket != null) {
                try {
                    Log.d(TAG, "IpThread: Calling accept...");
                    /* Permanent blocking accept-call; only peers with this app's own uid are kept */
                    LocalSocket socket = mmIpServerSocket.accept();
                    if (socket.getPeerCredentials().getUid() == Process.myUid()) mmIpSocket = socket;
                    else socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A SocketException or a cancel ends the thread; any other accept error is
                    // retried after 1 s.
                    if((e instanceof SocketException) || !mmIpRunning) break;
                    else {
                        try {sleep(1000);} catch (InterruptedException ie) {Thread.currentThread().interrupt(); Log.d(TAG, "IpThread: Interrupted"); break;}
                    }
                }
                if (mmIpSocket != null) {
                    Log.d(TAG, "IpThread: Connection accepted");
                    try {
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) {e.printStackTrace();}
                } else {
                    Log.d(TAG, "IpThread: accept failed");
                }
            }


            // If accept produced no client, this stream is still null and the loop returns to
            // accept.
            if (mmIpInStream != null) {
                try {//Read from the Instream
                    // The read blocks; cancel closes the stream or socket to break it.
                    numBytes = mmIpInStream.read(receiveBytes);
                    if (numBytes == -1) { //EOS
                        Log.d(TAG, "IpThread: End of stream");
                        // Closing the client sets mmIpSocket to null, which sends the next pass
                        // back to accept.
                        closeIpStreams();
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(FROM_IPTHREAD_CANCEL_IPTHREAD);
                        // dispatchMessage runs the handler synchronously on this thread instead of
                        // posting the message to its queue.
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    } else {
                        try {
                            // For example, a 100-byte read queues a 100-byte array; put blocks
                            // while IpRxQueue is full.
                            byte[] bArr = Arrays.copyOf(receiveBytes, numBytes);
                            bluetoothService.IpRxQueue.put(bArr);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "IpThread: InterruptedException(put)");
                            closeIpStreams();
                            Message msg = bluetoothService.mUpdateHandler.obtainMessage(FROM_IPTHREAD_CANCEL_IPTHREAD);
                            bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "IpThread: IOException(read) " + e.getMessage());
                    closeIpStreams();
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(FROM_IPTHREAD_CANCEL_IPTHREAD);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        // Runs once the loop ends, closing the client and server sockets on every exit path.
        clean();
        Log.d(TAG, "IpThread: Ended");
    }
    private void clean() {
        Log.d(TAG, "IpThread: clean");
        closeLocalSocket();
        closeServerSocket();
    }
    public void write(byte[] bytes) {
        synchronized (mIpOutStreamLock) {
            // Does nothing when no client is connected; errors are logged and the data is dropped.
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(bytes);
                    // Flushed after every write so each chunk is sent to the client immediately.
                    mmIpOutStream.flush();
                } catch (IOException e) {
                    Log.d(TAG, "IpThread: write IOException");
                }
            }
        }
    }
    public void cancel() {
        Log.d(TAG, "IpThread: cancel");
        // Clearing the flag before closing means the accept or read failure that the closes cause
        // ends the loop instead of being retried.
        mmIpRunning = false;
        closeLocalSocket();
        closeServerSocket();
        synchronized (mIpInStreamLock) {
            if (mmIpInStream != null) {
                try {
                    Log.d(TAG, "IpThread: close instream");
                    mmIpInStream.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        Log.d(TAG, "IpThread: interrupt");
        interrupt();
    }
    private void closeIpStreams() {
        Log.d(TAG, "IpThread: closeIpStreams");
        synchronized (mIpInStreamLock) {
            if (mmIpInStream != null) {//Close IP In-stream
                try {mmIpInStream.close();}
                catch (IOException e) {e.printStackTrace();}
                mmIpInStream = null;
            }
        }
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {//Close IP Out-stream
                try {mmIpOutStream.close();}
                catch (IOException e) {e.printStackTrace();}
                mmIpOutStream = null;
            }
        }
        closeLocalSocket();
    }
    private void closeLocalSocket() {
        synchronized (mIpSocketLock) {
            if (mmIpSocket != null) {
                try {
                    Log.d(TAG, "IpThread: shutdownOutput");
                    // Both directions are shut down before close, which wakes any read blocked on
                    // this socket.
                    mmIpSocket.shutdownOutput();
                    Log.d(TAG, "IpThread: shutdownInput");
                    mmIpSocket.shutdownInput();
                    Log.d(TAG, "IpThread: close socket");
                    mmIpSocket.close();
                }
                catch (IOException e) {e.printStackTrace();}
                // Cleared even if closing failed, so run goes back to accept.
                mmIpSocket = null;
            }
        }
    }
    private void closeServerSocket() {
        synchronized (mIpServerSocketLock) {
            //Cancel ServerSocket
            if (mmIpServerSocket != null) {
                try {
                    Log.d(TAG, "IpThread: close server socket");
                    // Os.shutdown exists only from API 21, so older versions just close the server
                    // socket.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        shutdownServerSocket();
                    mmIpServerSocket.close();
                }
                catch (IOException e) {e.printStackTrace();}
            }
        }
    }
    private void shutdownServerSocket() {
        try {
            //Shut down both directions of the server socket's file descriptor
            Log.d(TAG, "IpThread: shutdownServerSocket");
            Os.shutdown(mmIpServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (Exception e) {e.printStackTrace();}
    }

}
