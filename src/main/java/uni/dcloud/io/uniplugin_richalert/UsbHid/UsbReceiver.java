/*
 * Base class that keeps the shared USB state (manager, device, connection, endpoints and listener)
 * and reacts to system USB broadcasts. SetIntent stores the context and listener and registers
 * this receiver. After that, an attach broadcast leads to a permission request, a granted
 * permission leads to OpenDevice, and a detach leads to CloseUsb. The open and close steps run
 * only when the object also implements IUsbDevice.
 */
package uni.dcloud.io.uniplugin_richalert.UsbHid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbReceiver extends BroadcastReceiver {
    protected static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * The subclass sets this when a connection opens and clears it on close; UsbHidWXModule reads
     * it to skip reopening.
     */
    public boolean isConnection = false;
    protected UsbEndpoint usbEndpointIn;
    protected UsbEndpoint usbEndpointOut;
    protected PendingIntent mPermissionIntent;
    protected UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;
    protected IUsbDeviceEvent onEvent;
    protected Intent intent;
    protected Context mctx;

    /**
     * Must be called before any broadcast arrives, because onReceive uses the usbManager set here.
     * The device is read from the given intent's EXTRA_DEVICE. The intent UsbHidWXModule passes
     * carries no device, so the value is null and OpenDevice returns without acting.
     */
    public void SetIntent(Context ctx, Intent intent, IUsbDeviceEvent event) throws InterruptedException {
        mctx = ctx;
        this.intent = intent;
        onEvent = event;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mctx.registerReceiver(this, filter);
        //建立一个PendingIntent对象，去向UsbManager申请权限
        mPermissionIntent = PendingIntent.getBroadcast(mctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager = (UsbManager) mctx.getSystemService(Context.USB_SERVICE);
        if (this instanceof IUsbDevice) {
            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            IUsbDevice dev = (IUsbDevice) this;
            dev.OpenDevice(usbDevice);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    //转到usbManager这里去申请usb权限
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    // Asks the user for access; the answer comes back to this receiver as an
                    // ACTION_USB_PERMISSION broadcast.
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }
            break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (this instanceof IUsbDevice) {
                    IUsbDevice dev = (IUsbDevice) this;
                    // CloseUsb acts only if the detached device has the stored vid and pid.
                    dev.CloseUsb(usbDevice);
                }
                break;
            case ACTION_USB_PERMISSION:
                synchronized (this) {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request, a request without a device, or a device with no interfaces
                    // is ignored.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // 给权限啦
                        if (usbDevice != null) {
                            // call method to set up device communication
                            if (usbDevice.getInterfaceCount() > 0) {
                                UsbInterface intf = usbDevice.getInterface(0);
                                // Sets the output endpoint early; OpenDevice, through OpenUsb,
                                // sets both endpoints again from interface 0.
                                usbEndpointOut = intf.getEndpointCount() > 1 ? intf.getEndpoint(1) : null;
                                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                // 用户同意给这个权限，与这个设备通信时就不会再出现申请对话框了
                                if (intf != null && this instanceof IUsbDevice) {
                                    IUsbDevice dev = (IUsbDevice) this;
                                    dev.OpenDevice(usbDevice);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

}
