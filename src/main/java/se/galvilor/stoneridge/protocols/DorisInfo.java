/*
 * Byte codes 0 to 7 that name kinds of device information, such as software version or serial
 * number; the private constructor keeps the class constant-only.
 */
package se.galvilor.stoneridge.protocols;

public final class DorisInfo {
    public static final byte DORIS_SOFTWARE_VERSION = 1;
    public static final byte DORIS_HARDWARE_VERSION = 2;
    public static final byte BT_FIRMWARE_VERSION = 3;
    public static final byte BT_HARDWARE_VERSION = 4;
    public static final byte RS232_BAUDRATE_SET = 5;
    public static final byte SERIAL_NUMBER = 6;
    public static final byte LOCAL_BT_DEVICE_NAME = 7;
    public static final byte PRODUCT_INFO = 0;

    private DorisInfo() {}
}
