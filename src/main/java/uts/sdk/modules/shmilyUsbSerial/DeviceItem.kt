/*
 * Holds one listed USB device's name, id, protocol and product id, with an optional product name.
 */
package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

public open class DeviceItem(
  @JsonNotNull var deviceName: String,
  @JsonNotNull var deviceId: Number,
  @JsonNotNull var protocol: Number,
  @JsonNotNull var productId: Number,
  var productName: String? = null
) : UTSObject() {
}
