/*
 * Tests the SDKWebView's file chooser without a device WebView. The WebView provider is swapped
 * for proxies so that parsing a picker result returns the picked field. A provider under the app's
 * own authority is registered, and the view is built on a context that grants read access only
 * under /granted. The tests check which picks reach the page, when it gets null, and that a newer
 * request cancels an older one.
 */
package com.torritor.sy.sdk.core.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyBaseWebChromeClientTest {

    private static final Uri OTHER_GRANTED = Uri.parse("content://other.app/granted/1");

    private Activity activity;
    private SDKWebView webView;
    private WebChromeClient client;
    /** What the picker gives back, as the device's WebView would parse it from the result. */
    private Uri[] picked;
    private String acceptType = "image/*";
    private final List<Uri[]> firstAnswers = new ArrayList<>();
    private final List<Uri[]> secondAnswers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // Every call on the provider returns the statics proxy, and every call on that returns
        // picked as it stands at the time, so results follow later changes to the field.
        WebViewFactoryProvider.Statics statics = proxy(WebViewFactoryProvider.Statics.class, () -> picked);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", proxy(WebViewFactoryProvider.class, () -> statics));
        // This app's own provider, whose files a page may not pick.
        ProviderInfo own = new ProviderInfo();
        own.authority = "com.jallara.cmnative.files";
        own.name = "OwnFiles";
        own.packageName = activity.getPackageName();
        own.applicationInfo = activity.getApplicationInfo();
        // A readable URI under this authority is still left out of the answer, as the first test
        // shows.
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(own);
        // Read access is granted only to the URIs under /granted.
        Context context = new ContextWrapper(activity) {
            @Override
            public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
                return uri.getPath().startsWith("/granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
        };
        // The view is built on the wrapper so that its URI permission checks get the answers
        // above.
        webView = new SDKWebView(context);
        client = shadowOf(webView).getWebChromeClient();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Supplier<Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> answer.get());
    }

    private WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // createIntent reads acceptType when called, so changing that field makes a later
            // request's intent differ from an earlier one.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptType); }
        };
    }

    /**
     * Takes, and so removes, the next launch for result, sets the parsed answer, then returns
     * RESULT_OK for that launch with an empty data intent, since parsing goes through the proxies.
     */
    private void pickResult(Uri... uris) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        picked = uris;
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void theChooserAnswersOnceWithOnlyOtherAppsReadableContent() {
        assertTrue(client.onShowFileChooser(webView, firstAnswers::add, params(false)));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // Of four picks only the other app's granted URI survives: the denied one, the one under
        // the app's own authority and the file URI are all dropped.
        pickResult(OTHER_GRANTED, Uri.parse("content://other.app/denied/2"),
                Uri.parse("content://com.jallara.cmnative.files/granted/3"), Uri.parse("file:///granted/4"));

        assertEquals(1, firstAnswers.size());
        assertArrayEquals(new Uri[]{OTHER_GRANTED}, firstAnswers.get(0));
    }

    @Test
    public void theChooserAnswersNullWhenOffInCaptureModeOrWhenNothingReadableIsPicked() {
        ValueCallback<Uri[]> answers = firstAnswers::add;
        webView.setFileChooserEnabled(false);
        // With the chooser off, and then in capture mode, the page is answered with null and no
        // picker is launched.
        client.onShowFileChooser(webView, answers, params(false));
        webView.setFileChooserEnabled(true);
        client.onShowFileChooser(webView, answers, params(true));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        client.onShowFileChooser(webView, answers, params(false));
        // When every pick is dropped the answer is null, not an empty array, so three calls give
        // three null answers.
        pickResult(Uri.parse("content://other.app/denied/2"));
        assertEquals(3, firstAnswers.size());
        for (Uri[] answer : firstAnswers) assertNull(answer);
    }

    @Test
    public void aNewRequestAnswersTheEarlierOneWithNull() {
        client.onShowFileChooser(webView, firstAnswers::add, params(false));
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        acceptType = "video/*";
        // The second request answers the first one with null at once.
        client.onShowFileChooser(webView, secondAnswers::add, params(false));
        assertEquals(1, firstAnswers.size());
        assertNull(firstAnswers.get(0));

        picked = new Uri[]{OTHER_GRANTED};
        // A late result for the first launch reaches no one: the first callback is already
        // answered, and the second waits for its own launch.
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, firstAnswers.size());
        assertTrue(secondAnswers.isEmpty());
        pickResult(OTHER_GRANTED);
        assertArrayEquals(new Uri[]{OTHER_GRANTED}, secondAnswers.get(0));
    }
}
