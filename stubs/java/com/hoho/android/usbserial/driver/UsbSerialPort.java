// Replacement for the USB serial driver library: the port of a CDC-ACM adapter, read and written
// with bulk transfers on its data interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    /** The CDC control interface, interface 0 of an adapter. */
    private static final int CONTROL_INTERFACE = 0;

    private final UsbSerialDriver driver;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private volatile UsbDeviceConnection connection;

    UsbSerialPort(UsbSerialDriver driver, UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.driver = driver;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    /**
     * Opening twice is not refused here, unlike the library, which throws an IOException when
     * already open.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("No connection to the device");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim the data interface");
        }
        this.connection = connection;
    }

    /** Stop bits: 1, 3 for one and a half, or 2. Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Stop-bit values other than 2 and 3 become one stop bit here; the library's CDC-ACM
        // driver throws IllegalArgumentException.
        byte charFormat = (byte) (stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                charFormat, (byte) parity, (byte) dataBits};
        // The request always goes to interface 0, where the library uses the control interface it
        // found.
        if (openConnection().controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, CONTROL_INTERFACE,
                lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("Setting the line coding failed");
        }
    }

    public boolean isOpen() {
        return connection != null;
    }

    /** The count of bytes read, 0 when the timeout passed first; timeout 0 waits without end. */
    public int read(byte[] buffer, int timeout) throws IOException {
        int length = openConnection().bulkTransfer(readEndpoint, buffer, buffer.length, timeout);
        openConnection(); // closed while the read waited
        return Math.max(length, 0);
    }

    public void write(byte[] src, int timeout) throws IOException {
        int length = openConnection().bulkTransfer(writeEndpoint, src, src.length, timeout);
        if (length < src.length) {
            throw new IOException("Wrote " + length + " of " + src.length + " bytes");
        }
    }

    public void close() throws IOException {
        UsbDeviceConnection open = openConnection();
        connection = null;
        open.releaseInterface(dataInterface);
        open.close();
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection open = connection;
        if (open == null) {
            throw new IOException("Connection closed");
        }
        return open;
    }
}
