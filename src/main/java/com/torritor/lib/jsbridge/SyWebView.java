/*
 * A WebView that reports page start, finish and progress through three empty hooks that subclasses
 * override.
 */
package com.torritor.lib.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 基础 WebView：子类的构造方法负责调用 init
 */
public class SyWebView extends WebView {

    public SyWebView(Context context) {
        super(context);
    }

    public SyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any clients set earlier; a view that never calls init keeps the default clients, so
     * the hooks below never fire.
     */
    protected void init(Context context) {
        getSettings().setJavaScriptEnabled(true);
        // 截图（getDrawingCache）需要打开绘图缓存
        setDrawingCacheEnabled(true);
        setWebViewClient(new SyWebViewClient(this));
        setWebChromeClient(new SyWebChromeClient(this));
    }

    public void setDebug(boolean debug) {
        // This WebView setting is static, so it applies to every WebView in the process, not just
        // this one.
        setWebContentsDebuggingEnabled(debug);
    }

    protected void onPageLoadStart(String url, Bitmap favicon) {
    }

    protected void onPageLoadFinish(String url) {
    }

    protected void onPageLoadProgress(int progress) {
    }
}
