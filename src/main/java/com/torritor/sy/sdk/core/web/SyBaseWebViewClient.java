/*
 * Accepts only an SDKWebView and adds no behaviour, so page start and finish still reach the
 * SyWebView hooks.
 */
package com.torritor.sy.sdk.core.web;

import com.torritor.lib.jsbridge.SyWebViewClient;

/**
 * SDK 的 WebViewClient，页面开始和结束加载仍交给 SDKWebView
 */
public class SyBaseWebViewClient extends SyWebViewClient {

    public SyBaseWebViewClient(SDKWebView sdkWebView) {
        super(sdkWebView);
    }
}
