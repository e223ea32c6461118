/*
 * Keeps one JSON map of business name to URL in SharedPreferences. saveBusinessHost builds it from
 * enum-keyed defaults overlaid with freshly fetched entries, lower-casing every key, and writes it
 * in one go. The two getBusinessHost overloads parse it back, one through the UtilFactory's
 * preferences and one through a plain Context using the same file name, and both fall back to an
 * empty HashMap.
 */
package com.torritor.sy.sdk.core.utils.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torritor.sy.sdk.core.factory.UtilFactory;
import com.torritor.sy.sdk.core.http.ReqServer;
import com.torritor.sy.sdk.core.platform.SyPlatformConfigProvider;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BusinessHostUtil {
    private static final String TAG = "sy-BusinessHostUtil";

    /**
     * Both names are read from the current platform config once, at class load, so every method
     * here uses the same file and key.
     */
    private static final String PREF_BUSINESS_NAME = SyPlatformConfigProvider.current().spBusinessCache(); // 业务域名 SharedPreferences 名称
    private static final String KEY_BUSINESS_LIST = SyPlatformConfigProvider.current().spBusinessList(); // 业务域名列表存储键

    /**
     * 保存或合并业务域名配置
     * 将默认配置(defaultMap)和最新配置(newMap)合并，并以JSON格式保存到SharedPreferences
     *
     * @param newMap      最新获取的业务域名配置，键为业务名称
     * @param defaultMap  默认的业务域名配置，键为ReqServer枚举类型
     * @param util        工具工厂，用于获取SharedPreferences
     */
    public static void saveBusinessHost(Map<String, String> newMap, Map<ReqServer, String> defaultMap, UtilFactory util) {
        // Only both-null stops here; two empty maps pass and are caught by the merged-map check
        // below.
        if (newMap == null && defaultMap == null) {
            Log.e(TAG, "saveBusinessHost: Both newMap and defaultMap are null or empty");
            return;
        }

        // 创建合并后的映射（key: lowercase business name, value: URL）
        Map<String, String> mergedMap = new HashMap<>();

        // 1. 首先处理defaultMap作为基础（转换ReqServer key为string）
        if (defaultMap != null) {
            for (Map.Entry<ReqServer, String> entry : defaultMap.entrySet()) {
                // The enum constant's name is lower-cased with the default locale, so newMap keys
                // in any case land on the same entry after their own lower-casing.
                String businessName = entry.getKey().name().toLowerCase(); // 转小写保持一致性
                mergedMap.put(businessName, entry.getValue());
            }
        }

        // 2. 然后处理newMap（优先覆盖defaultMap的同名项，跳过null或空值）
        if (newMap != null) {
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                String businessName = entry.getKey().toLowerCase();
                String url = entry.getValue();

                // 检查newMap中的值，如果为null或空字符串则跳过
                if (TextUtils.isEmpty(url)) {
                    continue;
                }

                mergedMap.put(businessName, url); // 覆盖默认值或添加新项
            }
        }

        // 3. 如果合并后仍为空，记录错误
        if (mergedMap.isEmpty()) {
            // Returning here leaves any previously stored JSON untouched.
            Log.e(TAG, "saveBusinessHost: Merged map is empty");
            return;
        }

        // 4. 转换为JSON字符串并保存
        String json = new Gson().toJson(mergedMap);
        SharedPreferences sp = util.activity().sp(PREF_BUSINESS_NAME);
        // The whole map replaces the earlier JSON, so keys from a previous save that are in
        // neither map are lost.
        sp.edit().putString(KEY_BUSINESS_LIST, json).apply();
    }

    /**
     * 获取业务域名配置
     * 从SharedPreferences中读取JSON格式的业务域名配置并转换为Map
     *
     * @param util 工具工厂，用于获取SharedPreferences
     * @return 业务域名配置map，键为业务名称，值为URL
     */
    public static Map<String, String> getBusinessHost(UtilFactory util) {
        SharedPreferences sp = util.activity().sp(PREF_BUSINESS_NAME);
        // With the empty default, a missing key and an empty stored string both skip parsing and
        // return an empty map.
        String json = sp.getString(KEY_BUSINESS_LIST, "");

        if (!TextUtils.isEmpty(json)) {
            try {
                // 使用TypeToken明确声明泛型类型
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                return new Gson().fromJson(json, type);
            } catch (Exception e) {
                // A parse failure is logged and falls through to the empty-map return below, so
                // the exception never reaches the caller.
                Log.e(TAG, "getBusinessHost: Error " + e.getMessage());
            }
        }

        Log.e(TAG, "getBusinessHost: Empty");
        return new HashMap<>();
    }

    /**
     * 获取业务域名配置
     * 从SharedPreferences中读取JSON格式的业务域名配置并转换为Map
     *
     * @param context Context
     * @return 业务域名配置map，键为业务名称，值为URL
     */
    public static Map<String, String> getBusinessHost(Context context) {
        // Opens the file by the same name directly with MODE_PRIVATE; parsing and fallback match
        // the other overload.
        SharedPreferences sp = context.getSharedPreferences(PREF_BUSINESS_NAME, Context.MODE_PRIVATE);
        String json = sp.getString(KEY_BUSINESS_LIST, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                // 使用TypeToken明确声明泛型类型
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                return new Gson().fromJson(json, type);
            } catch (Exception e) {
                Log.e(TAG, "getBusinessHost: Error " + e.getMessage());
            }
        }
        Log.e(TAG, "getBusinessHost: Empty");
        return new HashMap<>();
    }

    // 辅助方法：将string转换为ReqServer枚举
    private static ReqServer stringToReqServer(String key) {
        try {
            // valueOf needs the exact constant name, case included; an unknown name is logged and
            // yields null instead of throwing.
            return ReqServer.valueOf(key);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid ReqServer key: " + key);
            return null;
        }
    }

    // 辅助方法：将Map<ReqServer, String>转换为Map<String, String>
    private static Map<String, String> convertReqServerMapToStringMap(Map<ReqServer, String> map) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<ReqServer, String> entry : map.entrySet()) {
            // Keys keep the constant's name as declared, with no lower-casing.
            result.put(entry.getKey().name(), entry.getValue());
        }
        return result;
    }
}
