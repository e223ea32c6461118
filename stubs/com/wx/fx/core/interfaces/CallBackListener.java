/* Stand-in for the publisher SDK's callback, which is not rebuilt here. */
package com.wx.fx.core.interfaces;

public interface CallBackListener {
    void onSuccess(Object o);

    void onFailure(int code, String msg);
}
