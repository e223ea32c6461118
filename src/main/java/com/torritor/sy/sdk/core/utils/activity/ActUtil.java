/*
 * Activity helpers: private SharedPreferences by name, and a way to get an activity result without
 * touching the caller's onActivityResult. A headless ResultFragment launches the intent from its
 * own onCreate, receives the result, removes itself and then calls the callback.
 */
package com.torritor.sy.sdk.core.utils.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Activity 相关工具
 */
public class ActUtil {

    private static final String FRAGMENT_TAG = "sy-act-result";
    private static final int REQUEST_CODE = 0x5359;

    private final Context context;

    public ActUtil(Context context) {
        this.context = context;
    }

    public SharedPreferences sp(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * 打开页面并把结果交给 callback，调用方的 Activity 不用改动：由一个不可见的 Fragment 接收结果
     */
    public static void startActivityForResult(Activity activity, Intent intent, ResultCallback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.intent = intent;
        fragment.callback = callback;
        // commitNow runs the fragment's onCreate before returning, so the intent launches during
        // this call; it throws once the activity has saved its state.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
    }

    public static class ResultFragment extends Fragment {
        private Intent intent;
        private ResultCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Intent and callback live only in fields, not in arguments, so the fragment is
            // retained to keep them across configuration changes.
            setRetainInstance(true);
            // After a recreation the earlier launch is still pending, so it is not started twice.
            if (savedInstanceState == null) startActivityForResult(intent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Removed before the callback runs, with state loss allowed so the removal does not
            // throw.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onActivityResult(resultCode, data);
        }
    }
}
