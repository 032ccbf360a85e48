/*
 * One exchange with a connected dongle, run over the socket's input and output streams, which may
 * throw IOException.
 */
package se.galvilor.stoneridge.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BluetoothOperation {
    void execute(InputStream inputStream, OutputStream outputStream) throws IOException;
}
