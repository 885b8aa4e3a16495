package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.UTSJSONObject

// 连接配置
// 串口连接配置类
public open class ConnectOptionsJSONObject:UTSJSONObject() {
  /**
   * Each field is lateinit, so reading it before it is set throws.
   */
  lateinit var productName: String
  lateinit var productId: Number
  lateinit var baudRate: Number // 波特率
  lateinit var dataBits: Number // 数据位
  lateinit var stopBits: Number // 停止位
  lateinit var parity: Number // 校验种类 0 无校验 1 奇校验 2 偶校验 3 标记（1）校验 4空格（0） 校验
}
