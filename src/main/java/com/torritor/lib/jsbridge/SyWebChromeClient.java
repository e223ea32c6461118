/*
 * Forwards the WebView's load progress to the SyWebView it was built for, through its
 * onPageLoadProgress hook.
 */
package com.torritor.lib.jsbridge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把页面加载进度交给 SyWebView
 */
public class SyWebChromeClient extends WebChromeClient {

    private final SyWebView syWebView;

    public SyWebChromeClient(SyWebView syWebView) {
        this.syWebView = syWebView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress runs from 0 to 100, and the base hook does nothing.
        syWebView.onPageLoadProgress(newProgress);
    }
}
