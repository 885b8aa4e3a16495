/*
 * Runs the plugin modules end to end in one Robolectric test, as a page script would call them,
 * and prints each return value and callback instead of asserting. It plugs a HID keypad and a CDC
 * serial adapter into ShadowHostUsbManager with permission. It drives UsbHidWXModule through
 * listing, opening, sending and destroying, and UsbSerialByJs through listing, connecting at
 * 115200 baud with 8 data bits, 1 stop bit and parity 0, subscribing, sending, reading and
 * disconnecting. It then scans a small .jpg and starts both callback activities, all in order on
 * the test thread.
 */
package jalvano.aiyagang.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.beltavex.custom.preview.MediaScanner;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;

import io.dcloud.uts.UTSAndroid;
import jalvano.aiyagang.app.devices.LoopbackDevices;
import jalvano.aiyagang.app.devices.ShadowHostUsbManager;
import jalvano.aiyagang.app.wxapi.WXEntryActivity;
import jalvano.aiyagang.app.wxapi.WXPayEntryActivity;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;
import uni.dcloud.io.uniplugin_richalert.UsbHidWXModule;
import uts.sdk.modules.shmilyUsbSerial.ConnectOptionsJSONObject;
import uts.sdk.modules.shmilyUsbSerial.UsbData;
import uts.sdk.modules.shmilyUsbSerial.UsbSerialByJs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the runtime's part as a page's script would, with one stand-in HID device and
 * one stand-in serial adapter plugged in, and prints every return value and callback.
 * Run with {@code mvn -B -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The static application and activity are set before either module is created.
        UTSAndroid.appContext = app;
        UTSAndroid.uniActivity = activity;
        // The cast works only because ShadowHostUsbManager is the shadow installed for UsbManager.
        ShadowHostUsbManager host = Shadow.extract(app.getSystemService(UsbManager.class));
        // Both devices are plugged in with permission already granted, so opening them needs no
        // permission answer.
        host.plugIn(LoopbackDevices.hid(0x0483, 0x5750, "Keypad"), true);
        host.plugIn(LoopbackDevices.serialAdapter(0x0043, "Serial adapter"), true);
        // Delivers the queued attach broadcasts on the main looper before any module call; the
        // looper is not idled again afterwards.
        idle();

        UsbHidWXModule hid = new UsbHidWXModule();
        hid.mWXSDKInstance = new WXSDKInstance(activity);
        hid.getHidDeviceList(print("getHidDeviceList"));
        // The events are registered before OpenDevice so that the open's line event reaches the
        // "usb event" printer.
        hid.setUsbEvent(print("usb event"), print("recv event"));
        hid.OpenDevice(0x0483, 0x5750, print("OpenDevice"));
        hid.SendData("hello".getBytes(), print("SendData"));
        // destroy closes the HID connection and ends its reader, as UsbHidWXModuleTest checks.
        hid.destroy();

        UsbSerialByJs serial = new UsbSerialByJs();
        print("getDeviceListByJs", serial.getDeviceListByJs());
        serial.registerUsbAttachByJs(args -> print("usb attach", args[0]));
        ConnectOptionsJSONObject options = new ConnectOptionsJSONObject();
        options.setProductName("Serial adapter");
        options.setProductId(0x0043);
        options.setBaudRate(115200);
        options.setDataBits(8);
        options.setStopBits(1);
        options.setParity(0);
        // runBlocking returns whatever the lambda returns, here the Deferred from connectByJs.
        // getCompleted would throw if that Deferred were still pending, and it is not pending here
        // because permission was granted at plug-in.
        Deferred<Boolean> connected = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> serial.connectByJs(options, c));
        print("connectByJs", connected.getCompleted());
        serial.subscribeByJs("STRING", args -> print("subscribe", args[0]));
        serial.sendBytesByJs("hello");
        // Gives the loopback time to echo "hello" back before readByJs looks for it.
        Thread.sleep(500);
        UsbData read = serial.readByJs("HEX");
        print("readByJs", read.getData() + " success " + read.getSuccess());
        Deferred<Boolean> disconnected = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> serial.disconnectByJs(c));
        print("disconnectByJs", disconnected.getCompleted());

        File picture = new File(app.getExternalFilesDir(null), "photo.jpg");
        // The file only needs to exist; its .jpg extension routes it to the image table, as
        // MediaScannerTest shows with empty files.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        MediaScanner.scanMedia(app, picture, (code, msg) -> print("scanMedia", code + " " + msg));

        for (Class<? extends Activity> callback : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Each activity is started by an explicit intent and is expected to have finished
            // itself by the end of setup.
            Activity started = Robolectric.buildActivity(callback, new Intent(app, callback)).setup().get();
            print(callback.getSimpleName(), "finished " + started.isFinishing());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String call, Object value) {
        // Strings print as they are, and every other value, including booleans and UsbData, is
        // serialised with fastjson.
        System.out.println(call + ": " + (value instanceof String ? value : JSON.toJSONString(value)));
    }

    /**
     * invoke and invokeAndKeepAlive print the same way, so the output does not depend on whether
     * the module keeps the callback alive.
     */
    private static JSCallback print(String call) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                print(call, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(call, data);
            }
        };
    }
}
