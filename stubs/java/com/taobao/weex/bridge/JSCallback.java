// Stand-in for the Weex engine's callback into the page's script.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the call once; the page's function is then released. */
    void invoke(Object data);

    /** Answers and keeps the page's function for later answers. */
    void invokeAndKeepAlive(Object data);
}
