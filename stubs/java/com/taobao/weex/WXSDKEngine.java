// Stand-in for the Weex engine (not served by any registry): only what UsbHidWXModule uses.
package com.taobao.weex;

public class WXSDKEngine {
    /** A module that the engine hands its page instance and destroys with the page. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
