/*
 * Listener that is told when the device connects or disconnects and is handed each block of bytes
 * read from it.
 */
package uni.dcloud.io.uniplugin_richalert.UsbHid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public interface IUsbDeviceEvent {
    public void UsbLineOnEvent(final UsbDevice dev,final UsbDeviceConnection connection);
    public void UsbLineOffEvent(final UsbDevice dev,final UsbDeviceConnection connection);
    public void onRecvOnEvent(final byte[]data);
	
}
