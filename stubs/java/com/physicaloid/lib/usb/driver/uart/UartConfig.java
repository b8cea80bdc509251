package com.physicaloid.lib.usb.driver.uart;

/**
 * Stand-in for Physicaloid's serial port settings (see com.physicaloid.lib.Physicaloid): with no
 * device to set up, it keeps nothing.
 */
public class UartConfig {
    public UartConfig(int baudrate, int dataBits, int stopBits, int parity, boolean dtrOn, boolean rtsOn) {
    }
}
