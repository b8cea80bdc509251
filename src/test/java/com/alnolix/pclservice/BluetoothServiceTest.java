/*
 * Checks end to end that the native-facing calls start the PCL library and the Bluetooth bridge
 * service, and that bytes then flow both ways between a local-socket client on the PCL side and
 * the shadowed Bluetooth socket of the terminal. connectPcl and readWithin bound every wait by
 * WAIT_MS, so a stalled thread fails the test instead of hanging it.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import dk.pelvovia.codrive.NativeFunctionsService;
import dk.pelvovia.codrive.StartService;
import stubs.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final long WAIT_MS = 5000;

    /** The PCL library's side: a client of IpThread's local socket, retried while it starts */
    private static LocalSocket connectPcl() throws Exception {
        // A fresh LocalSocket is made for each attempt; once the deadline passes, the last connect
        // failure is rethrown instead of retried.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("127.0.0.1.5184"));
                return socket;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    private static byte[] readWithin(InputStream in, int count) throws Exception {
        // Reading runs on its own thread so Future.get can give up after WAIT_MS with a
        // TimeoutException; shutdownNow then interrupts that reader.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            return reader.submit(() -> {
                byte[] bytes = new byte[count];
                // A read may return fewer bytes than asked, so the loop keeps filling from offset
                // n until count bytes are in.
                for (int n = 0; n < count; )
                    n += in.read(bytes, n, count - n);
                return bytes;
            }).get(WAIT_MS, TimeUnit.MILLISECONDS);
        } finally {
            reader.shutdownNow();
        }
    }

    @Test
    public void openBridgesTerminalAndPclLibrary() throws Exception {
        NativeSide.clear();
        StartService codrive = Robolectric.buildService(StartService.class).create().get();
        NativeFunctionsService.openIngenicoTcpBridge();
        // Asking for the TCP bridge before any Bluetooth open adds no bridge, so the bridge
        // depends on openIngenicoBluetooth having run first.
        assertTrue(NativeSide.received("AddDynamicBridge").isEmpty());

        NativeFunctionsService.openIngenicoBluetooth("00:11:22:33:44:55");
        NativeFunctionsService.openIngenicoTcpBridge();

        // Each native call is recorded as its argument list; exactly one call of each is expected
        // after the second bridge request.
        assertEquals(Arrays.asList(Arrays.asList(false, false, 0, "")), NativeSide.received("StartPCLFromJNI"));
        assertEquals(Arrays.asList(Arrays.asList(true, false, false)), NativeSide.received("startServiceC"));
        assertEquals(Arrays.asList(Arrays.asList(6001, 1)), NativeSide.received("AddDynamicBridge"));
        Intent started = shadowOf(codrive).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", started.getStringExtra("BT_ADDRESS"));

        // The default adapter is switched on before the service is created and its Bluetooth
        // thread started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        // mBtThread is read by reflection so the test can wait for that thread to end once the
        // service is destroyed.
        Thread bluetooth = ReflectionHelpers.getField(controller.get(), "mBtThread");
        try (LocalSocket pcl = connectPcl()) {
            BluetoothSocket terminal = ReflectionHelpers.getField(bluetooth, "mmBtSocket");
            assertEquals("00:11:22:33:44:55", terminal.getRemoteDevice().getAddress());

            // PCL to terminal: bytes written on the local socket must reach the terminal socket's
            // output sink within WAIT_MS.
            pcl.getOutputStream().write(new byte[] {2, 'P', 'C', 'L'});
            assertArrayEquals(new byte[] {2, 'P', 'C', 'L'}, readWithin(shadowOf(terminal).getOutputStreamSink(), 4));

            // Terminal to PCL: bytes fed into the terminal socket's input must come out of the
            // local socket.
            shadowOf(terminal).getInputStreamFeeder().write(new byte[] {6, 'O', 'K'});
            assertArrayEquals(new byte[] {6, 'O', 'K'}, readWithin(pcl.getInputStream(), 3));
        } finally {
            // Destroying the service cancels the Bluetooth thread; the join and the isAlive check
            // prove it ends within WAIT_MS.
            controller.destroy();
            bluetooth.join(WAIT_MS);
        }
        assertFalse(bluetooth.isAlive());
    }
}
