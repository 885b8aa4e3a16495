/*
 * Drives one USB device selected by vendor and product id. Either OpenUsb(vid, pid) or a
 * permission grant handled in UsbReceiver leads to OpenDevice, which opens interface 0, takes
 * endpoint 0 for input and endpoint 1 for output, and starts a background reader. The reader polls
 * the input endpoint while holding syncobj, and SendData takes the same lock, so a command and its
 * reply are not interleaved with polling reads. CloseUsb reports the disconnect, clears the
 * endpoints so the reader stops, and closes the connection under the lock. SetIntent or
 * GetDeviceList must first set the context and manager.
 */
package uni.dcloud.io.uniplugin_richalert.UsbHid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbHidDevice extends UsbReceiver implements IUsbDevice {
    /**
     * Filter used by OpenDevice and CloseUsb, set by OpenUsb(vid, pid); both stay 0 until then.
     */
    private int vid, pid;
    private ExecutorService executor;
    /**
     * Lock shared by the reader loop, SendData and the connection close, so only one bulk transfer
     * uses the connection at a time.
     */
    private Object syncobj = new Object();
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // The same 64-byte buffer is reused for every read and zeroed after each listener
            // call, so a listener must copy any bytes it keeps; UsbHidWXModule clones them.
            final byte[] datain = new byte[64];
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The loop ends when the executor is shut down or cleared, or when CloseUsb clears usbEndpointIn.
            while (executor != null && !executor.isShutdown()) {
                try {
                    synchronized (syncobj) {

                        if (usbEndpointIn != null) {
                            // Each read waits at most 50 ms, so the lock is released regularly and
                            // SendData can run between reads. Any exception is printed and the
                            // loop continues.
                            int ret = usbDeviceConnection.bulkTransfer(usbEndpointIn, datain, 64, 50);
                            if (ret > 0 && onEvent != null) {
                                onEvent.onRecvOnEvent(datain);
                                Arrays.fill(datain, (byte) 0);
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    @Override
    public void OpenDevice(UsbDevice device) {
        // Only a device whose ids match the stored vid and pid is opened. The connection is made
        // on interface 0 of the usbDevice field, and isConnection records whether it succeeded.
        if (device != null && device.getVendorId() == vid && device.getProductId() == pid) {
            usbDeviceConnection = OpenUsb(usbDevice.getInterface(0));
            isConnection = (usbDeviceConnection != null);
            if (isConnection) {
                if (onEvent instanceof IUsbDeviceEvent) {
                    onEvent.UsbLineOnEvent(device, usbDeviceConnection);
                }
            }
        }
    }
    @Override
    public UsbDeviceConnection OpenUsb(UsbInterface intf) {
        // Endpoint 1 is taken as OUT and endpoint 0 as IN; an interface without endpoint 1 is not opened.
        usbEndpointOut = intf.getEndpointCount() > 1 ? intf.getEndpoint(1) : null;
        if (usbEndpointOut == null) {
            return null;
        }
        usbEndpointIn = intf.getEndpoint(0);
        if (usbEndpointIn == null) {
            return null;
        }
        // Without permission nothing is opened and null is returned. Permission is requested in
        // OpenUsb(vid, pid) or when a device is attached.
        if (usbManager.hasPermission(usbDevice)) {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
            if (usbDeviceConnection == null) {
                return null;
            }
            // The reader starts before the interface is claimed. If the claim fails, the reader is
            // shut down and the connection is closed under the lock, so a read already in progress
            // finishes first.
            executor = Executors.newSingleThreadExecutor();
            executor.execute(mRunnable);
            if (usbDeviceConnection.claimInterface(intf, true)) {
                return usbDeviceConnection;
            }
            executor.shutdown();
            synchronized (syncobj) {
                usbDeviceConnection.close();
            }
        }
        return null;
    }

    /**
     * Looks for the first attached device with these ids. It returns true only when that device
     * already had permission and opened now. It returns false both when nothing matches and when
     * permission has just been requested; in the second case the grant broadcast opens the device
     * later.
     */
    public boolean OpenUsb(int vid, int pid) {
        this.vid = vid;
        this.pid = pid;
        usbManager = (UsbManager) mctx.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
        Iterator<UsbDevice> e = usbManager.getDeviceList().values().iterator();
        while (e.hasNext()) {
            usbDevice = e.next();
            if (usbDevice.getVendorId() == vid && usbDevice.getProductId() == pid) {
                if (usbManager.hasPermission(usbDevice)) {
                    OpenDevice(usbDevice);
                    return isConnection;
                } else {
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                    return false;
                }
            }
        }
        return false;
    }
    public List<UsbDevice> GetDeviceList(Context ctx)
    {
        // Besides listing devices, this sets the context, manager and permission intent that
        // OpenUsb(vid, pid) uses, and leaves usbDevice pointing at the last device listed.
        mctx = ctx;
        usbManager = (UsbManager) mctx.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
        Iterator<UsbDevice> e = usbManager.getDeviceList().values().iterator();
        List<UsbDevice> deviceList = new ArrayList<UsbDevice> ();
        while (e.hasNext()) {
            usbDevice = e.next();
            deviceList.add(usbDevice);
        }
        return deviceList;
    }
    @Override
    public void CloseUsb(UsbDevice inDevice) {
        // A null device matches any device; the event then names the device that was opened.
        if (inDevice == null  || inDevice.getVendorId() == vid && inDevice.getProductId() == pid) {
            // Nothing happens unless a connection is open, so a repeated close, or a detach before
            // any open, returns without effect.
            if (isConnection) {
                isConnection = false;
                if (onEvent instanceof IUsbDeviceEvent) {
                    onEvent.UsbLineOffEvent(inDevice != null ? inDevice : usbDevice, usbDeviceConnection);
                }
                // Clearing usbEndpointIn makes the reader loop break on its next pass, in addition
                // to the executor shutdown.
                usbEndpointIn = null;
                usbEndpointOut = null;
                executor.shutdown();
                synchronized (syncobj) {
                    usbDeviceConnection.close();
                }
                executor = null;
            }
        }
    }
    
    /**
     * Returns the number of bytes written, or a negative value on failure or timeout, as reported
     * by bulkTransfer.
     */
    public int sendData(byte[] bytes, int length, int timeout) throws Exception {
        if (!isConnection) {
            throw new Exception("设备未打开，请先打开设备");
        }
        return usbDeviceConnection.bulkTransfer(usbEndpointOut, bytes, length, timeout);
    }

    /**
     * Unlike sendData, this does not check for an open connection.
     */
    public int receiveData(byte[] bytes, int length, int timeout) {
        return usbDeviceConnection.bulkTransfer(usbEndpointIn, bytes, length, timeout);
    }

    /**
     * Sends the whole array with a 1000 ms timeout. If isRevc is set, it then waits up to 3000 ms
     * for one 64-byte reply; otherwise it returns null. Holding syncobj keeps the reader loop from
     * taking the reply first.
     */
    public byte[] SendData(byte[] sdata, boolean isRevc) throws Exception {
        synchronized (syncobj) {
            byte[] rdata = null;
            int ret = sendData(sdata, sdata.length, 1000);
            if (ret < 0) {
                throw new Exception("发送数据失败");
            }
            if (isRevc) {
                rdata = new byte[64];
                ret = this.receiveData(rdata, 64, 3000);
                if (ret < 0) {
                    throw new Exception("未收到数据");
                }
            }
            return rdata;
        }
    }

}
