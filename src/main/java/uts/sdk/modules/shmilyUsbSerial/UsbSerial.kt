/*
 * Drives a USB-to-serial device for a uni-app plugin: it finds a port, opens it (asking for USB
 * permission through a broadcast when needed), sets the line parameters, starts a background
 * reader, and offers send, read and subscribe calls. connect saves its promise resolver, options
 * and port in fields, and openUsbDevice settles that resolver. read formats the bytes held in
 * taskReceivedData according to returnFormat. disconnect closes the port and stops the reader. The
 * promise it returns is settled through taskStopResolver.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.Toast

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.HexDump
import com.hoho.android.usbserial.util.SerialInputOutputManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// The action of this plug-in's own USB permission request.
const val ACTION_USB_PERMISSION = "uts.sdk.modules.shmilyUsbSerial.USB_PERMISSION"

open class UsbSerial {
	/**
	 * Non-null only after openUsbDevice has opened and configured a port. The send and read
	 * methods check it, and disconnect clears it.
	 */
	private var mSerialPort: UsbSerialPort? = null //串口通信设备
	private var mSerialInputOutputManager: SerialInputOutputManager? = null
	private var mExecutorService: ExecutorService? = null

	/**
	 * Created by startTask for the open port and dropped by stopTask.
	 */
	var usbIoManager: SerialInputOutputManager? = null

	/**
	 * Stays null when there is no app context or the CPU check in init fails, so connect then
	 * resolves false.
	 */
	private var mUsbManager: UsbManager? = null

	var taskReceivedData: ByteArray = byteArrayOf()

	/**
	 * Called at the end of every stopTask. disconnect swaps in its own promise's resolve.
	 */
	var taskStopResolver: (res: Boolean) -> Unit = { _ ->


	};

	/**
	 * Holds the pending connect promise's resolve. openUsbDevice invokes it with false for a null
	 * port and with true once the port is open and the reader is running.
	 */
	var deviceOpenResolver: ((res: Boolean) -> Unit)? = { res -> };
	/**
	 * Set together with deviceConnectOptions by the latest connect that found a port, because
	 * openUsbDevice needs both a port and options.
	 */
	var devicePort: com.hoho.android.usbserial.driver.UsbSerialPort? = null
	var deviceConnectOptions: ConnectOptions? = null

	var globalMsgCallback: ((msg: String) -> Unit)? = null



	var globalUsbAttachCallback: ((type: Boolean) -> Unit)? = null
	/**
	 * "HEX" makes read return hex text. Any other value returns the bytes as ISO-8859-1 text.
	 */
	var returnFormat: String = "STRING";






	companion object {
		/**
		 * Renders each byte as two uppercase hex digits, with single spaces between bytes. For
		 * example, [0x0A, 0xFF] becomes "0A FF".
		 */
		fun bytesToHex(bytes: ByteArray): String {
			// 空数组直接返回空串
			if (bytes.isEmpty()) return ""
			// Two digits per byte plus one separator between neighbours: 2 bytes need 2*3-1 = 5
			// chars.
			val hexChars = CharArray(bytes.size * 3 - 1)
			val hexArray = "0123456789ABCDEF".toCharArray()
			for (i in bytes.indices) {
				// Bytes are signed in Kotlin, so the mask maps -1 to 255 and gives nibbles 15 and
				// 15, which is "FF".
				val v = bytes[i].toInt() and 0xFF
				hexChars[i * 3] = hexArray[v ushr 4]
				hexChars[i * 3 + 1] = hexArray[v and 0x0F]
				if (i < bytes.size - 1) {
					hexChars[i * 3 + 2] = ' ' // 添加空格分隔符
				}
			}
			return String(hexChars).uppercase()
		}
	}



	/**
	 * Both receivers are given this instance.
	 */
	var usbPermissionReceiver = UsbPermissionBroadcastReceiver(this)
	var deviceAttachReceive = DeviceAttachBroadcastReceiver(this)



	init {
		var context = UTSAndroid.getAppContext()
		if (context != null) {
			//校验cpu类型
			val abis = Build.SUPPORTED_ABIS
			// Only on one of these ABIs are the USB manager and executor set up. Otherwise a toast
			// is shown and they stay null.
			if (!abis.contains("armeabi-v7a") && !abis.contains("arm64-v8a") && !abis.contains(
					"x86"
				)
			) {
				Toast.makeText(
					context,
					"插件不支持当前设备的cpu类型" + abis.joinToString(),
					Toast.LENGTH_LONG
				)
					.show()
			} else {
				//引入usb管理服务，设置资源
				mUsbManager =
					context.getSystemService(Context.USB_SERVICE) as UsbManager //获取 USB 管理器
				mExecutorService = Executors.newSingleThreadExecutor() //创建单线程的线程池
			}
		}
	}

	fun isConnect(): Boolean {
		return mSerialPort != null && mSerialPort!!.isOpen
	}

	/**
	 * Returns an empty array when the USB manager is null.
	 */
	fun getDeviceList(): UTSArray<DeviceItem> {
		var usbDeviceList = mUsbManager?.deviceList
		var deviceList = UTSArray<DeviceItem>()	//获取设备列表
		usbDeviceList?.entries?.forEach { entry ->
			var usbDevice = entry.value
			deviceList.push(
				DeviceItem(
					usbDevice.deviceName,
					usbDevice.deviceId,
					usbDevice.deviceProtocol,
					usbDevice.productId,
					usbDevice.productName
				)
			)
		}
		return deviceList;
	}





	/**
	 * The grant or refusal arrives as a broadcast with ACTION_USB_PERMISSION. connect registers
	 * usbPermissionReceiver for that action before calling this.
	 */
	fun checkAndRequestUsbPermission(port: UsbSerialPort) {
		val usbPermissionIntent = PendingIntent.getBroadcast(
			UTSAndroid.getAppContext(),
			0,
			Intent(ACTION_USB_PERMISSION),
			0
		)

		mUsbManager!!.requestPermission(port.driver.device, usbPermissionIntent)
	}




	/**
	 * mSerialPort is assigned only after open and setParameters succeed, so a failure leaves
	 * isConnect false.
	 */
	fun openUsbDevice(port: UsbSerialPort?, options: ConnectOptions) {




		if (port == null) {
			deviceOpenResolver?.invoke(false);
			return;
		}

		// 当android 设备已经通过usb连接上串口设备时，就会走到这一步




		port.open(mUsbManager!!.openDevice(port.driver.device));
		try {
			port.setParameters(
				options.baudRate.toInt(),
				options.dataBits.toInt(),
				options.stopBits.toInt(),
				options.parity.toInt()
			);
		} catch (e: Exception) {
			// A port that cannot take the settings is closed again, so a later connect can open it.
			port.close();
			throw e;
		}
		this.mSerialPort = port;

		// The reader starts before the resolver reports success.
		this.startTask(this);

		this.deviceOpenResolver?.invoke(true);
	}



	fun connect(options: ConnectOptions): UTSPromise<Boolean> {

		// An already open port resolves true without searching again.
		if (isConnect()) {	return UTSPromise.resolve(true);}

		return UTSPromise({ resolve, reject ->




			var port = this.findSerialPortByProductNameAndProductId(
				options.productName,
				options.productId
			);
			if (port == null || mUsbManager == null) {
				resolve(false);
				return@UTSPromise
			}


			try {


				// This connection is only a probe. A null result takes the permission path.
				var connection = mUsbManager!!.openDevice(port.driver.device)
				deviceOpenResolver = resolve;
				deviceConnectOptions = options;
				devicePort = port;

				if (connection == null) {

					//获取uni app应用的主Activity，并注册权限广播接收器
					var usbIntent = IntentFilter(ACTION_USB_PERMISSION)
					UTSAndroid.getUniActivity()!!.registerReceiver(
						usbPermissionReceiver,
						usbIntent
					)
					checkAndRequestUsbPermission(port)


				} else {
					// 已连接
					connection.close();
					openUsbDevice(port, options);
				}
			} catch (e: IOException) {
				console.log(e)
				deviceOpenResolver = null

				resolve(false)

			}
		});
	}





	fun findSerialPortByProductNameAndProductId(
		productName: String,
		productId: Number
	): UsbSerialPort? {
		// Find all available drivers from attached devices.
		val usbDefaultProber = UsbSerialProber.getDefaultProber()
		val availableDrivers: List<UsbSerialDriver> =
			usbDefaultProber.findAllDrivers(mUsbManager);
		// Only the ports of the first driver are searched.
		if (availableDrivers.isEmpty()) {
			return null
		}

		// 只查找第一个驱动的端口
		val ports = availableDrivers[0].ports
		for (port in ports) {

			// productId must arrive as an Int, so a Double such as 1234.0 never matches.
			if (
				port.driver.device.productName.equals(productName) &&
				productId is Int &&
				port.driver.device.productId == productId
			) {
				return port
			}
		}
		return null
	}

	fun startTask(outerSerial: UsbSerial) {
		if (mSerialPort == null) return;
		// The listener receives this instance.
		usbIoManager  = SerialInputOutputManager(mSerialPort, MyListener(this));
		usbIoManager!!.start();
	}

	/**
	 * Detaching the listener before stop keeps late reads from reaching it. taskStopResolver fires
	 * even when no reader existed.
	 */
	fun stopTask() {
		if (usbIoManager != null) {
			usbIoManager!!.setListener(null)
			usbIoManager!!.stop()
		}
		usbIoManager = null
		taskStopResolver(true)
	}

	@Throws(IOException::class)
	fun readBytes(): ByteArray {
		val port = mSerialPort!!;
		val buffer = ByteArray(port.readEndpoint.getMaxPacketSize())
		var len = port.read(buffer, 0)
		return buffer.copyOf(len)
	}

	fun readByBuffer(): UsbData {
		if (mSerialPort == null) {
			return UsbData("Serial port is not connected", false)
		}

		try {
			var data = readBytes();
			// ISO-8859-1 maps every byte to exactly one char, so no bytes are lost in the text.
			var strStr = String(data, Charsets.ISO_8859_1);
			// Takes the first text framed by two CRLF pairs: "\r\nOK\r\n" gives "OK". With no
			// frame the result is null, yet success is still true.
			var regex = Regex("\r\n(.*?)\r\n");
			var res = regex.find(strStr, 0)?.groupValues?.get(1);
			return UsbData(res, true);



		} catch (e: IOException) {
			return UsbData("Error reading data from serial port", false)
		}

	}

	fun read(format: String): UsbData {
		if (mSerialPort == null) {
			return UsbData("Serial port is not connected", false)
		}

		// Storing the format here also changes the format used for subscribed messages.
		this.returnFormat = format;
		console.log(returnFormat, taskReceivedData)
		try {
			var res = "";
			if (returnFormat == "HEX") {
				res = bytesToHex(taskReceivedData);
			} else {
				res = String(taskReceivedData, Charsets.ISO_8859_1);
			}

			return UsbData(res, true);

		} catch (e: IOException) {
			return UsbData("Error reading data from serial port", false)
		}

	}

	fun sendBytes(str: String) {
		if (mSerialPort == null || !isConnect()) {
			Toast.makeText(UTSAndroid.getUniActivity(), "not connected", Toast.LENGTH_SHORT).show();
			return
		}

		try {
			// A newline is appended before encoding. The write times out after 2000 ms, and errors
			// are only logged.
			val text: ByteArray = "$str\n".toByteArray();
			this.mSerialPort!!.write(text, 2 * 1000);
		} catch (e: Exception) {
			console.log(e)
		}
	}

	fun sendHex(str: String) {
		if (mSerialPort == null || !isConnect()) {
			Toast.makeText(UTSAndroid.getUniActivity(), "not connected", Toast.LENGTH_SHORT).show();
			return
		}

		try {
			// The hex text is parsed into raw bytes, so there is no newline and no text encoding.
			val text: ByteArray = HexDump.hexStringToByteArray(str);
			this.mSerialPort!!.write(text, 2 * 1000);
		} catch (e: Exception) {
			console.log(e)
		}
	}


	/**
	 * The format is shared with read, so a later read call changes it.
	 */
	fun subscribe(format: String, callback: (msg: String) -> Unit) {
		this.returnFormat = format;
		globalMsgCallback = callback;
	}


	fun unsubscribe( ) {
		globalMsgCallback = null
	}

	fun registerUsbAttach(callback: (res: Boolean) -> Unit) {

		// 注册插拔广播接收器
		globalUsbAttachCallback = callback;
		val usbIntent = IntentFilter();
		usbIntent.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
		usbIntent.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
		UTSAndroid.getUniActivity()!!.registerReceiver(deviceAttachReceive, usbIntent)
	}

	fun unregisterUsbAttach() {
		// Returns early only if registerUsbAttach was never called. The callback is not cleared,
		// and a failed unregister is ignored.
		if (globalUsbAttachCallback == null) return;
		try {
			// 尝试取消注册
			UTSAndroid.getUniActivity()!!.unregisterReceiver(deviceAttachReceive);
		} catch (e: Exception) {

		}
	}

	/**
	 * Resolves true at once when no port is open.
	 */
	fun disconnect(): UTSPromise<Boolean> {

		if (mSerialPort == null) {
			return UTSPromise.resolve(true);
		}

		return UTSPromise({ resolve, reject ->
			this.taskStopResolver = resolve
			try {
				// If close throws, the promise is rejected and mSerialPort stays set. On success,
				// stopTask resolves the promise.
				this.mSerialPort!!.close()
				this.mSerialPort = null
				this.stopTask();
			} catch (e: IOException) {
				reject(e)
			}
		})
	}

}
