/*
 * Drives UsbHidWXModule against loopback HID devices that ShadowHostUsbManager plugs in, unplugs,
 * and grants or denies permission for. Three Recorder callbacks capture what the module sends
 * back: line gets connect and disconnect events with a flag of 1 or 0, recv gets reports the
 * device sends, and answer gets each method's own reply. Broadcasts and permission answers are
 * delivered only when the main looper is idled, while reports arrive from the module's reader
 * thread, so replies are taken from blocking queues with a timeout. Each test ends with destroy.
 */
package uni.dcloud.io.uniplugin_richalert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jalvano.aiyagang.app.devices.LoopbackDevices;
import jalvano.aiyagang.app.devices.ShadowHostUsbManager;
import jalvano.aiyagang.app.devices.ShadowLoopbackConnection;

@RunWith(RobolectricTestRunner.class)
public class UsbHidWXModuleTest {
    private static final int VID = 0x0483;
    private static final int PID = 0x5750;

    /**
     * Receives connect events (flag 1) and disconnect events (flag 0), each carrying vid, pid and
     * the connection.
     */
    private final Recorder line = new Recorder();
    /**
     * Receives reports read from the device, on the reader's thread.
     */
    private final Recorder recv = new Recorder();
    private final Recorder answer = new Recorder();
    private ShadowHostUsbManager host;
    private UsbHidWXModule module;
    private UsbDevice device;

    @Before
    public void setUp() {
        host = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        module = new UsbHidWXModule();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        // The events are registered before any device is opened, so an open's flag-1 event is
        // never missed.
        module.setUsbEvent(line, recv);
        device = LoopbackDevices.hid(VID, PID, "Keypad");
    }

    @After
    public void tearDown() {
        module.destroy();
    }

    @Test
    public void listsEachAttachedDevice() throws Exception {
        host.plugIn(device, true);
        host.plugIn(LoopbackDevices.serialAdapter(0x43, "Serial adapter"), true);
        module.getHidDeviceList(answer);
        JSONArray devices = (JSONArray) answer.take();
        assertEquals(2, devices.size());
        // The list order is not fixed, so the keypad is picked by vid: if entry 0 has vid 0x0483
        // it is entry 0, and otherwise it is entry 1.
        JSONObject keypad = devices.getJSONObject(devices.getJSONObject(0).getIntValue("vid") == VID ? 0 : 1);
        assertEquals(PID, keypad.getIntValue("pid"));
        assertEquals(device.getDeviceName(), keypad.getString("name"));
        assertEquals("Keypad", keypad.getString("pname"));
        assertEquals(UsbDevice.class.getName(), keypad.getString("class"));
    }

    @Test
    public void openingAPermittedDeviceAnswersZeroAndReportsTheLineOn() throws Exception {
        JSONObject opened = open(true);
        assertEquals(0, opened.getIntValue("return"));
        JSONObject on = line.next();
        assertEquals(1, on.getIntValue("flag"));
        assertEquals(VID, on.getIntValue("vid"));
        assertEquals(PID, on.getIntValue("pid"));
    }

    @Test
    public void openingWithoutPermissionAsksAndTheAnswerSettlesIt() throws Exception {
        JSONObject opened = open(false);
        // Without permission, OpenDevice answers 1 at once and leaves a permission request
        // pending.
        assertEquals(1, opened.getIntValue("return"));
        assertEquals("打开失败", opened.getString("msg"));
        assertTrue(host.isPermissionRequested(device));

        // A denial delivered through the request's PendingIntent must neither open the device nor
        // send a line event.
        host.answerPermission(device, false);
        idle();
        assertNull(line.poll());
        assertFalse(module.usbHidDevice.isConnection);

        // answerPermission removed the first request, so this second open is what files a new one;
        // without it the grant below would have no PendingIntent to send.
        module.OpenDevice(VID, PID, answer);
        host.answerPermission(device, true);
        idle();
        assertEquals(1, line.next().getIntValue("flag"));
        assertTrue(module.usbHidDevice.isConnection);
    }

    @Test
    public void aDeviceThatAnotherDriverHoldsAnswersOneAndItsConnectionIsClosed() throws Exception {
        host.holdByAnotherDriver(device);
        // The connection is opened but its claim is refused, and the module must close it rather
        // than keep it.
        assertEquals(1, open(true).getIntValue("return"));
        assertTrue(host.lastOpened().isClosed());
        assertFalse(module.usbHidDevice.isConnection);
    }

