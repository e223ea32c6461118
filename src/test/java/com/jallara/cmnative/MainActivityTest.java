/*
 * Starts MainActivity under Robolectric and checks that the WebView last loaded the game_url
 * resource and that the interface registered as CMNativeApi is CMNativeApi.ins.
 */
package com.jallara.cmnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheGameAddressWithTheBridgeRegistered() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = CMNativeApi.ins.agent.getWebCreator().getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        Object bridge = shadowOf(webView).getJavascriptInterface("CMNativeApi");
        System.out.println("MainActivity loaded " + loaded + " with the bridge registered as CMNativeApi: " + bridge);

        assertEquals(activity.getString(R.string.game_url), loaded);
        // assertSame, not equality: the page must reach the exact static instance the activity set
        // up.
        assertSame(CMNativeApi.ins, bridge);
    }
}
