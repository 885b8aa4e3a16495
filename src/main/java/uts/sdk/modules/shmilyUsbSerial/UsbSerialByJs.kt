/*
 * Exposes the inherited UsbSerial operations to JS callers under names ending in ByJs, with each
 * method forwarding to one base-class method. Between the JS types and the base API it converts
 * ConnectOptionsJSONObject into ConnectOptions, wraps UTSCallback objects in Kotlin lambdas, and
 * turns the results of connect and disconnect into a Deferred.
 */
package uts.sdk.modules.shmilyUsbSerial

import com.hoho.android.usbserial.driver.UsbSerialPort

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.toDeferred

import java.io.IOException

import kotlinx.coroutines.Deferred

/**
 * 提供给js的方法映射
 */
open class UsbSerialByJs : UsbSerial() {
    companion object {
        /**
         * Sits in the companion object, so JS can convert bytes to hex without an instance.
         */
        fun bytesToHexByJs(bytes: ByteArray): String {
            return bytesToHex(bytes)
        }
    }
    open fun getDeviceListByJs() : UTSArray<DeviceItem> {
        return getDeviceList()
    }
    open fun isConnectByJs() : Boolean {
        return isConnect()
    }
    open fun checkAndRequestUsbPermissionByJs(port : UsbSerialPort) {
        checkAndRequestUsbPermission(port)
    }
    open fun openUsbDeviceByJs(port : UsbSerialPort?, options : ConnectOptionsJSONObject) {
        // The fields are copied positionally in the order productName, productId, baudRate,
        // dataBits, stopBits, parity; connectByJs repeats this mapping, so a new option must be
        // added in both places.
        openUsbDevice(port, ConnectOptions(
            options.productName,
            options.productId,
            options.baudRate,
            options.dataBits,
            options.stopBits,
            options.parity
        ))
    }
    open suspend fun connectByJs(options : ConnectOptionsJSONObject) : Deferred<Boolean> {
        // The connect result is converted with toDeferred so the JS side receives a
        // Deferred<Boolean>.
        return connect(ConnectOptions(
            options.productName,
            options.productId,
            options.baudRate,
            options.dataBits,
            options.stopBits,
            options.parity
        )).toDeferred()
    }
    open fun findSerialPortByProductNameAndProductIdByJs(productName : String, productId : Number) : UsbSerialPort? {
        return findSerialPortByProductNameAndProductId(productName, productId)
    }
    open fun startTaskByJs(outerSerial : UsbSerial) {
        startTask(outerSerial)
    }
    open fun stopTaskByJs() {
        stopTask()
    }
    @Throws(IOException::class)
    open fun readBytesByJs() : ByteArray? {
        return readBytes()
    }
    open fun readByBufferByJs() : UsbData {
        return readByBuffer()
    }
    open fun readByJs(format : String) : UsbData {
        return read(format)
    }
    open fun sendBytesByJs(str : String) {
        sendBytes(str)
    }
    open fun sendHexByJs(str : String) {
        sendHex(str)
    }
    open fun subscribeByJs(format : String, callback : UTSCallback) {
        // Each value that subscribe hands to the lambda is passed straight to callback.invoke.
        subscribe(format, { callback.invoke(it) })
    }
    open fun unsubscribeByJs() {
        unsubscribe()
    }
    open fun registerUsbAttachByJs(callback : UTSCallback) {
        registerUsbAttach({ callback.invoke(it) })
    }
    open fun unregisterUsbAttachByJs() {
        unregisterUsbAttach()
    }
    open suspend fun disconnectByJs() : Deferred<Boolean> {
        return disconnect().toDeferred()
    }
}
