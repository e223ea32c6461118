/*
 * Turns a page's orientation request ("landscape", "portrait" or "auto") into a requested Activity
 * orientation. captureEffectiveOrientation records an orientation to return to. request validates
 * the string and posts applyRequest to the main looper. There, "auto" resolves to that captured
 * value, and setRequestedOrientation is called only for a concrete target that differs from the
 * current one, and never on Android 8.0. Failures at each stage are swallowed so callers are not
 * affected.
 */
package com.torritor.sy.sdk.core.web.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 根据请求切换页面方向。
 */
public final class WebOrientationController {

    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";
    public static final String AUTO = "auto";

    private WebOrientationController() {
    }

    /**
     * A null activity gives ORIENTATION_UNDEFINED. Passing that value as the initial orientation
     * later makes "auto" a no-op, because it is not a concrete orientation.
     */
    public static int captureEffectiveOrientation(Activity activity) {
        if (activity == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return resolveEffectiveOrientation(activity.getRequestedOrientation(),
                activity.getResources().getConfiguration().orientation);
    }

    public static void request(final Activity activity, Request request, final int initialEffectiveOrientation) {
        // Matching is exact and case-sensitive, so null, "Landscape" or "reverse" return without
        // posting anything.
        final String orientation = request == null ? null : request.getOrientation();
        if (!isSupportedOrientation(orientation)) {
            return;
        }
        try {
            // The Activity state is checked when the posted task runs, not here, so an Activity
            // that finishes in between is skipped safely.
            new Handler(Looper.getMainLooper()).post(() ->
                    applyRequest(activity, orientation, initialEffectiveOrientation));
        } catch (RuntimeException ignored) {
            // 方向请求失败不影响调用方
        }
    }

    private static boolean isSupportedOrientation(String orientation) {
        return LANDSCAPE.equals(orientation) || PORTRAIT.equals(orientation) || AUTO.equals(orientation);
    }

    private static int resolveTargetOrientation(String orientation, int initialEffectiveOrientation) {
        if (AUTO.equals(orientation)) {
            return initialEffectiveOrientation;
        }
        // Only validated strings reach here, so any non-auto value other than landscape means
        // portrait.
        return LANDSCAPE.equals(orientation) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    private static void applyRequest(Activity activity, String orientation, int initialEffectiveOrientation) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        int currentOrientation = resolveEffectiveOrientation(activity.getRequestedOrientation(),
                activity.getResources().getConfiguration().orientation);
        int targetOrientation = resolveTargetOrientation(orientation, initialEffectiveOrientation);
        // Android 8.0 上不切换方向
        if (!isConcreteOrientation(targetOrientation)
                || targetOrientation == currentOrientation
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        // Only the fixed LANDSCAPE and PORTRAIT constants are ever requested, never reverse or
        // sensor variants.
        int activityInfoOrientation = targetOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        try {
            activity.setRequestedOrientation(activityInfoOrientation);
        } catch (RuntimeException ignored) {
            // 方向请求失败不影响主流程
        }
    }

    private static boolean isConcreteOrientation(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                || orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Requested values that lock an orientation decide the result directly. Anything else, such as
     * unspecified or full sensor, falls back to the configuration. For example, SENSOR_LANDSCAPE
     * gives landscape even while the configuration still reports portrait, whereas UNSPECIFIED
     * with a portrait configuration gives portrait.
     */
    static int resolveEffectiveOrientation(int requestedOrientation, int configurationOrientation) {
        switch (requestedOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return Configuration.ORIENTATION_LANDSCAPE;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return Configuration.ORIENTATION_PORTRAIT;
            default:
                return configurationOrientation;
        }
    }

    /**
     * Holds the orientation string from the page. If it is left unset as null, request ignores the
     * request.
     */
    public static final class Request {

        private String orientation;

        public String getOrientation() {
            return orientation;
        }

        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }
    }
}
