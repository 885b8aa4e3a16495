// Stand-in for the app runtime's WeChat payment callback activity. The payment service is not
// rebuilt: the activity takes the callback intent and finishes, reporting nothing as paid.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
