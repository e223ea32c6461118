/*
 * Drives the CMNativeApi JavaScript bridge inside a real MainActivity under Robolectric and checks
 * what it sends to the page and to WXinSDK. Each test starts from a reset WXinSDK and a new
 * bridge, then reads the bridge back from the WebView's registered interfaces. Answers are read
 * from the last JavaScript the WebView evaluated: the callback name with one quoted JSON argument.
 * Interception is exercised by calling the WebViewClient directly, and delayed answers by
 * advancing the main looper.
 */
package com.jallara.cmnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lingwan.lssuedsdk.bean.params.GameRoleParams;
import com.lingwan.lssuedsdk.bean.params.PayParams;
import com.sun.net.httpserver.HttpServer;
import com.wx.fx.core.WXinSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CMNativeApiTest {

    /**
     * is_bind_ID_card is filled through %s: with 0 login registers a real-name callback, and after
     * changeAccount with 1 none is set.
     */
    private static final String ACCOUNT = "{\"user_id\":\"u1\",\"user_name\":\"Ann\",\"authorize_code\":\"tok\",\"is_bind_ID_card\":\"%s\"}";

    private MainActivity activity;
    private WebView webView;
    private CMNativeApi bridge;
    private WXinSDK sdk;

    @Before
    public void startApp() {
        WXinSDK.reset();
        sdk = WXinSDK.getInstance();
        // Both bridge fields are static, so a new instance and a cleared overrideRequestUrl keep
        // one test's state from reaching the next; setupActivity then runs MainActivity.onCreate,
        // which attaches this instance.
        CMNativeApi.ins = new CMNativeApi();
        CMNativeApi.overrideRequestUrl = null;
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = CMNativeApi.ins.agent.getWebCreator().getWebView();
        bridge = (CMNativeApi) shadowOf(webView).getJavascriptInterface("CMNativeApi");
    }

    /** The JSON that the page's last callback got, checking the callback's name. */
    private JSONObject answer(String callback) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(callback + "('"));
        // Strips the name and the opening (' (name length plus 2) and the closing ') (2 more),
        // then halves doubled backslashes; for CMJSCB_init the JSON starts at index 13.
        return new JSONObject(js.substring(callback.length() + 2, js.length() - 2).replace("\\\\", "\\"));
    }

    private String fetch(String url) throws Exception {
        // Every method of this proxy returns the Uri, so only getUrl answers meaningfully.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        // Null means the client left the request to the WebView; otherwise the body is read as
        // UTF-8.
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void offlineResourcesAnswerMappedFilesAndSendTheRestToTheCache() throws Exception {
        // The cache fetches from this server, which answers each path with the path and query it got.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Keys are full addresses without a query, and values are file names; one value climbs
            // with .. and one names a file that is absent.
            bridge.overrideResourceRequest("{\"" + base + "/game.js\":\"game.js\",\"" + base + "/up.js\":\"../game.js\","
                    + "\"" + base + "/gone.js\":\"gone.js\"}");

            // The mapped file is served although the request adds ?v=2, so the query does not
            // affect the match.
            assertEquals("var offline = true;\n", fetch(base + "/game.js?v=2"));
            // The .. entry, the unmapped script and the absent file all reach the cache, which
            // echoes their path and query.
            assertEquals("/up.js?v=2", fetch(base + "/up.js?v=2"));
            assertEquals("/other.js?v=2", fetch(base + "/other.js?v=2"));
            assertEquals("/gone.js?v=2", fetch(base + "/gone.js?v=2"));
            // This address gets no response from the bridge, leaving the WebView to load it.
            assertNull(fetch(base + "/page?v=2"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void initAnswersCodeZero() throws Exception {
        bridge.init("");
        assertEquals(0, answer("CMJSCB_init").getInt("code"));
    }

    @Test
    public void loginAnswersTheAccount400msLater() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        sdk.setSignInAccount(String.format(ACCOUNT, "0"));
        bridge.login("");
        // Nothing is evaluated at once: the answer waits for the 400 ms idle below.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Account fields are renamed: user_id to uid, user_name to username, authorize_code to
        // token.
        JSONObject login = answer("CMJSCB_login");
        assertEquals(0, login.getInt("code"));
        assertEquals("u1", login.getString("uid"));
        assertEquals("Ann", login.getString("username"));
        assertEquals("tok", login.getString("token"));
        assertEquals("dev1", login.getString("device_id"));
        assertTrue(login.getString("device_info").contains("Android"));
        // With is_bind_ID_card 0 the bridge registers a real-name callback with the SDK.
        assertNotNull(sdk.getRealNameCallback());
    }

    @Test
    public void loginKeepsAnEarlierAccountUntilThePageHasIt() throws Exception {
        sdk.setSignInAccount(String.format(ACCOUNT, "1"));
        bridge.changeAccount("");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(sdk.getRealNameCallback());

        // The SDK account is cleared, yet the last login answer still names u1.
        sdk.setSignInAccount(null);
        bridge.login("");
        assertEquals("u1", answer("CMJSCB_login").getString("uid"));

        // Once the page confirms it got the login, the kept account is dropped, and login fails at
        // once with code 1 and error not signed in, without idling the looper.
        bridge.onH5LoginReceived("");
        bridge.login("");
        JSONObject failed = answer("CMJSCB_login");
        assertEquals(1, failed.getInt("code"));
        assertEquals("not signed in", failed.getString("error"));
    }

    @Test
    public void logoutAnswersThePageAndReloadsIt() throws Exception {
        bridge.logout("");
        assertEquals("CMJSCB_logout('')", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void changeAccountSignsOutAndInAgain() throws Exception {
        sdk.setSignInAccount(String.format(ACCOUNT, "1"));
        bridge.changeAccount("");
        // The reload happens at once; the login answer for the same account follows 400 ms later.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("u1", answer("CMJSCB_login").getString("uid"));
    }

    @Test
    public void submitEventReportsTheRoleWithMappedTypesAndLevelUpsAtMostOnceASecond() {
        for (String event : new String[]{"{\"type\":1,\"data\":{\"RoleId\":\"r1\",\"Vip\":\"3\",\"goldNum\":\"50\",\"CreateRoleTime\":\"1700000000\"}}",
                "{\"type\":0,\"data\":{\"selfMsg\":\"entercreateroleavu\"}}", "{\"type\":0}",
                "{\"type\":2}", "{\"type\":3}", "{\"type\":4}", "{\"type\":4}", "{\"type\":7}", "not json"}) {
            bridge.submitEvent(event);
        }
        List<Integer> types = new ArrayList<>();
        for (GameRoleParams role : sdk.getRoleInfos()) types.add(role.getReportType());
        // Nine events give five reports typed 1 to 5; the last carries a level-up time, and the
        // back-to-back type 4 events test the one-a-second limit on level-ups.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), types);
        GameRoleParams role = sdk.getRoleInfos().get(0);
        assertEquals("r1", role.getRoleId());
        assertEquals("3", role.getRoleVipLevel());
        // String values become numbers: goldNum 50 is the balance, and CreateRoleTime 1700000000
        // seconds times 1000 is 1700000000000 milliseconds.
        assertEquals(50, role.getRoleBalance());
        assertEquals(1700000000000L, role.getRoleCreateTime());
        assertTrue(sdk.getRoleInfos().get(4).getRoleUpLevelTime() > 0);
    }

    @Test
    public void payHandsTheOrderToTheSdkAndAnswersItsResult() throws Exception {
        // Page keys map to SDK fields: OrderId to gorder, Ratio to rate, GoodsCount to
        // productNumber, ExtraInfo to extension, and Price 6.5 times 100 to money 650.
        bridge.pay("{\"OrderId\":\"o1\",\"ServerId\":\"s1\",\"RoleId\":\"r1\",\"Price\":\"6.5\",\"Ratio\":10,"
                + "\"GoodsCount\":\"2\",\"ExtraInfo\":\"e\",\"AccessToken\":\"at\"}");
        PayParams order = sdk.getLastPayParams();
        assertEquals("o1", order.getGorder());
        assertEquals("s1", order.getServerID());
        assertEquals("r1", order.getRoleID());
        assertEquals(650, order.getMoney());
        assertEquals(10, order.getRate());
        assertEquals("2", order.getProductNumber());
        assertEquals("e", order.getExtension());
        assertEquals("at", order.getAccessToken());
        // Until setPays(true) the SDK reports no payment, which the page gets as code 1 and error
        // unpaid.
        JSONObject unpaid = answer("CMJSCB_pay");
        assertEquals(1, unpaid.getInt("code"));
        assertEquals("unpaid", unpaid.getString("error"));

        sdk.setPays(true);
        // Gorder, Money and Rate, when present, win over OrderId, Price and Ratio: g1, 100 and 5
        // rather than o1, 900 and 10.
        bridge.pay("{\"Gorder\":\"g1\",\"OrderId\":\"o1\",\"Money\":100,\"Price\":\"9\",\"Rate\":5,\"Ratio\":10}");
        assertEquals("g1", sdk.getLastPayParams().getGorder());
        assertEquals(100, sdk.getLastPayParams().getMoney());
        assertEquals(5, sdk.getLastPayParams().getRate());
        assertEquals(0, answer("CMJSCB_pay").getInt("code"));
    }

    @Test
    public void initUserInfoKeepsTheAccessTokenForPayOverTheLoginToken() throws Exception {
        sdk.setSignInAccount(String.format(ACCOUNT, "1"));
        bridge.login("");
        bridge.pay("{}");
        assertEquals("tok", sdk.getLastPayParams().getAccessToken());

        String userInfo = "{\"access_token\":\"at2\",\"user_id\":\"u1\"}";
        // initUserInfo goes through the generic callNative entry, and the raw JSON reaches the SDK
        // unchanged; its access_token then replaces the login token for later payments.
        bridge.callNative("initUserInfo", userInfo);
        assertEquals(userInfo, sdk.getUserInfo());
        bridge.pay("{}");
        assertEquals("at2", sdk.getLastPayParams().getAccessToken());
    }

    @Test
    public void linkJumpOpensTheAddressInABrowser() {
        bridge.linkJump("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void exitAppExitsThroughTheSdk() {
        bridge.exitApp("");
        assertTrue(activity.isFinishing());
    }
}
