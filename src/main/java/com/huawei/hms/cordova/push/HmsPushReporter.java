/*
 * Forwards push-plugin diagnostics to PluginEventReporter through static methods. info, warn and
 * error all go through report. It attaches the reporter to the web view held by HMSPush, tags the
 * metadata with the plugin name and calls the reporter method for that level by reflection.
 * Failures never reach the caller: attach errors are dropped, and report errors are logged as
 * warnings.
 */
package com.huawei.hms.cordova.push;

import android.util.Log;

import com.norsaza.pluginreport.PluginEventReporter;

import java.util.Map;

import org.apache.cordova.CordovaWebView;

public final class HmsPushReporter {
    private static final String TAG = "HmsPushReporter";
    private static final String PLUGIN_NAME = "HmsPushPlugin";

    private HmsPushReporter() {
    }

    /**
     * Catching Throwable absorbs Errors as well as exceptions.
     */
    public static void attach(CordovaWebView cordovaWebView) {
        try {
            PluginEventReporter.attach(cordovaWebView);
        } catch (Throwable ignored) {
        }
    }

    public static void attachFromStaticWebView() {
        try {
            PluginEventReporter.attach(HMSPush.getWebView());
        } catch (Throwable ignored) {
        }
    }

    public static void info(String code, String reason, Map<String, Object> meta) {
        report("info", code, reason, meta);
    }

    public static void warn(String code, String reason, Map<String, Object> meta) {
        report("warn", code, reason, meta);
    }

    public static void error(String code, String reason, Map<String, Object> meta) {
        report("error", code, reason, meta);
    }

    public static Map<String, Object> attrs(Object... values) {
        return PluginEventReporter.attrs(values);
    }

    public static String clip(String value, int maxLen) {
        return PluginEventReporter.clip(value, maxLen);
    }

    private static void report(String method, String code, String reason, Map<String, Object> meta) {
        try {
            // Attaching on every report lets reporting work even when attach was never called.
            attachFromStaticWebView();
            Map<String, Object> safeMeta = meta == null ? PluginEventReporter.attrs() : meta;
            // The entry is added to the caller's own map. If that map rejects put, the exception
            // is caught below and only logged.
            safeMeta.put("plugin", PLUGIN_NAME);
            // Dispatches to the reporter method named by the level ("info", "warn" or "error").
            PluginEventReporter.class
                    .getMethod(method, String.class, String.class, Map.class)
                    .invoke(null, code, reason, safeMeta);
        } catch (Throwable error) {
            Log.w(TAG, "report failed: " + code, error);
        }
    }
}
