// Stand-in for the system's part of USB, under Robolectric: plugging devices in and out with their
// broadcasts, openDevice answering null without permission as Android does, and the user's answer
// to a permission request, sent back through the request's PendingIntent.
package jalvano.aiyagang.app.devices;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(UsbManager.class)
public class ShadowHostUsbManager extends ShadowUsbManager {
    /** The open permission requests, by device name. */
    private static final Map<String, PendingIntent> requests = new HashMap<>();
    private static UsbDeviceConnection lastOpened;
    /** The devices whose interfaces another driver holds, by device name. */
    private final Set<String> heldByAnotherDriver = new HashSet<>();

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        requests.clear();
        lastOpened = null;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!hasPermission(device)) {
            return null;
        }
        lastOpened = super.openDevice(device);
        lastOpened().claimsRefused = heldByAnotherDriver.contains(device.getDeviceName());
        return lastOpened;
    }

    /** The device side of the connection opened last. */
    public ShadowLoopbackConnection lastOpened() {
        return Shadow.extract(lastOpened);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        requests.put(device.getDeviceName(), pi);
    }

    public void plugIn(UsbDevice device, boolean permitted) {
        addOrUpdateUsbDevice(device, permitted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public void unplug(UsbDevice device) {
        removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /** Another driver holds the device's interfaces, so connections to it cannot claim them. */
    public void holdByAnotherDriver(UsbDevice device) {
        heldByAnotherDriver.add(device.getDeviceName());
    }

    public boolean isPermissionRequested(UsbDevice device) {
        return requests.containsKey(device.getDeviceName());
    }

    /** The user grants or denies the open request for the device. */
    public void answerPermission(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent request = requests.remove(device.getDeviceName());
        if (granted) {
            grantPermission(device);
        }
        request.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
