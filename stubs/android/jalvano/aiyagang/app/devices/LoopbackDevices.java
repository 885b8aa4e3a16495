// Stand-in USB devices for runs under Robolectric, where no device is attached: a HID device and a
// CDC-ACM serial adapter, built with Android's hidden constructors. Their connections are loopbacks
// (ShadowLoopbackConnection), and the host plugs them in (ShadowHostUsbManager).
package jalvano.aiyagang.app.devices;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

public final class LoopbackDevices {
    private static int nextAddress = 2;

    private LoopbackDevices() {
    }

    /** Interface 0 of class HID: endpoint 0 is IN, endpoint 1 is OUT, 64-byte reports. */
    public static UsbDevice hid(int vendorId, int productId, String productName) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        return device(vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE, productName, hid);
    }

    /** Interface 0 of class HID with an IN endpoint alone, as on a keyboard. */
    public static UsbDevice hidInputOnly(int vendorId, int productId, String productName) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        return device(vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE, productName, hid);
    }

    /** A CDC control interface 0, and a CDC data interface 1 with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice serialAdapter(int productId, String productName) {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return device(0x1209, productId, UsbConstants.USB_CLASS_COMM, productName, control, data);
    }

    private static UsbDevice device(int vendorId, int productId, int deviceClass, String productName, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = "/dev/bus/usb/001/" + String.format("%03d", nextAddress++);
        return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Loopback", productName, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
