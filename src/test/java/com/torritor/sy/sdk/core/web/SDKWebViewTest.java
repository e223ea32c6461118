/*
 * Exercises SDKWebView under Robolectric, with SyGlobalUtils initialised first. It checks that a
 * page load reaches the finish listener and sets the load-success flag. It also checks that the
 * client cancels SSL errors, and that saveAccountInfo2Phone writes a PNG into the shared images
 * collection.
 */
package com.torritor.sy.sdk.core.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.http.SslError;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.SslErrorHandler;

import com.torritor.sy.sdk.core.SyGlobalUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SDKWebViewTest {

    private Activity activity;
    private SDKWebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        SyGlobalUtils.init(activity);
        webView = new SDKWebView(activity);
    }

    @Test
    public void pageLoadReachesTheHooks() {
        boolean[] finished = {false};
        webView.setPageLoadFinishListener(() -> finished[0] = true);
        // Before any load the success flag is false and the file chooser is on by default.
        assertFalse(webView.isWebviewLoadSuccessd());
        assertTrue(webView.isFileChooserEnabled());

        // This must come before loadUrl, or Robolectric runs no client callbacks; the idle below
        // then delivers them.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("http://localhost/page.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished[0]);
        assertTrue(webView.isWebviewLoadSuccessd());
    }

    @Test
    public void sslErrorsAreCancelled() {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The error itself is null, so cancelling does not depend on its details.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        ShadowSslErrorHandler shadow = Shadow.extract(handler);
        assertTrue(shadow.wasCancelCalled());
        assertFalse(shadow.wasProceedCalled());
    }

    @Test
    public void saveAccountInfo2PhoneSavesAPngIntoThePictures() throws Exception {
        // Robolectric's WebView lays nothing out, so the view is given its size here.
        ReflectionHelpers.setField(webView, "mRight", 40);
        ReflectionHelpers.setField(webView, "mBottom", 30);
        // The display name gets .png appended, so account becomes account.png.
        webView.saveAccountInfo2Phone("account");

        ContentResolver resolver = activity.getContentResolver();
        // No selection is given: the only image present is the one just saved.
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("account.png", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
            Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            try (InputStream in = resolver.openInputStream(saved)) {
                byte[] head = new byte[4];
                in.read(head);
                // A PNG file begins with byte 0x89 followed by PNG, so the bitmap was written
                // encoded.
                assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
            }
        }
    }
}
