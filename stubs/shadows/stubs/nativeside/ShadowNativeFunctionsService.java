/*
 * Each callback is only recorded in NativeSide under its bare name, with its arguments in order,
 * and nothing else runs.
 */
package stubs.nativeside;

import android.hardware.usb.UsbDevice;

import dk.pelvovia.codrive.NativeFunctionsService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native side's end of NativeFunctionsService's callbacks: each call goes to NativeSide. */
@Implements(NativeFunctionsService.class)
public class ShadowNativeFunctionsService {
    @Implementation
    protected static void onFlightModeChanged(boolean flightMode) {
        NativeSide.record("onFlightModeChanged", flightMode);
    }

    @Implementation
    protected static void onBluetoothPowerStateChanged(boolean state) {
        NativeSide.record("onBluetoothPowerStateChanged", state);
    }

    @Implementation
    protected static void onGpsStatusChanged(boolean state) {
        // This has no "activity." prefix, unlike the activity shadow's callback of the same name,
        // so NativeSide.received("onGpsStatusChanged") gives only this service's calls.
        NativeSide.record("onGpsStatusChanged", state);
    }

    @Implementation
    protected static void onInternetConnectivityChanged(boolean connected) {
        NativeSide.record("onInternetConnectivityChanged", connected);
    }

    @Implementation
    protected static void onBluetoothBondChanged(String message) {
        NativeSide.record("onBluetoothBondChanged", message);
    }

    @Implementation
    protected static void onReceiveNativeBatteryChanged(int a, int b, int c, int d, int e) {
        NativeSide.record("onReceiveNativeBatteryChanged", a, b, c, d, e);
    }

    @Implementation
    protected static void onReceiveNativeMounted() {
        NativeSide.record("onReceiveNativeMounted");
    }

    @Implementation
    protected static void onReceiveNativeUnmounted() {
        NativeSide.record("onReceiveNativeUnmounted");
    }

    @Implementation
    protected static void onException(String error) {
        NativeSide.record("onException", error);
    }

    @Implementation
    protected static void onTomTomVideoAvailableChanged(boolean value) {
        NativeSide.record("onTomTomVideoAvailableChanged", value);
    }

    @Implementation
    protected static void onButtonAction(String name) {
        NativeSide.record("onButtonAction", name);
    }

    @Implementation
    protected static void onUsbDeviceAttached(UsbDevice device) {
        NativeSide.record("onUsbDeviceAttached", device);
    }

    @Implementation
    protected static void onUsbDeviceDetached(UsbDevice device) {
        NativeSide.record("onUsbDeviceDetached", device);
    }

    @Implementation
    protected static void onPictureSaved(String fname) {
        NativeSide.record("onPictureSaved", fname);
    }
}
