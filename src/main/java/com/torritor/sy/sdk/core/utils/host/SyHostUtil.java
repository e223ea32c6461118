/*
 * Maintains an ordered list of at most four host base URLs, stored in SharedPreferences as one
 * comma-joined string, where the head is the host to use. initHosts seeds the list from a
 * comma-separated build string only while the cache is empty. getHost reads the head,
 * reportFailedAndGetNext rotates a failed host to the tail, and addNewHost places a newly learned
 * host right behind the head. Each public method rereads the stored string, edits a fresh list and
 * writes it back while holding one class-wide read-write lock, so updates within a process do not
 * interleave.
 */
package com.torritor.sy.sdk.core.utils.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.torritor.sy.sdk.core.platform.SyPlatformConfigProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SyHostUtil {
    private static final String TAG = "sy-SyHostUtil";

    // SP缓存配置
    private static final String PREF_NAME = SyPlatformConfigProvider.current().spHostCache();
    private static final String KEY_HOST_LIST = SyPlatformConfigProvider.current().spHostList();
    /**
     * Hosts are joined with this separator unescaped, so a host containing a comma would be read
     * back as separate entries.
     */
    private static final String HOST_SEPARATOR = ",";
    // 主机列表最大容量
    private static final int MAX_HOST_COUNT = 4;

    // 正则表达式预编译
    private static final Pattern TRAILING_SLASHES = Pattern.compile("/+$");

    // 并发控制锁
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Both views come from one lock: many readers may hold the read lock together, while the write
     * lock excludes readers and other writers for a whole read-modify-write.
     */
    private static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    /**
     * 初始化固定主机列表
     * 以buildHosts的顺序作为默认顺序,前4个作为默认主机列表
     * 仅在缓存为空时写入
     * 使用写锁保证并发安全
     *
     * @param context    应用上下文，用于访问SharedPreferences
     * @param buildHosts 主机字符串，使用逗号分隔
     */
    public static void initHosts(Context context, String buildHosts) {
        if (context == null) {
            Log.e(TAG, "initHosts: context is null");
            return;
        }
        if (TextUtils.isEmpty(buildHosts)) {
            Log.e(TAG, "initHosts: buildHosts is empty");
            return;
        }
        // 解析buildHosts到复制到defaultHosts
        List<String> defaultHosts = getHostListFormat(buildHosts);
        // A string of only commas, spaces or slashes formats to nothing and ends here without
        // touching the cache.
        if (defaultHosts == null || defaultHosts.isEmpty()) {
            Log.e(TAG, "initHosts: defaultHosts is empty");
            return;
        }
        // 使用写锁保证并发安全
        writeLock.lock();
        try {
            List<String> hostList = getHostListFromCache(context);
            // Existing entries win, so after the first seeding the build list is ignored until
            // clearHosts empties the cache. Checking and writing under one write lock keeps two
            // racing calls from both seeding.
            if (hostList.isEmpty()) {
                List<String> tmp = new ArrayList<>();
                for (int i = 0; i < Math.min(defaultHosts.size(), MAX_HOST_COUNT); i++) {
                    if (!TextUtils.isEmpty(defaultHosts.get(i))) {
                        tmp.add(defaultHosts.get(i));
                    }
                }
                saveHostListToCache(context, tmp);
            }
        } catch (Exception e) {
            Log.e(TAG, "initHosts error: " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 获取当前请求域名
     * 使用读锁保证并发安全
     * 只从SP缓存中读取，不进行网络请求
     *
     * @param context Application上下文
     * @return 当前可用的主机地址，如果列表为空则返回空字符串
     */
    public static String getHost(Context context) {
        if (context == null) {
            Log.e(TAG, "getHost: context is null");
            return "";
        }
        // 使用读锁保证并发安全
        readLock.lock();
        try {
            // 从缓存获取主机列表
            List<String> hostList = getHostListFromCache(context);
            if (!hostList.isEmpty()) {
                // An empty or unreadable cache gives "" here, whereas reportFailedAndGetNext
                // returns null for an empty list.
                return hostList.get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getHost error: " + e.getMessage());
        } finally {
            readLock.unlock();
        }
        return "";
    }

    /**
     * 上报请求失败的主机，并获取下一个可用主机
     * 将失败的主机移到末尾，然后从头部取出一个作为下一个主机
     * 使用写锁保证并发安全
     * 从缓存中获取主机列表，进行操作
     *
     * @param context    应用上下文
     * @param failedHost 失败的主机地址
     * @return 下一个可用的主机地址，如果列表为空则返回null
     */
    public static String reportFailedAndGetNext(Context context, String failedHost) {
        if (context == null) {
            Log.e(TAG, "reportFailedAndGetNext: context is null");
            return null;
        }
        if (TextUtils.isEmpty(failedHost)) {
            Log.e(TAG, "reportFailedAndGetNext: failedHost is empty");
            // Nothing is rotated; the current head is returned, or "" when there is none.
            return getHost(context);
        }
        // 使用写锁保证并发安全
        writeLock.lock();
        try {
            // 格式化失败的主机地址
            String formattedFailedHost = formatHostEnd(failedHost);
            // 从缓存获取主机列表
            List<String> hostList = getHostListFromCache(context);
            if (hostList.isEmpty()) {
                return null;
            }
            // 移除失败的主机
            if (hostList.remove(formattedFailedHost)) {
                // 将失败的主机添加到末尾
                hostList.add(formattedFailedHost);
            }
            // 保存更新后的主机列表到缓存
            saveHostListToCache(context, hostList);
            // 返回下一个可用主机
            return hostList.isEmpty() ? null : hostList.get(0);
        } catch (Exception e) {
            Log.e(TAG, "reportFailedAndGetNext error: " + e.getMessage());
            return null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 添加新的请求主机
     * 如果主机已在列表头部，直接返回
     * 否则将其放到第二位（列表为空时放到头部），如果列表超过最大容量，移除尾部主机
     * 使用写锁保证并发安全
     * 从缓存中获取主机列表，进行操作
     *
     * @param context Application上下文
     * @param newHost 新获取的主机地址
     */
    public static void addNewHost(Context context, String newHost) {
        if (context == null) {
            Log.e(TAG, "addNewHost: context is null");
            return;
        }
        if (TextUtils.isEmpty(newHost)) {
            Log.e(TAG, "addNewHost: newHost is empty");
            return;
        }
        writeLock.lock();
        try {
            // 格式化新主机地址
            String formattedNewHost = formatHostEnd(newHost);
            // 从缓存获取主机列表
            List<String> hostList = getHostListFromCache(context);
            // 检查主机是否已存在
            int existingIndex = hostList.indexOf(formattedNewHost);
            if (existingIndex != -1) {
                // A host already at the head is left alone, so adding the current host never
                // changes which host is in use.
                if (existingIndex == 0) {
                    return; // 已在列表头部，无需操作
                }
                // 主机已存在但不在头部：先移除再重新插入
                hostList.remove(existingIndex);
            }
            // 添加新主机到第二位，列表为空时添加到头部
            hostList.add(hostList.isEmpty() ? 0 : 1, formattedNewHost);
            // 如果列表超过最大容量，移除尾部主机
            while (hostList.size() > MAX_HOST_COUNT) {
                // Trimming drops from the tail, where reportFailedAndGetNext parks failed hosts.
                hostList.remove(hostList.size() - 1);
            }
            saveHostListToCache(context, hostList);
        } catch (Exception e) {
            Log.e(TAG, "addNewHost error: " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 获取所有可用主机列表
     * 使用读锁保证并发安全
     *
     * @return 当前所有主机的副本列表（防止外部修改）
     */
    public static List<String> getAllHosts(Context context) {
        if (context == null) {
            Log.e(TAG, "getAllHosts: context is null");
            return new ArrayList<>();
        }
        readLock.lock();
        try {
            // 返回主机列表的副本，防止外部修改
            return new ArrayList<>(getHostListFromCache(context));
        } catch (Exception e) {
            Log.e(TAG, "getAllHosts error: " + e.getMessage());
            return new ArrayList<>();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 清空缓存
     *
     * @param context 应用上下文
     */
    public static void clearHosts(Context context) {
        if (context == null) {
            Log.e(TAG, "clearHosts: context is null");
            return;
        }
        writeLock.lock();
        try {
            // With the key removed, reads give an empty list, so getHost returns "" and a later
            // initHosts seeds the list again.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_HOST_LIST)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "clearHosts error: " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 从SharedPreferences读取主机列表
     *
     * @param context 应用上下文
     * @return 主机列表（可能为空）
     */
    private static List<String> getHostListFromCache(Context context) {
        List<String> hostList = new ArrayList<>();
        try {
            String hostListStr = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_HOST_LIST, "");
            // Empty segments from doubled or trailing commas are skipped. A read error is logged
            // and yields an empty list, which initHosts treats as an empty cache.
            if (!TextUtils.isEmpty(hostListStr)) {
                for (String hostStr : hostListStr.split(HOST_SEPARATOR)) {
                    if (!TextUtils.isEmpty(hostStr)) {
                        hostList.add(hostStr);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getHostListFromCache error: " + e.getMessage());
        }
        return hostList;
    }

    /**
     * 保存主机列表到SharedPreferences
     *
     * @param context  应用上下文
     * @param hostList 要保存的主机列表
     */
    private static void saveHostListToCache(Context context, List<String> hostList) {
        if (hostList == null) {
            return;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            StringBuilder hostListStr = new StringBuilder();
            // Joins with no trailing separator; an empty list stores "", which reads back as an
            // empty list. apply() updates the in-memory value at once, so a later read under the
            // lock sees it before the disk write ends.
            for (int i = 0; i < hostList.size(); i++) {
                hostListStr.append(hostList.get(i));
                if (i < hostList.size() - 1) {
                    hostListStr.append(HOST_SEPARATOR);
                }
            }
            sp.edit()
                    .putString(KEY_HOST_LIST, hostListStr.toString())
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "saveHostListToCache error: " + e.getMessage());
        }
    }

    /**
     * 移除多余的"/"和空格
     * 例如：https://example.com/// -> https://example.com
     *
     * @param host 原始URL字符串
     * @return 格式化后的URL字符串
     */
    private static String formatHostEnd(String host) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        // 先trim再处理尾部斜杠
        return TRAILING_SLASHES.matcher(host.trim()).replaceAll("");
    }

    /**
     * 解析主机字符串并格式化每个主机地址
     *
     * @param input 包含多个主机地址的字符串，使用逗号分隔
     *              示例: "https://a.example///,https://b.example,https://c.example,https://d.example"
     * @return 格式化后的主机地址列表
     */
    public static List<String> getHostListFormat(String input) {
        if (TextUtils.isEmpty(input)) {
            return new ArrayList<>();
        }
        return Arrays.stream(input.split(HOST_SEPARATOR))
                .map(SyHostUtil::formatHostEnd)
                .filter(host -> !TextUtils.isEmpty(host))
                .collect(Collectors.toList());
    }
}
