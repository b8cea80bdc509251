package stubs.android;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Host stand-in: Robolectric's UsbManager drops permission requests. This shadow keeps the device
 * of each one, in place of the system's permission dialog.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermissionManager extends ShadowUsbManager {
    private final List<UsbDevice> requested = new ArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requested.add(device);
    }

    /** The devices permission was asked for, oldest first */
    public List<UsbDevice> getPermissionRequests() {
        return new ArrayList<>(requested);
    }
}
