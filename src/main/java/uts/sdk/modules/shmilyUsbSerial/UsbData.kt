package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 读取结果：数据或错误信息，以及是否成功
public open class UsbData(
  var data: String?,
  @JsonNotNull var success: Boolean
) : UTSObject() {
}
