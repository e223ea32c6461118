/*
 * Supplies fixed SharedPreferences names through one shared instance, so every caller of current()
 * reads and writes the same preference entries.
 */
package com.torritor.sy.sdk.core.platform;

/**
 * 当前平台的 SharedPreferences 文件名和键名
 */
public class SyPlatformConfigProvider {

    /**
     * Created when the class loads; with no setter, current() always returns this object.
     */
    private static final SyPlatformConfigProvider CURRENT = new SyPlatformConfigProvider();

    public static SyPlatformConfigProvider current() {
        return CURRENT;
    }

    public String spBusinessCache() {
        return "sy_business_cache";
    }

    public String spBusinessList() {
        return "sy_business_list";
    }

    public String spHostCache() {
        return "sy_host_cache";
    }

    public String spHostList() {
        return "sy_host_list";
    }
}
