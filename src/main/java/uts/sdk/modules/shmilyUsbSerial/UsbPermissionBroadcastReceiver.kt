/*
 * Handles the reply to a USB permission request and carries out the device open that was waiting
 * on it. It reads devicePort, deviceConnectOptions and deviceOpenResolver from the shared
 * UsbSerial, so these must be set before the request is sent. The resolver gets true when the open
 * succeeds, and false on refusal, a missing device or an IOException. The receiver unregisters
 * itself on refusal or after an open attempt.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import java.io.IOException

// USB权限接收器
class UsbPermissionBroadcastReceiver(private val outerSerial: UsbSerial) : BroadcastReceiver() {
  override fun onReceive(_context: Context, intent: Intent) {
    if (ACTION_USB_PERMISSION == intent.getAction()) {
      // 记录usb设备
      val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE);
      // A missing extra defaults to false, so an intent without a grant flag is handled as a
      // refusal.
      val isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
      if (isGranted) {
        if (usbDevice != null) {
          // 获取权限既打开
          if (this.outerSerial.deviceConnectOptions != null) {
            try {
              this.outerSerial.openUsbDevice(this.outerSerial.devicePort, this.outerSerial.deviceConnectOptions!!);// 打开该设备
            } catch (e: IOException) {
              console.log(e)
              this.outerSerial.deviceOpenResolver?.invoke(false);
              // Clearing the resolver makes the check below skip it, so a failed open reports
              // false once instead of false and then true.
              this.outerSerial.deviceOpenResolver = null
            }
            if (this.outerSerial.deviceOpenResolver != null) {
              this.outerSerial.deviceOpenResolver?.invoke(true);
            }
            // Only reached after the open attempt, so a grant without a device leaves this
            // receiver registered.
            UTSAndroid.uniActivity!!.unregisterReceiver(this.outerSerial.usbPermissionReceiver)// 注销USB权限广播接收器
          }
        } else if (this.outerSerial.deviceOpenResolver != null) {
          this.outerSerial.deviceOpenResolver?.invoke(false);
          Toast.makeText(UTSAndroid.appContext, "获取USB权限失败", Toast.LENGTH_LONG).show();
        }
      } else {
        if (this.outerSerial.deviceOpenResolver != null) {
          this.outerSerial.deviceOpenResolver?.invoke(false);// 取消请求后回调允许打开函数
        }
        UTSAndroid.uniActivity!!.unregisterReceiver(this.outerSerial.usbPermissionReceiver)
        Toast.makeText(UTSAndroid.appContext, "USB权限被拒绝", Toast.LENGTH_LONG).show();
      }
    }
  }
}
