/*
 * Keeps one static UtilFactory on the application context; syUtil returns null before init, and
 * each init replaces it.
 */
package com.torritor.sy.sdk.core;

import android.content.Context;

import com.torritor.sy.sdk.core.factory.UtilFactory;

/**
 * SDK 的工具入口，接入方启动时用 Context 初始化一次
 */
public class SyGlobalUtils {

    private static UtilFactory util;

    public static void init(Context context) {
        util = new UtilFactory(context.getApplicationContext());
    }

    public static UtilFactory syUtil() {
        return util;
    }
}
