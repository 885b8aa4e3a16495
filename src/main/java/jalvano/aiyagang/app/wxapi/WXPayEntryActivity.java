package jalvano.aiyagang.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

// FOR Pay
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
