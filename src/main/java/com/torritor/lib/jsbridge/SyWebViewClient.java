/*
 * Forwards page start and finish from the WebView to the hooks of the SyWebView it was built for.
 */
package com.torritor.lib.jsbridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 把页面开始和结束加载交给 SyWebView
 */
public class SyWebViewClient extends WebViewClient {

    private final SyWebView syWebView;

    public SyWebViewClient(SyWebView syWebView) {
        this.syWebView = syWebView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The default handling runs before the hook, which may receive a null favicon.
        syWebView.onPageLoadStart(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        syWebView.onPageLoadFinish(url);
    }
}