    @Test
    public void aGrantForADeviceWithoutAnOutEndpointLeavesItClosed() throws Exception {
        device = LoopbackDevices.hidInputOnly(VID, PID, "Keyboard");
        // The keyboard has only an IN endpoint, so even after the grant the module must not treat
        // it as open.
        assertEquals(1, open(false).getIntValue("return"));
        host.answerPermission(device, true);
        idle();
        assertNull(line.poll());
        assertFalse(module.usbHidDevice.isConnection);
    }

    @Test
    public void sendDataAnswersTheDeviceReply() throws Exception {
        open(true);
        module.SendData("ping".getBytes(), answer);
        JSONObject reply = answer.next();
        assertEquals(0, reply.getIntValue("return"));
        // The loopback echoes the report padded to the 64-byte endpoint size, so "ping" comes back
        // as 4 bytes followed by 60 zeros.
        assertArrayEquals(Arrays.copyOf("ping".getBytes(), 64), (byte[]) reply.get("recvData"));
    }

    @Test
    public void sendDataBeforeOpeningAnswersMinusOne() throws Exception {
        // A return of -1, rather than 1, marks a call made with no device open.
        module.SendData("ping".getBytes(), answer);
        JSONObject reply = answer.next();
        assertEquals(-1, reply.getIntValue("return"));
        assertEquals("设备未打开，请先打开设备", reply.getString("msg"));
    }

    @Test
    public void dataTheDeviceSendsReachesRecvUntilDestroyEndsTheReader() throws Exception {
        open(true);
        // The open event carries the UsbDeviceConnection, and its shadow lets the test see whether
        // destroy closed it.
        ShadowLoopbackConnection connection = Shadow.extract(line.next().get("connection"));
        // A null callback is passed because the echoed report is expected on recv, not as a reply.
        module.SendData("tick".getBytes(), null);
        JSONObject received = recv.next();

        module.destroy();
        JSONObject off = line.next();
        assertEquals(0, off.getIntValue("flag"));
        assertEquals(VID, off.getIntValue("vid"));
        assertTrue(connection.isClosed());
        // recv.thread is the thread that delivered the last report, which is the reader, and it
        // must end within two seconds of destroy.
        recv.thread.join(2000);
        assertFalse(recv.thread.isAlive());
        // Checked once the reader has ended: the page keeps the report after the reader reuses its buffer.
        assertEquals(0, received.getIntValue("return"));
        assertArrayEquals(Arrays.copyOf("tick".getBytes(), 64), (byte[]) received.get("recvData"));
    }

    @Test
    public void unpluggingClosesOnlyTheOpenDeviceAndPluggingInAsksPermission() throws Exception {
        open(true);
        line.next();
        UsbDevice other = LoopbackDevices.hid(VID, PID + 1, "Mouse");
        // A second device attached without permission makes the module ask for permission.
        host.plugIn(other, false);
        idle();
        assertTrue(host.isPermissionRequested(other));

        // Unplugging a device other than the open one must leave the connection in place.
        host.unplug(other);
        idle();
        assertTrue(module.usbHidDevice.isConnection);

        host.unplug(device);
        idle();
        assertEquals(0, line.next().getIntValue("flag"));
        assertFalse(module.usbHidDevice.isConnection);
    }

    /**
     * Idles between plugging in and opening so that the attach broadcast is handled first; the
     * answer is then taken with a five-second wait.
     */
    private JSONObject open(boolean permitted) throws InterruptedException {
        host.plugIn(device, permitted);
        idle();
        module.OpenDevice(VID, PID, answer);
        return answer.next();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page's callback: keeps what it is called with, and the thread of the last call. */
    private static class Recorder implements JSCallback {
        /**
         * This is a blocking queue because calls can come from the reader thread while the test
         * thread waits.
         */
        private final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
        private volatile Thread thread;

        @Override
        public void invoke(Object data) {
            thread = Thread.currentThread();
            calls.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /**
         * Waits up to five seconds and fails with "no call came" on timeout, so a missing callback
         * fails the test instead of hanging it.
         */
        Object take() throws InterruptedException {
            Object data = calls.poll(5, TimeUnit.SECONDS);
            assertTrue("no call came", data != null);
            return data;
        }

        JSONObject next() throws InterruptedException {
            return (JSONObject) take();
        }

        /**
         * Does not wait, and null means no call has arrived yet; the tests use this after idling
         * to assert that nothing happened.
         */
        JSONObject poll() {
            return (JSONObject) calls.poll();
        }
    }
}
