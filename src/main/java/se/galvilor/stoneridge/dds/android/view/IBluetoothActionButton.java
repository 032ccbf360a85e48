/*
 * An action button that can also be told whether Bluetooth is enabled.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IBluetoothActionButton extends IActionButton {

    void setBluetoothEnabled(boolean bluetoothEnabled);

}
