/* Stand-in for the publisher SDK's real-name callback, which is not rebuilt here. */
package com.lingwan.baselibrary.interfaces;

public interface LWCallBackListener {
    void onSuccess(Object o);

    void onFailure(int code, String msg);
}
