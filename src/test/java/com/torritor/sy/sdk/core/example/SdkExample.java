/*
 * Walks through the SDK the way an embedding app would, printing each result rather than asserting
 * it. It initialises SyGlobalUtils and loads a page into an SDKWebView with a finish listener. It
 * then fails over between two request hosts, and asks WebOrientationController for landscape from
 * the orientation captured at the start.
 */
package com.torritor.sy.sdk.core.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.torritor.sy.sdk.core.SyGlobalUtils;
import com.torritor.sy.sdk.core.utils.host.SyHostUtil;
import com.torritor.sy.sdk.core.web.SDKWebView;
import com.torritor.sy.sdk.core.web.orientation.WebOrientationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The embedding game app's part, run under Robolectric: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Init runs before the SDKWebView is built, as in the other SDK tests.
        SyGlobalUtils.init(activity);

        SDKWebView webView = new SDKWebView(activity);
        webView.setPageLoadFinishListener(() -> System.out.println("page finished, loaded: " + webView.isWebviewLoadSuccessd()));
        activity.setContentView(webView);
        // Without this Robolectric runs no page callbacks, so the finish listener would never
        // fire; idling the main looper then delivers them.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("http://localhost:8080/sdk/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("web view loaded " + shadowOf(webView).getLastLoadedUrl());

        // The first host has trailing slashes and the second none; both are stored trimmed.
        SyHostUtil.initHosts(activity, "https://api1.example.com/,https://api2.example.com");
        String host = SyHostUtil.getHost(activity);
        System.out.println("request host: " + host);
        System.out.println("after a failure: " + SyHostUtil.reportFailedAndGetNext(activity, host)
                + ", hosts now " + SyHostUtil.getAllHosts(activity));

        int initial = WebOrientationController.captureEffectiveOrientation(activity);
        WebOrientationController.Request landscape = new WebOrientationController.Request();
        landscape.setOrientation(WebOrientationController.LANDSCAPE);
        WebOrientationController.request(activity, landscape, initial);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("orientation captured " + initial + ", requested now " + activity.getRequestedOrientation());
    }
}
