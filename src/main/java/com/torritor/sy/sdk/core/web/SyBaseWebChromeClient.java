/*
 * Answers WebView file chooser requests, keeping at most one pending request at a time. That
 * request is identified by object identity and guarded by this instance's lock. A new request
 * first cancels the old one with a null result. Requests that are disabled, have null params, ask
 * for capture, or have no usable Activity are also answered with null. Otherwise the chooser
 * intent is launched through ActUtil, and the returned URIs are filtered to readable content URIs
 * from other apps' providers before being delivered. Completion clears the pending slot under the
 * lock and invokes the callback outside it, so each callback is answered at most once.
 */
package com.torritor.sy.sdk.core.web;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torritor.lib.jsbridge.SyWebChromeClient;
import com.torritor.sy.sdk.core.utils.activity.ActUtil;

import java.util.ArrayList;
import java.util.List;

public class SyBaseWebChromeClient extends SyWebChromeClient {

    private static final String TAG = "sy-file-chooser";

    private final SDKWebView sdkWebView;
    private FileChooserRequest pendingFileChooserRequest;

    public SyBaseWebChromeClient(SDKWebView sdkWebView) {
        super(sdkWebView);
        this.sdkWebView = sdkWebView;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Because this method returns true, WebView waits for its callback. An earlier request
        // that is still pending therefore gets null here rather than being left unanswered.
        cancelPendingFileChooser();
        if (!sdkWebView.isFileChooserEnabled()) {
            notifyFilePathCallback(filePathCallback, null);
            return true;
        }

        FileChooserRequest request = new FileChooserRequest(filePathCallback);
        // The request is registered before the early exits because completeFileChooser only
        // delivers for the request that is currently pending.
        setPendingFileChooserRequest(request);

        if (fileChooserParams == null) {
            Log.w(TAG, "File chooser params are null");
            completeFileChooser(request, null);
            return true;
        }

        // 不支持拍摄模式
        if (fileChooserParams.isCaptureEnabled()) {
            Log.w(TAG, "Capture mode is not supported");
            completeFileChooser(request, null);
            return true;
        }

        Activity activity = findActivity(webView.getContext());
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "File chooser activity is unavailable");
            completeFileChooser(request, null);
            return true;
        }

        try {
            Intent intent = fileChooserParams.createIntent();
            if (intent == null) {
                completeFileChooser(request, null);
                return true;
            }
            // The result lambda may run after a newer request has replaced this one. The identity
            // check below drops such stale results.
            ActUtil.startActivityForResult(activity, intent, (resultCode, data) -> {
                if (!isPendingFileChooser(request)) return;
                try {
                    // If parseResult or the filter throws, the request is answered with null so
                    // the WebView is not left waiting.
                    Uri[] result = FileChooserParams.parseResult(resultCode, data);
                    completeFileChooser(request, filterReadableUris(webView.getContext(), result));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse file chooser result", e);
                    completeFileChooser(request, null);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to open file chooser", e);
            completeFileChooser(request, null);
        }
        return true;
    }

    /**
     * Null or empty input gives null, and so does a list where every URI is rejected, so callers
     * never receive an empty array. For example, three URIs with one rejected yields a two-element
     * array plus a warning.
     */
    private Uri[] filterReadableUris(Context context, Uri[] uris) {
        if (uris == null || uris.length == 0) return null;

        List<Uri> result = new ArrayList<>();
        for (Uri uri : uris) {
            if (isReadableExternalContentUri(context, uri)) {
                result.add(uri);
            }
        }

        if (result.size() != uris.length) {
            Log.w(TAG, "Ignored unreadable or unsafe file chooser result");
        }
        return result.isEmpty() ? null : result.toArray(new Uri[0]);
    }

    private boolean isReadableExternalContentUri(Context context, Uri uri) {
        // 只允许其它应用提供的、且本应用有读取权限的 content:// 资源
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())
                || TextUtils.isEmpty(uri.getAuthority())) {
            return false;
        }

        // The authority is resolved to its provider so URIs served by this app's own uid can be
        // rejected.
        ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(uri.getAuthority(),
                PackageManager.GET_META_DATA);
        // If the authority does not resolve, or has no applicationInfo, this check is skipped and
        // the decision falls to the permission check below.
        if (providerInfo != null && providerInfo.applicationInfo != null
                && providerInfo.applicationInfo.uid == context.getApplicationInfo().uid) {
            return false;
        }

        // The check uses this process's pid and uid and asks only for read access, so a URI the
        // picker did not grant us is dropped.
        return context.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    private Activity findActivity(Context context) {
        // 沿 ContextWrapper 链查找 Activity，遇到自引用时停止
        Context current = context;
        // The walk stops at the first Activity found, at a non-wrapper Context, or when a wrapper
        // returns itself as its base, which would otherwise loop forever.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    private void setPendingFileChooserRequest(FileChooserRequest request) {
        synchronized (this) {
            pendingFileChooserRequest = request;
        }
    }

    private boolean isPendingFileChooser(FileChooserRequest request) {
        synchronized (this) {
            return pendingFileChooserRequest == request;
        }
    }

    /**
     * The slot is taken and cleared under the lock, but the callback runs outside it, so callback
     * code never executes while holding this lock.
     */
    private void cancelPendingFileChooser() {
        FileChooserRequest request;
        // 锁内只取出回调，通知放到锁外
        synchronized (this) {
            request = pendingFileChooserRequest;
            pendingFileChooserRequest = null;
        }
        if (request != null) {
            notifyFilePathCallback(request.callback, null);
        }
    }

    private void completeFileChooser(FileChooserRequest request, Uri[] uris) {
        ValueCallback<Uri[]> callback;
        // 旧回调已经被新请求替换时直接丢弃
        synchronized (this) {
            // A request that was replaced or already completed is ignored. This, together with
            // clearing the slot, makes a second completion for the same request a no-op.
            if (pendingFileChooserRequest != request) return;
            pendingFileChooserRequest = null;
            callback = request.callback;
        }
        notifyFilePathCallback(callback, uris);
    }

    /**
     * A null callback is ignored. An exception thrown by the callback is logged and swallowed so
     * it does not escape into onShowFileChooser or the result lambda.
     */
    private void notifyFilePathCallback(ValueCallback<Uri[]> callback, Uri[] uris) {
        if (callback == null) return;
        try {
            callback.onReceiveValue(uris);
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify file chooser callback", e);
        }
    }

    private static final class FileChooserRequest {
        // 每次 onShowFileChooser 都生成独立对象，后续靠引用比较识别“是否还是当前有效会话”
        private final ValueCallback<Uri[]> callback;

        private FileChooserRequest(ValueCallback<Uri[]> callback) {
            this.callback = callback;
        }
    }
}
