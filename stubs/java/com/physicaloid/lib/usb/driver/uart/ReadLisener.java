package com.physicaloid.lib.usb.driver.uart;

/**
 * Stand-in for Physicaloid's read callback (see com.physicaloid.lib.Physicaloid).
 */
public interface ReadLisener {
    void onRead(int size);
}
