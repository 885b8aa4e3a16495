/*
 * Contract through which UsbReceiver asks its subclass to open a matched device, open one
 * interface and close the device.
 */
package uni.dcloud.io.uniplugin_richalert.UsbHid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public interface IUsbDevice {
    public void OpenDevice(UsbDevice device);

    public UsbDeviceConnection OpenUsb(UsbInterface intf);

    public void CloseUsb(UsbDevice inDevice);
}
