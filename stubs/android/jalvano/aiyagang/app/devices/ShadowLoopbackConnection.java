// Stand-in for a USB device's side of a connection, under Robolectric: a loopback. What a bulk OUT
// transfer writes, later bulk IN transfers on the same connection read back, at most the length
// asked. An IN transfer with nothing to read waits its timeout and returns -1; timeout 0 waits
// until data comes or the connection closes.
package jalvano.aiyagang.app.devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackConnection extends ShadowUsbDeviceConnection {
    private byte[] pending = new byte[0];
    private boolean closed;
    private byte[] lastControlData;
    /** Set by ShadowHostUsbManager when another driver holds the device's interfaces. */
    boolean claimsRefused;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !claimsRefused && super.claimInterface(intf, force);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] joined = Arrays.copyOf(pending, pending.length + length);
            System.arraycopy(buffer, offset, joined, pending.length, length);
            pending = joined;
            notifyAll();
            return length;
        }
        long end = System.currentTimeMillis() + timeout;
        try {
            while (pending.length == 0 && !closed) {
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    return -1;
                }
                wait(timeout == 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (closed) {
            return -1;
        }
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        pending = Arrays.copyOfRange(pending, count, pending.length);
        return count;
    }

    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        lastControlData = Arrays.copyOf(buffer, length);
        return length;
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** The data of the last control transfer, such as a serial adapter's line coding. */
    public synchronized byte[] getLastControlData() {
        return lastControlData;
    }
}
