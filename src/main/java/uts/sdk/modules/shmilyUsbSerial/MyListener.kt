/*
 * Passes each chunk read by the serial I/O manager to the shared UsbSerial: the chunk replaces
 * taskReceivedData and goes to globalMsgCallback as hex or text, while a run error clears that
 * data and then resolves the pending stop or disconnects.
 */
package uts.sdk.modules.shmilyUsbSerial

import com.hoho.android.usbserial.util.HexDump
import com.hoho.android.usbserial.util.SerialInputOutputManager

// 串口数据监听器，将收到的数据按返回格式转交给全局消息回调
class MyListener(private val outerSerial: UsbSerial) :
  SerialInputOutputManager.Listener {
  override fun onNewData(data: ByteArray) {
    outerSerial.taskReceivedData = data;
    if (outerSerial.globalMsgCallback != null) {
      if ("HEX" == outerSerial.returnFormat) {
        outerSerial.globalMsgCallback?.invoke(HexDump.toHexString(data));
      } else {
        // ISO-8859-1 turns each byte into one char, so 0x41 gives "A" and no byte is lost.
        outerSerial.globalMsgCallback?.invoke(String(data, Charsets.ISO_8859_1));
      }
    }
  }

  override fun onRunError(e: Exception) {
    outerSerial.taskReceivedData = ByteArray(0);
    if ("Connection closed" == e.message) {
      outerSerial.taskStopResolver.invoke(true);
    } else {
      outerSerial.disconnect();
    }
  }
}
