package uts.sdk.modules.shmilyUsbSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;

import io.dcloud.uts.UTSAndroid;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialByJsTest {
    private UsbSerialByJs serial;

    @Before
    public void setUp() {
        UTSAndroid.appContext = RuntimeEnvironment.getApplication();
        UTSAndroid.uniActivity = Robolectric.setupActivity(Activity.class);
        serial = new UsbSerialByJs();
    }

    @Test
    public void bytesToHexGivesSpacedUpperCasePairs() {
        assertEquals("0A FF", UsbSerialByJs.Companion.bytesToHexByJs(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", UsbSerialByJs.Companion.bytesToHexByJs(new byte[0]));
    }

    @Test
    public void readBeforeConnectSaysNotConnected() {
        UsbData data = serial.readByJs("STRING");
        assertEquals("Serial port is not connected", data.getData());
        assertFalse(data.getSuccess());
    }
}
