package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bridges the payment terminal, reached over Bluetooth (BluetoothThread), with the PCL library,
 * reached over the local socket of IpThread. The terminal's address comes with the start intent
 * as the extra "BT_ADDRESS".
 */
public class BluetoothService extends Service {
    private static final String TAG = "PCLSERVICELIB_2.12.00";
    private static final int FROM_IPTHREAD_CANCEL_IPTHREAD = 4920;

    /** Serial port profile */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** What the terminal sent, on its way to the PCL side */
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();
    /** What the PCL side sent, on its way to the terminal */
    final BlockingQueue<byte[]> IpRxQueue = new LinkedBlockingQueue<>();

    BluetoothAdapter mBtAdapter;
    volatile String mBtRemoteAddress;
    volatile boolean mBtConnected;
    CountDownLatch mLatch;
    IpThread mIpThread;
    IpTxThread mIpTxThread;
    IpRxThread mIpRxThread;

    private volatile String mBtAddress;
    private BluetoothThread mBtThread;

    /** The PCL side closed its local connection: the Bluetooth link is dropped and made again */
    final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FROM_IPTHREAD_CANCEL_IPTHREAD && mBtThread != null)
                mBtThread.closeInStream();
        }
    };

    String getBluetoothAddress() {
        return mBtAddress;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            mBtAddress = intent.getStringExtra("BT_ADDRESS");
        if (mBtThread == null) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "BluetoothService: onDestroy");
        if (mBtThread != null)
            mBtThread.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Moves the byte arrays of one queue on, until cancelled */
    abstract class QueueThread extends Thread {
        private final BlockingQueue<byte[]> mQueue;

        QueueThread(BlockingQueue<byte[]> queue) {
            mQueue = queue;
        }

        abstract void forward(byte[] bytes);

        @Override
        public void run() {
            mLatch.countDown();
            try {
                while (!isInterrupted())
                    forward(mQueue.take());
            } catch (InterruptedException e) {
                Log.d(TAG, getClass().getSimpleName() + ": Interrupted");
            }
        }

        void cancel() {
            interrupt();
        }
    }

    /** Terminal to PCL side */
    class IpTxThread extends QueueThread {
        IpTxThread(BlockingQueue<byte[]> queue) {
            super(queue);
        }

        @Override
        void forward(byte[] bytes) {
            mIpThread.write(bytes);
        }
    }

    /** PCL side to terminal */
    class IpRxThread extends QueueThread {
        IpRxThread(BlockingQueue<byte[]> queue) {
            super(queue);
        }

        @Override
        void forward(byte[] bytes) {
            mBtThread.write(bytes);
        }
    }
}
