/*
 * Checks that both callback activities are declared exported in the manifest under the package
 * jalvano.aiyagang.app and finish as soon as they start, with the payment one reporting
 * RESULT_CANCELED.
 */
package jalvano.aiyagang.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {
    @Test
    public void signInCallbackIsExportedAndFinishes() throws PackageManager.NameNotFoundException {
        startedByIntent(WXEntryActivity.class);
    }

    @Test
    public void paymentCallbackIsExportedAndFinishesWithNothingPaid() throws PackageManager.NameNotFoundException {
        Activity payment = startedByIntent(WXPayEntryActivity.class);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
    }

    private static Activity startedByIntent(Class<? extends Activity> callback) throws PackageManager.NameNotFoundException {
        ComponentName name = new ComponentName("jalvano.aiyagang.app", callback.getName());
        // getActivityInfo throws NameNotFoundException when the activity is not declared for that
        // package, which fails the test.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0);
        assertTrue(info.exported);
        // setup runs the lifecycle to resumed, and by then the activity must have called finish.
        Activity activity = Robolectric.buildActivity(callback, new Intent().setComponent(name)).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }
}
