/*
 * Bridges an H5 page hosted in AgentWeb to the WXinSDK. JavaScript calls the @JavascriptInterface
 * methods, which hop onto the UI thread through runOnUi and forward to the SDK. SDK callbacks send
 * results back as JSON strings through deliverJs to the JS functions named CMJSCB_*. One shared
 * instance holds the activity, the agent and state flags for init progress, a cached login result
 * and the last known uid and tokens. attachActivity or onCreate must run before anything else
 * works, because most paths return early while context is null. overrideRequest also serves
 * WebView requests from bundled assets under www/ once JS has supplied a URL-to-path map, and
 * otherwise falls back to the cache interceptor.
 */
package com.jallara.cmnative;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.just.agentweb.AgentWeb;
import com.jallara.cmnative.utils.JSON;
import com.lingwan.baselibrary.interfaces.LWCallBackListener;
import com.lingwan.lssuedsdk.bean.info.Orientation;
import com.lingwan.lssuedsdk.bean.params.GameRoleParams;
import com.lingwan.lssuedsdk.bean.params.PayParams;
import com.wx.fx.core.WXinSDK;
import com.wx.fx.core.interfaces.CallBackListener;
import com.wx.fx.core.interfaces.LogoutCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class CMNativeApi {
    /**
     * app 上下文
     */
    public MainActivity context;

    /**
     * 单例模式
     */
    public static CMNativeApi ins = new CMNativeApi();
    /**
     * 承载 Native 和 js 互相通信
     */
    public AgentWeb agent;

    /**
     * 是否启用了离线
     */
    public static Map<String, Object> overrideRequestUrl = null;
    private static String[] localFiles = null;
    public CMNativeApi() {
    }

    /**
     * @param metaJson {Key=LocalResource json} 如果重写该参数，即启用离线
     */
    @JavascriptInterface
    public void overrideResourceRequest(String metaJson) {
        // Replaces the whole map on each call. Once it is non-null, overrideRequest consults it
        // for every request, keyed by URL without its query string.
        overrideRequestUrl = JSON.parse(metaJson);
    }

    /**
     * The request's own URL takes precedence, so the url argument is used only when request is
     * null. Every branch that cannot serve a local asset returns the cache interceptor's response
     * for the full URL, query included.
     */
    public WebResourceResponse overrideRequest(WebResourceRequest request, String url) {
        if (request != null) {
            url = request.getUrl().toString();
        }

        if (overrideRequestUrl == null) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }
        String key = url.split("\\?")[0];
        if (overrideRequestUrl.get(key) == null) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }

        // The cast requires map values to be strings; any other value type throws here.
        String relativePath = (String) overrideRequestUrl.get(key);
        // A path with any ".." segment is refused and handed to the interceptor, so lookups
        // resolve only under www/.
        if (!staysInAssetBase(relativePath)) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }
        String localPath = "www/" + relativePath;
        try {
            InputStream localCopy = context.getAssets().open(localPath);
            // The MIME type comes from the key's extension, e.g. ".png" gives image/png, and is
            // null for unknown extensions. The open asset stream is handed to the WebView, which
            // reads it.
            return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(key)), "UTF-8", localCopy);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the asset does not exist, because open throws IOException.
        return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
    }

    /**
     * 保存上下文信息
     * 每次 app 启动，初始化 app 主界面的时候会调用这个接口，同时带入一个 activity 的上下文信息
     * @param context 当前Activity
     */
    public void attachActivity(MainActivity context){
        // Must come first: bindAccountCallback and ensureSdkInit both return early while context
        // is null.
        this.context = context;
        bindAccountCallback();
        WXinSDK.getInstance().setLogoutCallback(logoutCallback);
        // false starts SDK init without reporting to JS; a later JS init call gets its answer from
        // the shared state.
        ensureSdkInit(false);
    }

    /**
     * 每次 onCreate 的时候回来调用
     */
    public void onCreate() {
        //添加 js 接口,让 js 可以主动调用到 java 部分
        agent.getJsInterfaceHolder().addJavaObject("CMNativeApi", this);
        // Repeated here so registration also happens on this path. Both calls are guarded, so
        // calling them twice does not register twice or init twice.
        bindAccountCallback();
        WXinSDK.getInstance().setLogoutCallback(logoutCallback);
        ensureSdkInit(false);
    }

    /**
     * Runs inline on the main thread and posts through runOnUiThread otherwise. The work is
     * silently dropped while context is null, so JS calls made before attachActivity do nothing.
     */
    private void runOnUi(Runnable run) {
        if (context == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            context.runOnUiThread(run);
        }
    }

    /**
     * agent is checked when the Runnable executes on the UI thread, not when it is queued, so
     * output is skipped if the agent is still unset.
     */
    private void deliverJs(final String func, final String args) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (agent == null) return;
                calljs(func, args);
            }
        });
    }

    @SuppressLint("HardwareIds")
    private void bindAccountCallback() {
        // The flag is set only once context exists, so an early call before attachActivity does
        // not use up the single registration.
        if (_accountCbBound || context == null) return;
        _accountCbBound = true;
        WXinSDK.getInstance().setAccountCallBackLister(context, new CallBackListener() {
            @Override
            public void onSuccess(Object o) {
                Log.d(TAG, "login succ");
                try {
                    JSONObject obj = new JSONObject(String.valueOf(o));
                    // Each field tries the first key, then the second, then falls back to ""
                    // through optString defaults.
                    String uid = obj.optString("user_id", obj.optString("uid"));
                    String username = obj.optString("user_name", obj.optString("username"));
                    // Cached in _lastToken, which pay uses as its last-resort access token.
                    String token = obj.optString("authorize_code");
                    _lastUid = uid;
                    _lastUserName = username;
                    _lastToken = token;

                    Bundle data = new Bundle();
                    data.putInt("code", 0);
                    data.putString("uid", uid);
                    data.putString("username", username);
                    data.putString("token", token);
                    data.putString("authorize_code", token);
                    data.putString("xx_game_id", obj.optString("xx_game_id"));
                    data.putString("ext_info", obj.optString("ext_info"));
                    data.putString("channel", obj.optString("channel"));
                    data.putString("is_bind_ID_card", obj.optString("is_bind_ID_card"));
                    data.putString("is_adult", obj.optString("is_adult"));
                    data.putString("device_id", getDeviceId());
                    data.putString("device_info", getDeviceInfo());

                    // Only when is_bind_ID_card is exactly the string "0" is a real-name listener
                    // registered, and that listener only logs outcomes.
                    boolean needRealName = "0".equals(obj.optString("is_bind_ID_card"));
                    if (needRealName) {
                        WXinSDK.getInstance().setRealNameCallbackListener(context, new LWCallBackListener() {
                            @Override
                            public void onSuccess(Object o) {
                                Log.d(TAG, "realName: " + o);
                            }
                            @Override
                            public void onFailure(int code, String msg) {
                                Log.d(TAG, "realName fail: " + code + " " + msg);
                            }
                        });
                    }

                    final String json = JSON.stringify(data);
                    // Cached so a later login() from JS replays this result instead of calling the
                    // SDK again. onH5LoginReceived or the logout callback clears it.
                    _pendingLoginJson = json;
                    // Posted on the main looper with a 400 ms delay, then passed through
                    // deliverJs, which checks agent again.
                    _mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deliverJs("CMJSCB_login", json);
                        }
                    }, 400);
                } catch (Exception e) {
                    Log.e(TAG, "parse login json fail", e);
                    // A parse failure sends code 1 with the exception message at once, and nothing
                    // is cached, so the next login() calls the SDK again.
                    Bundle data = new Bundle();
                    data.putInt("code", 1);
                    data.putString("error", e.getMessage());
                    deliverJs("CMJSCB_login", JSON.stringify(data));
                }
            }
            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "login fail: " + code + " " + msg);
                Bundle data = new Bundle();
                data.putInt("code", 1);
                data.putString("error", msg == null ? "" : msg);
                deliverJs("CMJSCB_login", JSON.stringify(data));
            }
        });
    }

    @SuppressLint("HardwareIds")
    private String getDeviceId() {
        try {
            // Returns "" on any exception, including a null context, so the login payload always
            // carries a string.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    private String getDeviceInfo() {
        // Manufacturer, model and release joined with spaces.
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    // =====================================================================
    //  js --> native 的全部方法
    // =====================================================================
    @JavascriptInterface
    public void init(final String args) {
        Log.e(TAG, "CoderM JSCallNative Func:[init] args:[" + args + "]");
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // notifyJs is true here, so JS always gets a CMJSCB_init answer, either now or
                // from the pending SDK callback.
                ensureSdkInit(true);
            }
        });
    }

    /**
     * Uses three flags: _isInited after success, _initStarted while the SDK call is in flight, and
     * _pendingInitNotify when a JS request arrives mid-flight.
     */
    private void ensureSdkInit(final boolean notifyJs) {
        bindAccountCallback();
        if (_isInited) {
            if (notifyJs) {
                Bundle data = new Bundle();
                data.putInt("code", 0);
                deliverJs("CMJSCB_init", JSON.stringify(data));
                Log.d(TAG, "已经初始化过,直接成功");
            }
            return;
        }
        // _initStarted is left false here, so a call made after the activity attaches can still
        // start init.
        if (context == null) {
            if (notifyJs) {
                Bundle data = new Bundle();
                data.putInt("code", 1);
                data.putString("error", "activity not ready");
                deliverJs("CMJSCB_init", JSON.stringify(data));
            }
            return;
        }
        // No second SDK init is started. The JS request is remembered so the one in-flight
        // callback answers it.
        if (_initStarted) {
            if (notifyJs) _pendingInitNotify = true;
            return;
        }
        // Set before calling the SDK so reentrant calls see the in-flight state.
        _initStarted = true;
        WXinSDK.getInstance().init(context, Orientation.PORTRAIT, new CallBackListener() {
            @Override
            public void onSuccess(Object o) {
                _isInited = true;
                _initStarted = false;
                // Example: attachActivity starts init with notifyJs false, then JS init arrives
                // and sets the pending flag. onSuccess then sees pending true and sends code 0
                // exactly once.
                if (notifyJs || _pendingInitNotify) {
                    _pendingInitNotify = false;
                    Bundle data = new Bundle();
                    data.putInt("code", 0);
                    deliverJs("CMJSCB_init", JSON.stringify(data));
                }
                Log.d(TAG, "初始化成功");
            }

            @Override
            public void onFailure(int code, String msg) {
                // Clearing both flags lets the next ensureSdkInit start a fresh attempt.
                _isInited = false;
                _initStarted = false;
                if (notifyJs || _pendingInitNotify) {
                    _pendingInitNotify = false;
                    Bundle data = new Bundle();
                    data.putInt("code", 1);
                    data.putString("error", msg == null ? "" : msg);
                    deliverJs("CMJSCB_init", JSON.stringify(data));
                }
                Log.d(TAG, "初始化失败 " + code + " " + msg);
            }
        });
    }

    @JavascriptInterface
    public void login(String args) {
        Log.e(TAG, "CoderM JSCallNative Func:[login] args:[" + args + "]");
        runOnUi(new Runnable() {
            @Override
            public void run() {
                bindAccountCallback();
                // Replays a login already received but not yet acknowledged by onH5LoginReceived.
                if (_pendingLoginJson != null) {
                    deliverJs("CMJSCB_login", _pendingLoginJson);
                    return;
                }
                // No listener is passed; the result arrives through the account callback
                // registered by bindAccountCallback.
                WXinSDK.getInstance().login(context, null);
            }
        });
    }

    @JavascriptInterface
    public void logout(String args) {
        Log.e(TAG, "CoderM JSCallNative Func:[logout] args:[" + args + "]");
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Completion comes back through logoutCallback, which notifies JS and reloads the
                // page.
                WXinSDK.getInstance().logout(context);
            }
        });
    }

    @JavascriptInterface
    public void changeAccount(String args) {
        Log.e(TAG, "CoderM JSCallNative Func:[changeAccount] args:[" + args + "]");
        runOnUi(new Runnable() {
            @Override
            public void run() {
                WXinSDK.getInstance().switchAccount(context);
            }
        });
    }

    @JavascriptInterface
    public void submitEvent(String in) {
        // Parsed on the bridge thread; a null result drops the event.
        final Map result = JSON.parse(in);
        if (result == null) return;

        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A missing type gives -1, which falls into the default branch and is skipped.
                int type = mapInt(result, "type", -1);
                Object dataObj = result.get("data");
                Map data = (dataObj instanceof Map) ? (Map) dataObj : null;

                // H5 事件类型 -> SDK 上报类型编号
                int logType = -1;
                // Type 0 maps to 2 only when data.selfMsg equals "entercreateroleavu". Types 1
                // through 4 map to 1, 3, 4 and 5, and any other type returns.
                switch (type) {
                    case 0:
                        if ("entercreateroleavu".equals(mapStr(data, "selfMsg"))) {
                            logType = 2;
                        }
                        break;
                    case 1: logType = 1; break;
                    case 2: logType = 3; break;
                    case 3: logType = 4; break;
                    case 4:
                        logType = 5; break;
                    default:
                        Log.d(TAG, "submitEvent skip type=" + type); return;
                }

                // Reached only for type 0 without the matching selfMsg.
                if (logType < 0) {
                    Log.d(TAG, "submitEvent no LogType for type=" + type);
                    return;
                }

                // 升级上报 1 秒内只上报一次
                if (logType == 5) {
                    // Example: level-ups at t=0 and t=600 ms are reported once, and one at t=1000
                    // ms passes again. The timestamp moves only on accepted reports, and the
                    // initial 0 lets the first one through.
                    long now = System.currentTimeMillis();
                    if (now - _lastRoleUpgradeMs < 1000) {
                        Log.d(TAG, "submitEvent lvUp throttle skip");
                        return;
                    }
                    _lastRoleUpgradeMs = now;
                }

                // data may be null; buildRoleParams then fills in empty strings and zeros.
                GameRoleParams params = buildRoleParams(data, logType);
                WXinSDK.getInstance().submitRoleInfo(context, params);
            }
        });
    }

    @JavascriptInterface
    public void pay(String in) {
        Log.e(TAG, "CoderM JSCallNative Func:[pay]");
        // Parsed on the bridge thread before posting. Parse failure is logged and no CMJSCB_pay is
        // sent.
        final Map pdata = JSON.parse(in);
        if (pdata == null) { Log.e(TAG, "pay args parse fail"); return; }

        runOnUi(new Runnable() {
            @Override
            public void run() {
                PayParams payParams = new PayParams();

                // Gorder 或 OrderId
                payParams.setGorder(mapStr(pdata, "Gorder", "OrderId"));
                // ServerID 或 ServerId
                payParams.setServerID(mapStr(pdata, "ServerID", "ServerId"));
                payParams.setServerName(mapStr(pdata, "ServerName"));
                // RoleID 或 RoleId
                payParams.setRoleID(mapStr(pdata, "RoleID", "RoleId"));

                // accessToken：优先用 H5 带来的，没有则用登录 token
                String accessToken = mapStr(pdata, "AccessToken");
                // Fallback order: AccessToken from H5, then access_token from initUserInfo, then
                // the login authorize_code.
                if (accessToken.length() == 0) {
                    accessToken = _lastAccessToken.length() > 0 ? _lastAccessToken : _lastToken;
                }
                payParams.setAccessToken(accessToken);

                payParams.setRoleLevel(mapStr(pdata, "RoleLevel"));
                payParams.setRoleVipLevel(mapStr(pdata, "RoleVipLevel"));
                payParams.setRoleName(mapStr(pdata, "RoleName"));

                // Money（分）或 Price（元）
                int money = mapInt(pdata, "Money", -1);
                if (money < 0) {
                    money = yuanToFen(mapStr(pdata, "Price"));
                }
                payParams.setMoney(money);

                // Rate 或 Ratio
                int rate = mapInt(pdata, "Rate", -1);
                // Rate, then Ratio, then 0.
                if (rate < 0) rate = mapInt(pdata, "Ratio", 0);
                payParams.setRate(rate);

                payParams.setProductDesc(mapStr(pdata, "ProductDesc"));
                payParams.setProductId(mapStr(pdata, "ProductId"));
                payParams.setProductName(mapStr(pdata, "ProductName"));
                // ProductNumber 或 GoodsCount
                payParams.setProductNumber(mapStr(pdata, "ProductNumber", "GoodsCount"));
                // Extension 或 ExtraInfo
                payParams.setExtension(mapStr(pdata, "Extension", "ExtraInfo"));
                payParams.setNotifyUrl(mapStr(pdata, "NotifyUrl"));

                // Both outcomes go to CMJSCB_pay. On success, msg carries String.valueOf(o) only
                // when o is non-null.
                WXinSDK.getInstance().pay(context, payParams, new CallBackListener() {
                    @Override
                    public void onSuccess(Object o) {
                        Bundle data = new Bundle();
                        data.putInt("code", 0);
                        if (o != null) data.putString("msg", String.valueOf(o));
                        deliverJs("CMJSCB_pay", JSON.stringify(data));
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e(TAG, "WXFX pay fail code=" + code + " msg=" + msg);
                        Bundle data = new Bundle();
                        data.putInt("code", 1);
                        data.putString("error", msg == null ? "" : msg);
                        deliverJs("CMJSCB_pay", JSON.stringify(data));
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void getItemPayId(String args) {
        Log.e(TAG, "CoderM JSCallNative Func:[getItemPayId] args:[" + args + "]");
    }

    @JavascriptInterface
    public void linkJump(String url) {
        // Unlike the other bridge methods, this starts the ACTION_VIEW activity directly on the
        // calling thread, and it needs context to be set.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void exitApp(String in) {
        Log.e(TAG, "CoderM JSCallNative Func:[exitApp] args:[" + in + "]");
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Hands exit handling to the SDK with the current activity.
                WXinSDK.getInstance().exit(context);
            }
        });
    }

    @JavascriptInterface
    public void showAd(String args) {
    }

    @JavascriptInterface
    public void callNative(final String func, final String jsonArgs) {
        Log.e(TAG, "CoderM JSCallNative Func:[" + func + "]");
        // Only initUserInfo is handled; other function names are logged and ignored.
        if ("initUserInfo".equals(func)) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    String json = jsonArgs != null ? jsonArgs : "";
                    // 把原始 json 喂给 WXinSDK（包括 access_token，用于支付）
                    try {
                        // Text that does not start with "{" is parsed as "{}". Only non-empty
                        // values overwrite the cached uid, name and access token, and parse errors
                        // are ignored.
                        JSONObject in = new JSONObject(json.startsWith("{") ? json : "{}");
                        String at = in.optString("access_token", in.optString("token"));
                        if (at.length() > 0) _lastAccessToken = at;
                        String uid = in.optString("user_id", in.optString("uid"));
                        if (uid.length() > 0) _lastUid = uid;
                        String un = in.optString("user_name", in.optString("userName"));
                        if (un.length() > 0) _lastUserName = un;
                    } catch (Exception ignore) {}

                    // The raw text, with null turned into "", is passed on whether or not the
                    // parse above succeeded.
                    WXinSDK.getInstance().initUserInfo(context, json);
                    Log.d(TAG, "initUserInfo done");
                }
            });
        }
    }

    @JavascriptInterface
    public void onH5LoginReceived(String json) {
        Log.d(TAG, "H5 received login");
        // 清掉缓存，避免 login 时重复投递
        _pendingLoginJson = null;
    }

    /**
     * Native --> Js 的调用方法。
     */
    public void calljs(String func, String args) {
        Log.e(TAG, "CoderM NativeCallJS Func:[" + func + "]");
        // Requires agent to be non-null; deliverJs checks this, but direct callers must ensure it.
        agent.getJsAccessEntrace().quickCallJs(func, args);
    }

    public void calljs(String func) {
        Log.e(TAG, "CoderM NativeCallJS Func:[" + func + "] args:[]");
        agent.getJsAccessEntrace().quickCallJs(func, "");
    }

    // =====================================================================
    //  私有：角色参数
    // =====================================================================

    private GameRoleParams buildRoleParams(Map<String, Object> d, int logType) {
        // Missing string fields become "" and missing numeric fields 0, because every lookup goes
        // through mapStr.
        GameRoleParams p = new GameRoleParams();
        p.setReportType(logType);
        p.setRoleId(mapStr(d, "RoleId"));
        p.setRoleName(mapStr(d, "RoleName"));
        p.setRoleLevel(mapStr(d, "RoleLevel"));
        p.setRoleVipLevel(mapStr(d, "Vip"));
        p.setRoleUnionName(mapStr(d, "PartyName"));
        p.setServerId(mapStr(d, "ServerId"));
        p.setServerName(mapStr(d, "ServerName"));
        p.setServerCreatedTime(mapStr(d, "ServerCreatedTime"));
        p.setRoleBalance(parseIntSafe(mapStr(d, "goldNum"), 0));
        p.setTotal_recharge(parseIntSafe(mapStr(d, "TotalRecharge"), 0));
        // Set only when positive, so absent or unparsable creation times leave the SDK default.
        long ct = toMillis(mapStr(d, "CreateRoleTime"));
        if (ct > 0) p.setRoleCreateTime(ct);
        // Level-up reports are stamped with the submission time.
        if (logType == 5) {
            p.setRoleUpLevelTime(System.currentTimeMillis());
        }
        return p;
    }

    // =====================================================================
    //  私有：Map 取值工具
    // =====================================================================

    private static String mapStr(Map<String, Object> m, String... keys) {
        // A null map gives "". The text "null" is treated like a missing value, so the next key is
        // tried.
        if (m == null) return "";
        for (String key : keys) {
            Object v = m.get(key);
            if (v != null) {
                String s = String.valueOf(v);
                if (s.length() > 0 && !"null".equals(s)) return s;
            }
        }
        return "";
    }

    private static int mapInt(Map<String, Object> m, String key, int defVal) {
        // Numbers are truncated by intValue, e.g. 6.9 gives 6. Text is trimmed and parsed, so "12
        // " gives 12 but "12.5" gives defVal.
        if (m == null || m.get(key) == null) return defVal;
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        return parseIntSafe(String.valueOf(v), defVal);
    }

    private static boolean staysInAssetBase(String relativePath) {
        // Splits on slash or backslash. "a/../b" is refused, while "a..b/c" passes because no
        // segment is exactly "..".
        for (String segment : relativePath.split("[/\\\\]")) {
            if ("..".equals(segment)) return false;
        }
        return true;
    }

    private static int parseIntSafe(String s, int def) {
        // null or non-integer text returns def, since the exception is caught.
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return def; }
    }

    private static int yuanToFen(String yuanStr) {
        if (yuanStr == null || yuanStr.length() == 0) return 0;
        // Rounds rather than truncates: "0.29" times 100 is 28.999999999999996 in double, which
        // rounds to 29. Unparsable text gives 0.
        try { return (int) Math.round(Double.parseDouble(yuanStr) * 100); }
        catch (Exception e) { return 0; }
    }

    private static long toMillis(String raw) {
        if (raw == null || raw.length() == 0) return 0;
        try {
            long v = Long.parseLong(raw.trim());
            // Values below 100_000_000_000 are treated as seconds, e.g. 1700000000 becomes
            // 1700000000000.
            if (v < 100_000_000_000L) v *= 1000L; // 秒→毫秒
            return v;
        } catch (Exception e) { return 0; }
    }

    // =====================================================================
    //  回调
    // =====================================================================

    private final LogoutCallback logoutCallback = new LogoutCallback() {
        @Override
        public void logout() {
            // Clears the cached login so a reloaded page cannot replay it.
            Log.e(TAG, "SDK logout callback, reload H5");
            _pendingLoginJson = null;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // JS is notified before the reload, which then discards the page.
                    deliverJs("CMJSCB_logout", "");
                    if (agent != null && agent.getWebCreator() != null) {
                        agent.getWebCreator().getWebView().reload();
                    }
                }
            });
        }
    };

    /**
     * Main-looper handler used for the delayed login delivery.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    // =====================================================================
    //  状态
    // =====================================================================

    private final String TAG = "CoderM";
    /**
     * Becomes true only in the init success callback and never resets afterward.
     */
    private boolean _isInited = false;
    private boolean _initStarted = false;
    /**
     * Records a JS init request that arrived while the SDK call was in flight.
     */
    private boolean _pendingInitNotify = false;
    private boolean _accountCbBound = false;
    /**
     * Last login JSON not yet acknowledged by H5.
     */
    private String _pendingLoginJson = null;
    private String _lastUid = "";
    private String _lastUserName = "";
    private String _lastToken = "";
    /**
     * Set from initUserInfo; pay prefers it over _lastToken.
     */
    private String _lastAccessToken = "";
    /**
     * Time of the last accepted level-up report, used for the one-second throttle.
     */
    private long _lastRoleUpgradeMs = 0;

}
