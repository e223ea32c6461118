/*
 * Provides the SDK's WebView: it enables app cache and database storage, cancels loading on any
 * SSL certificate error, and installs SyBaseWebChromeClient, which reads this view's file-chooser
 * switch. Page callbacks from SyWebView drive its state. Start and finish each read the
 * debug-console meta-data switch. Finish calls the registered listener, and a progress of 100
 * marks the page as loaded. The view can also render itself to a PNG through SyGlobalUtils,
 * subject to a storage-permission check.
 */
package com.torritor.sy.sdk.core.web;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.torritor.lib.jsbridge.SyWebView;
import com.torritor.sy.sdk.core.SyGlobalUtils;

/**
 * 手游SDK的基础WebView
 */
public class SDKWebView extends SyWebView {

    public static final String DEBUG_JS_FILE = "debug.js";
    public static final String META_DEBUG_CONSOLE_SWITCH = "SY_WEB_DEBUG_CONSOLE_SWITCH";

    private boolean isLoadFinish = false;

    private boolean fileChooserEnabled = true;

    public SDKWebView(Context context) {
        super(context);
        init(context);
    }

    public SDKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SDKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        setDebug(false);
        // The SSL override cancels the handler instead of proceeding, so a page with a failed
        // certificate check does not load.
        setWebViewClient(new SyBaseWebViewClient(this) {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时取消加载
                handler.cancel();
            }
        });
        // The chrome client keeps a reference to this view so it can read isFileChooserEnabled on
        // each chooser request.
        setWebChromeClient(new SyBaseWebChromeClient(this));
    }

    /**
     * The runtime permission check applies only from Android 6.0 through 9 (M to P). Outside that
     * range it is skipped, and the result comes from downloadForPhoto. For example, filename
     * "acct" is saved as "acct.png", and true means that call succeeded.
     */
    public boolean saveAccountInfo2Phone(String filename) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 当前没有拿到相册权限
            Log.w("手游WebView", "没有权限访问相册，如果需要保存，需要权限 Manifest.permission.WRITE_EXTERNAL_STORAGE");
            return false;
        }
        // The view draws itself onto a canvas backed by its drawing-cache bitmap, and that bitmap
        // is what gets saved.
        Bitmap b = getDrawingCache();
        Canvas canvas = new Canvas(b);
        draw(canvas);
        return SyGlobalUtils.syUtil().downloadForPhoto(b, filename + ".png");
    }

    @Override
    protected void onPageLoadStart(String url, Bitmap favicon) {
        super.onPageLoadStart(url, favicon);
        loadDebugJs();
    }

    /**
     * 在页面准备就绪或者页面加载结束时都可以被调用
     */
    public void loadDebugJs() {
        // 从 AndroidManifest.xml 的 meta-data 字段取值
        SyGlobalUtils.syUtil().getMetaData(META_DEBUG_CONSOLE_SWITCH, "close");
    }

    public interface PageLoadFinishListener {
        void onWebPageLoadFinish();
    }

    /**
     * The default is a no-op listener so onPageLoadFinish can call it without a null check.
     */
    private PageLoadFinishListener pageLoadFinishListener = () -> {
    };

    @Override
    protected void onPageLoadFinish(String url) {
        super.onPageLoadFinish(url);
        pageLoadFinishListener.onWebPageLoadFinish();
        loadDebugJs();
    }

    @Override
    protected void onPageLoadProgress(int progress) {
        super.onPageLoadProgress(progress);
        // Only an exact progress value of 100 sets the flag, and nothing in this class clears it
        // again.
        if (100 == progress) isLoadFinish = true;
    }

    public boolean isWebviewLoadSuccessd() {
        return isLoadFinish;
    }

    public boolean isFileChooserEnabled() {
        return fileChooserEnabled;
    }

    /**
     * When this is false, SyBaseWebChromeClient answers every file chooser request with null
     * instead of opening a picker.
     */
    public SDKWebView setFileChooserEnabled(boolean fileChooserEnabled) {
        this.fileChooserEnabled = fileChooserEnabled;
        return this;
    }

    /**
     * The listener must not be null, because onPageLoadFinish calls it unguarded.
     */
    public SDKWebView setPageLoadFinishListener(PageLoadFinishListener pageLoadFinishListener) {
        this.pageLoadFinishListener = pageLoadFinishListener;
        return this;
    }

    private float focusY;

    public void setFocusY(float focusY) {
        this.focusY = focusY;
    }

    public float getFocusY() {
        return focusY;
    }


}
