package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 连接配置
// 串口连接配置类
public open class ConnectOptions(
  @JsonNotNull var productName: String,
  @JsonNotNull var productId: Number,
  @JsonNotNull var baudRate: Number, // 波特率
  @JsonNotNull var dataBits: Number, // 数据位
  @JsonNotNull var stopBits: Number, // 停止位
  @JsonNotNull var parity: Number, // 校验种类 0 无校验 1 奇校验 2 偶校验 3 标记（1）校验 4空格（0） 校验
) : UTSObject() {
}
