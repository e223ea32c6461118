/*
 * Stand-in for the publisher's sign-in and billing SDK, which is not rebuilt here. It keeps its
 * listeners and what it is handed, signs nobody in and takes no payment: only a test's own call
 * (setSignInAccount, setPays) may give it an account or make it pay.
 */
package com.wx.fx.core;

import android.app.Activity;

import com.lingwan.baselibrary.interfaces.LWCallBackListener;
import com.lingwan.lssuedsdk.bean.info.Orientation;
import com.lingwan.lssuedsdk.bean.params.GameRoleParams;
import com.lingwan.lssuedsdk.bean.params.PayParams;
import com.wx.fx.core.interfaces.CallBackListener;
import com.wx.fx.core.interfaces.LogoutCallback;

import java.util.ArrayList;
import java.util.List;

public class WXinSDK {

    private static WXinSDK instance = new WXinSDK();

    private CallBackListener accountCallBack;
    private LogoutCallback logoutCallback;
    private LWCallBackListener realNameCallback;
    private String signInAccount;
    private boolean pays;
    private final List<GameRoleParams> roleInfos = new ArrayList<>();
    private String userInfo;
    private PayParams lastPayParams;

    public static WXinSDK getInstance() {
        return instance;
    }

    /** For tests: a new SDK with no listeners, account or payment. */
    public static void reset() {
        instance = new WXinSDK();
    }

    /** For tests: the account JSON that a sign-in returns; null signs nobody in. */
    public void setSignInAccount(String accountJson) {
        signInAccount = accountJson;
    }

    /** For tests: whether pay succeeds. */
    public void setPays(boolean pays) {
        this.pays = pays;
    }

    public void init(Activity activity, Orientation orientation, CallBackListener callBackListener) {
        callBackListener.onSuccess(null);
    }

    public void setAccountCallBackLister(Activity activity, CallBackListener callBackListener) {
        accountCallBack = callBackListener;
    }

    public void setLogoutCallback(LogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    public void setRealNameCallbackListener(Activity activity, LWCallBackListener callBackListener) {
        realNameCallback = callBackListener;
    }

    public LWCallBackListener getRealNameCallback() {
        return realNameCallback;
    }

    /** The result goes to the account callback. */
    public void login(Activity activity, CallBackListener callBackListener) {
        if (signInAccount == null) {
            accountCallBack.onFailure(-1, "not signed in");
        } else {
            accountCallBack.onSuccess(signInAccount);
        }
    }

    public void logout(Activity activity) {
        logoutCallback.logout();
    }

    public void switchAccount(Activity activity) {
        logout(activity);
        login(activity, null);
    }

    public void submitRoleInfo(Activity activity, GameRoleParams params) {
        roleInfos.add(params);
    }

    public List<GameRoleParams> getRoleInfos() {
        return roleInfos;
    }

    public void initUserInfo(Activity activity, String json) {
        userInfo = json;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void pay(Activity activity, PayParams params, CallBackListener callBackListener) {
        lastPayParams = params;
        if (pays) {
            callBackListener.onSuccess(params.getGorder());
        } else {
            callBackListener.onFailure(-1, "unpaid");
        }
    }

    public PayParams getLastPayParams() {
        return lastPayParams;
    }

    public void exit(Activity activity) {
        activity.finish();
    }
}
