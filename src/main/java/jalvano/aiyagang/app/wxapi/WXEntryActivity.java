package jalvano.aiyagang.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

// FOR Login
public class WXEntryActivity extends AbsWXCallbackActivity {

}
