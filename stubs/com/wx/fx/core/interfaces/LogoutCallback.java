/* Stand-in for the publisher SDK's logout callback, which is not rebuilt here. */
package com.wx.fx.core.interfaces;

public interface LogoutCallback {
    void logout();
}
