/*
 * Tests UsbSerialByJs against a loopback CDC serial adapter under Robolectric. connectByJs is run
 * through runBlocking, which hands back the Deferred the call returns. That Deferred is already
 * complete when the adapter is plugged in with permission, and stays pending until
 * answerPermission settles it when permission is missing. Data sent through the port loops back,
 * so what is sent can be checked through subscriptions and reads. Values passed to the UTSCallback
 * go into one blocking queue, and every test ends with a disconnect.
 */
package uts.sdk.modules.shmilyUsbSerial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import jalvano.aiyagang.app.devices.LoopbackDevices;
import jalvano.aiyagang.app.devices.ShadowHostUsbManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialByJsTest {
    private final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();
    /**
     * Only the first argument of each call is kept.
     */
    private final UTSCallback callback = args -> calls.add(args[0]);
    private ShadowHostUsbManager host;
    private UsbDevice adapter;
    private UsbSerialByJs serial;

    @Before
    public void setUp() {
        // The static context and activity are set before the serial object is created below.
        UTSAndroid.appContext = RuntimeEnvironment.getApplication();
        UTSAndroid.uniActivity = Robolectric.setupActivity(Activity.class);
        host = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        adapter = LoopbackDevices.serialAdapter(0x43, "Serial adapter");
        serial = new UsbSerialByJs();
    }

    @After
    public void tearDown() throws InterruptedException {
        // This runs even when a test never connected, so disconnecting an unconnected port must
        // not fail the test.
        disconnect();
    }

    @Test
    public void bytesToHexGivesSpacedUpperCasePairs() {
        assertEquals("0A FF", UsbSerialByJs.Companion.bytesToHexByJs(new byte[]{0x0A, (byte) 0xFF}));
        // An empty array gives an empty string, with no stray separator.
        assertEquals("", UsbSerialByJs.Companion.bytesToHexByJs(new byte[0]));
    }

    @Test
    public void beforeConnectReadSaysNotConnectedAndSendOnlyToasts() {
        UsbData data = serial.readByJs("STRING");
        assertEquals("Serial port is not connected", data.getData());
        assertFalse(data.getSuccess());
        assertFalse(serial.readByBufferByJs().getSuccess());
        serial.sendBytesByJs("hi");
        // The failed send is only reported as a toast, and nothing is thrown.
        assertEquals("not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsEachAttachedDevice() {
        host.plugIn(adapter, true);
        DeviceItem item = serial.getDeviceListByJs().get(0);
        assertEquals(adapter.getDeviceName(), item.getDeviceName());
        assertEquals(0x43, item.getProductId());
        assertEquals("Serial adapter", item.getProductName());
    }

    @Test
    public void connectOpensAPermittedMatchWithTheOptions() throws InterruptedException {
        host.plugIn(adapter, true);
        // A connection needs both the name and the product id to match: a wrong name with the
        // right id, and the right name with id 0x44, both resolve false.
        assertFalse(connect("Other adapter", 0x43).getCompleted());
        assertFalse(connect("Serial adapter", 0x44).getCompleted());

        // The first four bytes of the expected line coding are the baud rate in little-endian
        // order: 0x80 + 0x25 × 256 = 9600.
        assertTrue(connect("Serial adapter", 0x43).getCompleted());
        assertTrue(serial.isConnectByJs());
        // 9600 baud, stop bits 2, even parity, 7 data bits, as CDC's SET_LINE_CODING carries them
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 2, 2, 7}, host.lastOpened().getLastControlData());
    }

    @Test
    public void connectWithoutPermissionResolvesOnTheGrant() throws Exception {
        // The Deferred was pending before the grant and completes true once the grant is idled
        // through.
        assertTrue(connectAndAnswer(true).getCompleted());
        assertTrue(serial.isConnectByJs());
    }

    @Test
    public void connectWithoutPermissionResolvesFalseOnTheDenial() throws Exception {
        assertFalse(connectAndAnswer(false).getCompleted());
        assertFalse(serial.isConnectByJs());
    }

    @Test
    public void aGrantForAnAdapterThatCannotBeOpenedResolvesFalse() throws Exception {
        // The grant arrives but the claim on the adapter's interfaces is refused, so the connect
        // must still resolve false.
        host.holdByAnotherDriver(adapter);
        assertFalse(connectAndAnswer(true).getCompleted());
        assertFalse(serial.isConnectByJs());
    }

    @Test
    public void subscribersGetWhatTheAdapterReceivesAsTextOrHex() throws InterruptedException {
        host.plugIn(adapter, true);
        connect("Serial adapter", 0x43);
        serial.subscribeByJs("STRING", callback);
        serial.sendBytesByJs("hi");
        // The string subscriber receives "hi" followed by a newline.
        assertEquals("hi\n", next());

        serial.subscribeByJs("HEX", callback);
        serial.sendHexByJs("0AFF");
        // A HEX subscriber gets unspaced pairs, while readByJs("HEX") formats the same two bytes
        // with spaces, as bytesToHexByJs does.
        assertEquals("0AFF", next());
        assertEquals("0A FF", serial.readByJs("HEX").getData());

        serial.unsubscribeByJs();
        serial.sendBytesByJs("hi");
        // After unsubscribing, nothing reaches the callback within half a second, yet the data can
        // still be read.
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
        assertEquals("hi\n", serial.readByJs("STRING").getData());
    }

    @Test
    public void readByBufferTakesTheFirstCrlfFrameOnceTheTaskStops() throws Exception {
        host.plugIn(adapter, true);
        connect("Serial adapter", 0x43);
        // With the task stopped, the frame is the text between the first and second CRLF, here
        // "first"; "second\r" has no closing CRLF.
        serial.stopTaskByJs();
        serial.sendBytesByJs("\r\nfirst\r\nsecond\r");
        UsbData frame = serial.readByBufferByJs();
        assertEquals("first", frame.getData());
        assertTrue(frame.getSuccess());

        serial.sendHexByJs("0102");
        // The test expects only the two bytes sent last.
        assertArrayEquals(new byte[]{1, 2}, serial.readBytesByJs());
    }

    @Test
    public void plugEventsReachTheCallbackUntilUnregistered() throws InterruptedException {
        serial.registerUsbAttachByJs(callback);
        host.plugIn(adapter, false);
        idle();
        // Attach is reported as true and detach as false, each after its broadcast is idled
        // through.
        assertEquals(true, next());
        host.unplug(adapter);
        idle();
        assertEquals(false, next());

        serial.unregisterUsbAttachByJs();
        host.plugIn(adapter, false);
        idle();
        // The poll does not wait: after unregistering, an attach must produce no call.
        assertNull(calls.poll());
    }

    @Test
    public void disconnectClosesThePort() throws InterruptedException {
        host.plugIn(adapter, true);
        connect("Serial adapter", 0x43);
        // disconnectByJs resolves true and the loopback connection ends up closed.
        assertTrue(disconnect().getCompleted());
        assertFalse(serial.isConnectByJs());
        assertTrue(host.lastOpened().isClosed());
    }

    /**
     * Asks for 9600 baud, 7 data bits, 2 stop bits and parity 2, and the Deferred is complete on
     * return only if the device could be opened at once.
     */
    private Deferred<Boolean> connect(String productName, int productId) throws InterruptedException {
        ConnectOptionsJSONObject options = new ConnectOptionsJSONObject();
        options.setProductName(productName);
        options.setProductId(productId);
        options.setBaudRate(9600);
        options.setDataBits(7);
        options.setStopBits(2);
        options.setParity(2);
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> serial.connectByJs(options, c));
    }

    /** Connects to the adapter without permission, and the user answers the request. */
    private Deferred<Boolean> connectAndAnswer(boolean granted) throws Exception {
        // The adapter is plugged in without permission, so connect must request it and stay
        // pending until the answer.
        host.plugIn(adapter, false);
        Deferred<Boolean> connected = connect("Serial adapter", 0x43);
        assertFalse(connected.isCompleted());
        host.answerPermission(adapter, granted);
        idle();
        return connected;
    }

    private Deferred<Boolean> disconnect() throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> serial.disconnectByJs(c));
    }

    /**
     * Waits up to five seconds, since callback values can come from another thread.
     */
    private Object next() throws InterruptedException {
        Object value = calls.poll(5, TimeUnit.SECONDS);
        assertTrue("no call came", value != null);
        return value;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
