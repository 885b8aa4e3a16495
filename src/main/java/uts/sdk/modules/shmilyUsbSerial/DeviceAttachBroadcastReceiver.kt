/*
 * Forwards USB attach and detach broadcasts to the shared UsbSerial's globalUsbAttachCallback as
 * true or false; any other action, or no callback set, does nothing.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

// 设备接通广播接收器，此功能用于检查对应USB设备插入是否变化
class DeviceAttachBroadcastReceiver(private val outerSerial: UsbSerial) : BroadcastReceiver() {
  /**
   * The device extra is not read, so the callback learns only that some USB device came or went,
   * not which one.
   */
  override fun onReceive(_context: Context, intent: Intent) {
    if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.getAction()) {
      // 如果全局设备连接状态回调存在
      if (outerSerial.globalUsbAttachCallback != null) {
        outerSerial.globalUsbAttachCallback?.invoke(true);
      }
    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.getAction()) {
      if (outerSerial.globalUsbAttachCallback != null) {
        // 如果全局设备连接状态回调存在
        outerSerial.globalUsbAttachCallback?.invoke(false);
      }
    }
  }
}
