/*
 * Starts the game screen: a bare FrameLayout becomes the content view, and AgentWeb builds a
 * full-size WebView inside it. Every resource request that WebView makes is routed to the shared
 * CMNativeApi.ins. The activity and the agent are handed to that bridge and its onCreate runs
 * before the game_url string resource is loaded.
 */
package com.jallara.cmnative;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.just.agentweb.AgentWeb;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        AgentWeb agent = AgentWeb.with(this)
                .setAgentWebParent(root, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .setWebViewClient(new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // A null return from overrideRequest leaves the WebView to fetch the
                        // resource itself; a non-null response is served in its place.
                        return CMNativeApi.ins.overrideRequest(request, request.getUrl().toString());
                    }
                })
                .createAgentWeb()
                .ready()
                .get();
        // js 接口要在页面加载之前注册
        CMNativeApi.ins.attachActivity(this);
        CMNativeApi.ins.agent = agent;
        CMNativeApi.ins.onCreate();
        agent.getUrlLoader().loadUrl(getString(R.string.game_url));
    }
}
