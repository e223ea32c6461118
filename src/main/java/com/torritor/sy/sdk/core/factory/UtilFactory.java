/*
 * SDK helpers built on one Context, which SyGlobalUtils makes the application context: ActUtil
 * instances, manifest meta-data lookup, and saving a Bitmap as a PNG through MediaStore.
 */
package com.torritor.sy.sdk.core.factory;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torritor.sy.sdk.core.utils.activity.ActUtil;

import java.io.OutputStream;

/**
 * 基于 Application Context 的 SDK 工具
 */
public class UtilFactory {

    private static final String TAG = "sy-UtilFactory";

    private final Context context;

    public UtilFactory(Context context) {
        this.context = context;
    }

    /**
     * A new ActUtil on each call, all sharing this context.
     */
    public ActUtil activity() {
        return new ActUtil(context);
    }

    /**
     * 读取 AndroidManifest.xml 中 application 的 meta-data
     */
    public String getMetaData(String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data block the default is returned; a missing key, or a value that is
            // not a string such as an integer, also yields the default.
            return info.metaData == null ? defaultValue : info.metaData.getString(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * 把图片以 PNG 保存到手机相册，返回是否保存成功
     */
    public boolean downloadForPhoto(Bitmap bitmap, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A null Uri means the provider made no row, so nothing is written.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            Log.e(TAG, "downloadForPhoto: insert failed");
            return false;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // PNG is lossless, so the quality argument has no effect; an exception from opening or
            // writing the stream is logged and reported as false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "downloadForPhoto: " + e.getMessage());
            return false;
        }
    }
}
