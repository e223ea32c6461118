/*
 * Stand-in for the CacheWebView library's interceptor, which no registry here serves: an http(s)
 * static resource is fetched once and then answered from an in-memory cache. Other URLs, and any
 * fetch that fails, answer null, so the WebView loads them itself.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private static final List<String> STATIC_EXTENSIONS = Arrays.asList("html", "js", "css", "json",
            "png", "jpg", "jpeg", "gif", "webp", "svg", "mp3", "ogg", "wav", "ttf", "woff", "woff2");

    /**
     * The cache grows without bound and lasts only as long as the process, whereas the library's
     * interceptor keeps its cache on disk under a configured size limit.
     */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public WebResourceResponse interceptRequest(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        if (!url.matches("(?i)https?://.*") || !STATIC_EXTENSIONS.contains(extension)) {
            return null;
        }
        byte[] body = cache.get(url);
        if (body == null) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream in = connection.getInputStream()) {
                    body = in.readAllBytes();
                }
            } catch (Exception e) {
                return null;
            }
            cache.put(url, body);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(body));
    }
}
