/*
 * Keeps a Cordova app off a dead network and lets it switch between backend environments.
 * Connectivity is judged by the system's network capabilities first, then by an HTTP request that
 * counts only as success when it returns 204, with a second URL tried if the first fails. While
 * the business page is showing, a main-thread loop repeats that probe and opens the local network
 * page once enough probes in a row fail. The loop also registers a default-network callback that
 * shows one toast per unstable stretch. The selected environment is stored in a private
 * SharedPreferences file, and every path that needs the business URL reads it again from there.
 * Navigation first tries public methods on the host activity by reflection and loads the URL into
 * the Cordova WebView only when that call fails.
 */
package com.norsaza.startupguard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupGuardPlugin extends CordovaPlugin {
    private static final String TAG = "StartupGuard";
    /**
     * Primary probe target, overridable through the StartupGuardProbeUrl preference; a response
     * counts only when its status is exactly 204.
     */
    private static final String DEFAULT_PROBE_URL = "http://wifi.vivo.com.cn/generate_204";
    private static final String DEFAULT_PROBE_URL_FALLBACK = "http://connectivitycheck.platform.hicloud.com/generate_204";
    // 正式生产环境（默认值）
    private static final String DEFAULT_PROD_URL = "https://mobile.app-host.example/web";
    // 正式预发环境（默认值）
    private static final String DEFAULT_PRE_URL = "https://mobile-pre.app-host.example/web";
    // 测试开发环境（默认值）
    private static final String DEFAULT_DAILY_URL = "https://daily-mobile.app-host.example/web";
    // 旧版生产域名（用于兼容历史缓存）
    private static final String LEGACY_PROD_URL = "https://mobile-pre.app-host.example/web";
    /**
     * Local page shown when the network is down; buildOfflineUrl appends a type parameter to it.
     */
    private static final String DEFAULT_NETWORK_PAGE_URL = "http://localhost/network.html";
    /**
     * Used as both the connect and the read timeout, so one HTTP probe can take about twice this
     * long and a primary plus fallback probe about four times as long.
     */
    private static final int DEFAULT_PROBE_TIMEOUT_MS = 3000;
    private static final int DEFAULT_MONITOR_INTERVAL_MS = 5000;
    /**
     * With the default 5000 ms interval, four failed ticks in a row send the user to the offline
     * page after roughly 20 seconds plus probe time.
     */
    private static final int DEFAULT_MONITOR_FAILURE_THRESHOLD = 4;
    private static final int DEFAULT_STARTUP_POLL_INTERVAL_MS = 1500;
    /**
     * Not used by the native monitor; getConfig passes this value, the poll interval and the grace
     * period to the page script.
     */
    private static final int DEFAULT_STARTUP_FAILURE_THRESHOLD = 6;
    private static final int DEFAULT_STARTUP_GRACE_PERIOD_MS = 3000;

    /**
     * Name of the private SharedPreferences file that holds the selected environment and the three
     * per-environment URLs.
     */
    private static final String PREFS_NAME = "startup_guard_env";
    private static final String PREF_ENV_KEY = "env_key";
    private static final String PREF_ENV_LABEL = "env_label";
    private static final String PREF_ENV_URL = "env_url";
    private static final String PREF_ENV_PROD_URL = "env_prod_url";   // 正式生产环境URL
    private static final String PREF_ENV_PRE_URL = "env_pre_url";     // 预发布环境URL
    private static final String PREF_ENV_DAILY_URL = "env_daily_url"; // 测试开发环境URL
    /**
     * Keys that resolveSelectedBusinessUrl and buildEnvironmentJson map to their stored URLs; any
     * other key falls back to the URL saved with the selection.
     */
    private static final String ENV_PROD = "prod";
    private static final String ENV_PRE = "pre";
    private static final String ENV_DAILY = "daily";

    /**
     * Every monitor tick, probe result and toast is handled through this main-looper handler, so
     * monitorFailureCount is only changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True between startMonitoring and stopMonitoring; ticks and late probe results check it and
     * do nothing once it is false.
     */
    private final AtomicBoolean monitorRunning = new AtomicBoolean(false);
    /**
     * Allows only one background probe at a time; a tick that finds a probe still running just
     * schedules the next tick.
     */
    private final AtomicBoolean monitorProbeInFlight = new AtomicBoolean(false);
    /**
     * Set before registerDefaultNetworkCallback and cleared on failure or unregister, so the
     * callback is never registered twice.
     */
    private final AtomicBoolean networkCallbackRegistered = new AtomicBoolean(false);
    /**
     * Limits the unstable-network toast to one per unstable stretch; a passing probe, a validated
     * network, onAvailable, startMonitoring or stopMonitoring clears it.
     */
    private final AtomicBoolean unstableToastShownByCapability = new AtomicBoolean(false);
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private String probeUrl;
    private String probeUrlFallback;
    private String businessUrl;
    private String networkPageUrl;
    private int probeTimeoutMs;
    private int monitorIntervalMs;
    private int monitorFailureThreshold;
    private int startupPollIntervalMs;
    private int startupFailureThreshold;
    private int startupGracePeriodMs;
    /**
     * Consecutive failed monitor probes; it is reset to zero by a success, by reaching the
     * threshold, and by starting or stopping the monitor.
     */
    private int monitorFailureCount;

    /**
     * One monitor cycle: the probe runs on Cordova's thread pool, its result is handled on the
     * main thread, and the next tick is only scheduled after that result arrives. The delay is
     * therefore measured from the end of one probe, not from its start.
     */
    private final Runnable monitorTick = new Runnable() {
        @Override
        public void run() {
            if (!monitorRunning.get()) {
                return;
            }

            // Claims the in-flight slot; it is released on the main thread before the result is
            // looked at.
            if (monitorProbeInFlight.compareAndSet(false, true)) {
                cordova.getThreadPool().execute(() -> {
                    ProbeResult result = performProbe();
                    // Hops back to the main thread so the counter, the flags and the handler are
                    // only touched there.
                    mainHandler.post(() -> {
                        // Released before the running check, so a probe that finishes after
                        // stopMonitoring does not block the next monitor run.
                        monitorProbeInFlight.set(false);
                        if (!monitorRunning.get()) {
                            return;
                        }

                        // Example with threshold 4: fail, fail, success leaves the count at 0, and
                        // four failures after that reach the threshold.
                        if (result.connected) {
                            monitorFailureCount = 0;
                            unstableToastShownByCapability.set(false);
                        } else {
                            monitorFailureCount++;
                            // The monitor stops itself before it navigates, so it does not keep
                            // probing on the offline page; onResume or the startMonitoring action
                            // must start it again.
                            if (monitorFailureCount >= monitorFailureThreshold) {
                                Log.w(TAG, "Background monitor threshold reached. Navigating to offline page.");
                                monitorFailureCount = 0;
                                unstableToastShownByCapability.set(false);
                                stopMonitoring();
                                navigateInCordovaWebView(buildOfflineUrl(2));
                                return;
                            }
                        }
                        // Reached after a success or a failure below the threshold; the early
                        // return above skips it at the threshold.
                        scheduleNextMonitorTick();
                    });
                });
            } else {
                // A tick that comes while a probe is still running waits for another interval
                // instead of stacking a second probe.
                scheduleNextMonitorTick();
            }
        }
    };

    /**
     * Reads the Cordova config preferences, each with its built-in default, after the environment
     * store has been prepared. The monitor is not started here.
     */
    @Override
    protected void pluginInitialize() {
        // 初始化默认环境URL（如果尚未设置）
        initDefaultEnvironmentUrls();
        
        // Cached for the network callback; probeWithConnectivityManager fetches its own manager on
        // every call.
        connectivityManager = (ConnectivityManager) this.cordova.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.probeUrl = this.preferences.getString("StartupGuardProbeUrl", DEFAULT_PROBE_URL);
        this.probeUrlFallback = this.preferences.getString("StartupGuardProbeUrlFallback", DEFAULT_PROBE_URL_FALLBACK);
        // Must come after initDefaultEnvironmentUrls, which seeds the store on first run and
        // corrects the prod URL.
        this.businessUrl = resolveSelectedBusinessUrl();
        this.networkPageUrl = this.preferences.getString("StartupGuardNetworkPageUrl", DEFAULT_NETWORK_PAGE_URL);
        this.probeTimeoutMs = this.preferences.getInteger("StartupGuardProbeTimeout", DEFAULT_PROBE_TIMEOUT_MS);
        this.monitorIntervalMs = this.preferences.getInteger("StartupGuardMonitorInterval", DEFAULT_MONITOR_INTERVAL_MS);
        this.monitorFailureThreshold = this.preferences.getInteger("StartupGuardMonitorFailureThreshold", DEFAULT_MONITOR_FAILURE_THRESHOLD);
        this.startupPollIntervalMs = this.preferences.getInteger("StartupGuardStartupPollInterval", DEFAULT_STARTUP_POLL_INTERVAL_MS);
        this.startupFailureThreshold = this.preferences.getInteger("StartupGuardStartupFailureThreshold", DEFAULT_STARTUP_FAILURE_THRESHOLD);
        this.startupGracePeriodMs = this.preferences.getInteger("StartupGuardStartupGracePeriod", DEFAULT_STARTUP_GRACE_PERIOD_MS);

        // Starts from zero so the first monitor run needs a full threshold of failures.
        monitorFailureCount = 0;

        Log.d(TAG, "[CDV-PLUGIN] pluginInitialize probeUrl=" + probeUrl
                + ", fallback=" + probeUrlFallback
                + ", businessUrl=" + businessUrl
                + ", networkPageUrl=" + networkPageUrl
                + ", startupPollIntervalMs=" + startupPollIntervalMs
                + ", startupFailureThreshold=" + startupFailureThreshold
                + ", startupGracePeriodMs=" + startupGracePeriodMs);
        
        // 在 App 初始化时注入 appversion 到默认 User-Agent
        injectAppVersionIntoUserAgent();
    }
    
    /**
     * 初始化默认环境URL（如果SharedPreferences中尚未设置）
     */
    private void initDefaultEnvironmentUrls() {
        // All changes are staged in one editor and written by the single apply at the end. The
        // prefs reads below still see the values stored before this call.
        Context context = cordova.getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Runs only on first launch, when no environment key has been stored. It seeds all three
        // URLs and selects prod.
        if (!prefs.contains(PREF_ENV_KEY)) {
            editor.putString(PREF_ENV_PROD_URL, DEFAULT_PROD_URL)
                  .putString(PREF_ENV_PRE_URL, DEFAULT_PRE_URL)
                  .putString(PREF_ENV_DAILY_URL, DEFAULT_DAILY_URL)
                  .putString(PREF_ENV_KEY, ENV_PROD)
                  .putString(PREF_ENV_LABEL, "正式环境")
                  .putString(PREF_ENV_URL, DEFAULT_PROD_URL);
            Log.d(TAG, "initDefaultEnvironmentUrls: initialized default urls");
        }

        // 兼容旧版缓存值，避免 PROD 误指向 pre 域名
        String prodUrl = prefs.getString(PREF_ENV_PROD_URL, DEFAULT_PROD_URL);
        // This constant holds the same string as the pre default, so on every start a stored prod
        // URL equal to the pre default is replaced by the prod default.
        if (LEGACY_PROD_URL.equals(prodUrl)) {
            editor.putString(PREF_ENV_PROD_URL, DEFAULT_PROD_URL);
        }

        // 如果当前选中的是正式环境，但URL仍旧指向旧 pre 域名，强制纠正
        String selectedKey = prefs.getString(PREF_ENV_KEY, ENV_PROD);
        // The saved selection URL only matters for keys outside prod, pre and daily, but it is
        // corrected as well when prod is selected.
        String selectedUrl = prefs.getString(PREF_ENV_URL, DEFAULT_PROD_URL);
        if (ENV_PROD.equals(selectedKey) && LEGACY_PROD_URL.equals(selectedUrl)) {
            editor.putString(PREF_ENV_URL, DEFAULT_PROD_URL);
        }

        // Writes asynchronously; reads in this process see the new values at once, so
        // resolveSelectedBusinessUrl right after this call sees them.
        editor.apply();
    }
    
    /**
     * 将 appversion 注入到默认 User-Agent 中
     */
    private void injectAppVersionIntoUserAgent() {
        // Any failure, such as the package lookup throwing, is logged and the user agent is left
        // as it is.
        try {
            Context context = cordova.getContext();
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            final String appVersion = packageInfo.versionName;
            final long appVersionCode;
            // From API level P the version code is read as a long through getLongVersionCode;
            // below that the int field is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
            
            // 必须在 UI 线程执行 WebView 相关操作
            cordova.getActivity().runOnUiThread(() -> {
                // This separate catch is needed because the block runs later on the UI thread,
                // outside the outer try.
                try {
                    // 获取 CordovaWebView 的实际 WebView 实例
                    if (webView != null && webView.getView() instanceof WebView) {
                        // The injection only happens when the Cordova view is a platform WebView;
                        // for any other engine view nothing is changed.
                        WebView wv = (WebView) webView.getView();
                        String currentUA = wv.getSettings().getUserAgentString();
                        // 避免重复注入
                        if (!currentUA.contains("appversion=")) {
                            // Example: versionName 1.2.0 and code 120 append " appversion=1.2.0
                            // appversioncode=120" to the current string. The contains check above
                            // skips this when the marker is already there, so a second
                            // initialization does not add it twice.
                            String newUA = currentUA + " appversion=" + appVersion + " appversioncode=" + appVersionCode;
                            wv.getSettings().setUserAgentString(newUA);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "injectAppVersionIntoUserAgent UI failed", e);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "injectAppVersionIntoUserAgent failed", e);
        }
    }

    /**
     * Only logs finished page loads and returns null for every message.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id) && data instanceof String) {
            Log.d(TAG, "onPageFinished url=" + data);
        }
        return null;
    }

    /**
     * Dispatches the calls coming from the page script. Returning false for an unknown action lets
     * Cordova report it as not found. Most actions report success as soon as the work has been
     * handed off, not when navigation or the activity call has finished.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute action=" + action);
        switch (action) {
            case "getConfig":
                callbackContext.success(buildConfigJson());
                return true;
            case "checkNetworkPermissions":
                callbackContext.success(buildPermissionJson());
                return true;
            case "getEnvironmentOptions":
                callbackContext.success(buildEnvironmentJson());
                return true;
            case "probe":
                // The probe blocks on network I/O for up to several timeouts, so it runs on the
                // thread pool and the callback is completed from there.
                cordova.getThreadPool().execute(() -> {
                    try {
                        callbackContext.success(performProbe().toJson());
                    } catch (JSONException e) {
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;
            case "navigateToOffline":
                // This URL is only logged; the navigation below may instead go through the
                // activity method, which builds its own URL.
                String offlineUrl = buildOfflineUrl(1);
                Log.d(TAG, "navigateToOffline url=" + offlineUrl);
                navigateToOfflineWithActivityFallback(1);
                callbackContext.success();
                return true;
            case "navigateToBusiness":
                // Read again so that changes made through setEnvironmentUrls or an environment
                // switch are picked up before loading.
                businessUrl = resolveSelectedBusinessUrl();
                Log.d(TAG, "navigateToBusiness url=" + businessUrl);
                navigateToBusinessWithActivityFallback();
                callbackContext.success();
                return true;
            case "startMonitoring":
                // Monitoring changes the handler and the callback state, so start and stop are
                // both posted to the UI thread.
                cordova.getActivity().runOnUiThread(this::startMonitoring);
                callbackContext.success();
                return true;
            case "stopMonitoring":
                cordova.getActivity().runOnUiThread(this::stopMonitoring);
                callbackContext.success();
                return true;
            case "exitApp":
                exitApp();
                callbackContext.success();
                return true;
            case "selectEnvironment": {
                // Any argument missing from args becomes a default: key prod, the prod label and
                // the stored prod URL.
                String key = args.optString(0, ENV_PROD);
                String label = args.optString(1, "正式环境");
                String url = args.optString(2, getProdUrl());
                // For prod, pre and daily the stored url is only kept as a record;
                // resolveSelectedBusinessUrl returns the per-environment URL, so the url argument
                // only decides the result for other keys.
                persistSelectedEnvironment(key, label, url);
                businessUrl = resolveSelectedBusinessUrl();
                callbackContext.success();
                return true;
            }
            case "selectEnvironmentAndNavigate": {
                String key = args.optString(0, ENV_PROD);
                String label = args.optString(1, "正式环境");
                String url = args.optString(2, getProdUrl());
                persistSelectedEnvironment(key, label, url);
                businessUrl = resolveSelectedBusinessUrl();
                // Passes the resolved business URL, not the raw url argument, to the activity hook
                // or the WebView.
                navigateToSelectedEnvironmentWithActivityFallback(key, label, businessUrl);
                callbackContext.success();
                return true;
            }
            case "selectEnvironmentAndReload": {
                String key = args.optString(0, ENV_PROD);
                String label = args.optString(1, "正式环境");
                String url = args.optString(2, getProdUrl());
                persistSelectedEnvironment(key, label, url);
                businessUrl = resolveSelectedBusinessUrl();
                // Same as the case above, except it asks the activity to reload; without that hook
                // it just loads the resolved URL in the WebView.
                reloadSelectedEnvironmentWithActivityFallback(key, label, businessUrl);
                callbackContext.success();
                return true;
            }
            case "openEnvironmentSwitcher":
                openEnvironmentSwitcherWithActivityFallback();
                callbackContext.success();
                return true;
            case "resumeStartupFlow":
                resumeStartupFlowWithActivityFallback();
                callbackContext.success();
                return true;
            case "openAppSettings":
                openAppSettings();
                callbackContext.success();
                return true;
            case "saveMigrationData":
                // The JSON text goes to the activity as it is; the call is made on the calling
                // thread, and no fallback runs when the method is absent.
                saveMigrationDataWithActivityFallback(args.optString(0, "{}"));
                callbackContext.success();
                return true;
            case "dataMigrationComplete":
                dataMigrationCompleteWithActivityFallback();
                callbackContext.success();
                return true;
            case "noMigrationDataFound":
                noMigrationDataFoundWithActivityFallback();
                callbackContext.success();
                return true;
            case "setEnvironmentUrls":
                // A missing or empty argument leaves that environment's stored URL unchanged, so
                // callers can update just one of them.
                setEnvironmentUrls(
                        args.optString(0, null),
                        args.optString(1, null),
                        args.optString(2, null)
                );
                callbackContext.success();
                return true;
            default:
                // Returning false lets Cordova answer the caller with an invalid-action error.
                return false;
        }
    }

    /**
     * Stops the loop and removes the network callback so neither outlives the plugin.
     */
    @Override
    public void onDestroy() {
        stopMonitoring();
    }

    /**
     * The monitor does not run in the background; onResume decides whether to start it again.
     */
    @Override
    public void onPause(boolean multitasking) {
        Log.d(TAG, "onPause multitasking=" + multitasking + ", stop background monitor");
        stopMonitoring();
    }

    /**
     * Monitoring resumes only when the WebView is on the business host; on the offline page or a
     * local page it stays off.
     */
    @Override
    public void onResume(boolean multitasking) {
        Log.d(TAG, "onResume multitasking=" + multitasking);
        // Refreshed first, so isBusinessUrl compares against the currently selected environment.
        businessUrl = resolveSelectedBusinessUrl();
        String currentUrl = webView != null ? webView.getUrl() : null;
        if (isBusinessUrl(currentUrl)) {
            startMonitoring();
        }
    }

    /**
     * Sends the native settings to the page script so its startup polling uses the same URLs,
     * timeouts and thresholds.
     */
    private JSONObject buildConfigJson() throws JSONException {
        businessUrl = resolveSelectedBusinessUrl();
        JSONObject object = new JSONObject();
        object.put("probeUrl", probeUrl);
        object.put("businessUrl", businessUrl);
        object.put("probeUrlFallback", probeUrlFallback);
        object.put("networkPageUrl", networkPageUrl);
        object.put("startupPollIntervalMs", startupPollIntervalMs);
        object.put("startupFailureThreshold", startupFailureThreshold);
        object.put("startupGracePeriodMs", startupGracePeriodMs);
        object.put("probeTimeoutMs", probeTimeoutMs);
        object.put("monitorIntervalMs", monitorIntervalMs);
        object.put("monitorFailureThreshold", monitorFailureThreshold);
        return object;
    }

    /**
     * The label and URL of the known keys are rebuilt from the per-environment URLs, so the reply
     * follows setEnvironmentUrls. For other keys the stored label and URL are returned as they
     * are.
     */
    private JSONObject buildEnvironmentJson() throws JSONException {
        Context context = cordova.getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String currentKey = prefs.getString(PREF_ENV_KEY, ENV_PROD);
        String currentLabel = prefs.getString(PREF_ENV_LABEL, "正式环境");
        String currentUrl = prefs.getString(PREF_ENV_URL, getProdUrl());
        
        // 根据当前选择的环境更新 currentUrl 和 currentLabel
        if (ENV_PROD.equals(currentKey)) {
            // Overrides the stored label as well, so the reply uses the fixed label for each known
            // key.
            currentUrl = getProdUrl();
            currentLabel = "正式环境";
        } else if (ENV_PRE.equals(currentKey)) {
            currentUrl = getPreUrl();
            currentLabel = "预发环境";
        } else if (ENV_DAILY.equals(currentKey)) {
            currentUrl = getDailyUrl();
            currentLabel = "日常环境";
        }
        
        JSONObject object = new JSONObject();
        object.put("prodUrl", getProdUrl());
        object.put("preUrl", getPreUrl());
        object.put("dailyUrl", getDailyUrl());
        object.put("currentKey", currentKey);
        object.put("currentLabel", currentLabel);
        object.put("currentUrl", currentUrl);
        return object;
    }

    /**
     * Reports only the two permissions the probe depends on; allGranted is true only when both are
     * granted.
     */
    private JSONObject buildPermissionJson() throws JSONException {
        JSONObject object = new JSONObject();
        boolean internetGranted = isPermissionGranted(Manifest.permission.INTERNET);
        boolean accessNetworkStateGranted = isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE);
        object.put("internetGranted", internetGranted);
        object.put("networkStateGranted", accessNetworkStateGranted);
        object.put("canRequestRuntimePermission", true);
        object.put("allGranted", internetGranted && accessNetworkStateGranted);
        return object;
    }

    /**
     * Uses ContextCompat so the check works the same on every API level.
     */
    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(cordova.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs three checks in order: the system capability check, the primary HTTP probe, then the
     * fallback. A capability failure returns at once without any HTTP request; otherwise the first
     * 204 wins.
     */
    private ProbeResult performProbe() {
        // A synthetic 204 from this check is not returned on success; that result is replaced by
        // the HTTP results below.
        ProbeResult capabilityResult = probeWithConnectivityManager();
        if (!capabilityResult.connected) {
            Log.w(TAG, "performProbe system capability check failed. error=" + capabilityResult.errorMessage);
            return capabilityResult;
        }

        Log.d(TAG, "performProbe system capability check passed, continue http probe");
        ProbeResult primaryResult = performHttpProbe(probeUrl);
        if (primaryResult.connected) {
            Log.d(TAG, "performProbe connected by primary url " + probeUrl + ", code=" + primaryResult.statusCode);
            return primaryResult;
        }

        // An empty fallback preference turns off the second attempt, and the primary result is
        // returned as it is.
        if (probeUrlFallback == null || probeUrlFallback.isEmpty()) {
            Log.w(TAG, "performProbe failed. primaryCode=" + primaryResult.statusCode + ", error=" + primaryResult.errorMessage);
            return primaryResult;
        }

        // Runs only after the primary failed, so total blocking time can reach two connect and two
        // read timeouts.
        ProbeResult fallbackResult = performHttpProbe(probeUrlFallback);
        if (fallbackResult.connected) {
            Log.d(TAG, "performProbe connected by fallback url " + probeUrlFallback + ", code=" + fallbackResult.statusCode);
            return fallbackResult;
        }

        // Example: "url1: timeout" and "url2: refused" become "url1: timeout | url2: refused"; a
        // primary with a non-204 status has a null message, and only the fallback text is kept.
        String mergedError = joinErrors(primaryResult.errorMessage, fallbackResult.errorMessage);
        Log.w(TAG, "performProbe failed. primaryCode=" + primaryResult.statusCode + ", fallbackCode=" + fallbackResult.statusCode + ", error=" + mergedError);
        // The status code reported is the fallback's, since the fallback was the last request
        // made.
        return new ProbeResult(false, fallbackResult.statusCode, mergedError);
    }

    /**
     * Asks the platform about the active network without sending anything. Any exception becomes a
     * failed result, so a probe never throws from here.
     */
    private ProbeResult probeWithConnectivityManager() {
        try {
            // Fetched anew on each call instead of using the cached field, so it also works if
            // initialization did not set the field.
            ConnectivityManager cm = (ConnectivityManager) cordova.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return new ProbeResult(false, -1, "ConnectivityManager unavailable");
            }

            android.net.Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return new ProbeResult(false, -1, "No active network");
            }

            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return new ProbeResult(false, -1, "No network capabilities");
            }

            boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Only Wi-Fi, cellular, Ethernet and VPN transports count; other transport types need
            // the validated flag to pass.
            boolean hasTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);

            Log.d(TAG, "ConnectivityManager hasInternet=" + hasInternet + ", validated=" + validated + ", transport=" + hasTransport);
            // The network passes when it has internet and is either validated or on one of the
            // four transports. An unvalidated Wi-Fi network therefore passes here and is left to
            // the HTTP probe.
            if (hasInternet && (validated || hasTransport)) {
                // The 204 status is synthetic, marking a pass without an HTTP response.
                return new ProbeResult(true, 204, "Connected by system capability");
            }
            return new ProbeResult(false, -1, "System network not validated");
        } catch (Exception e) {
            Log.w(TAG, "probeWithConnectivityManager exception", e);
            return new ProbeResult(false, -1, e.getMessage());
        }
    }

    /**
     * Sends one GET and treats only status 204 as connected. Other codes give a disconnected
     * result with that code and a null message, and I/O errors give code -1 with the URL in the
     * message.
     */
    private ProbeResult performHttpProbe(String targetUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(probeTimeoutMs);
            connection.setReadTimeout(probeTimeoutMs);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 301 or 302 is reported as not connected instead of
            // the page the redirect leads to being fetched.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            int statusCode = connection.getResponseCode();
            // A 200 with a body counts as a failure too; only the empty 204 reply is accepted.
            boolean connected = statusCode == 204;
            Log.d(TAG, "performHttpProbe url=" + targetUrl + ", responseCode=" + statusCode + ", connected=" + connected);
            return new ProbeResult(connected, statusCode, null);
        } catch (IOException e) {
            Log.w(TAG, "performHttpProbe failed url=" + targetUrl + ", error=" + e.getMessage());
            // The URL is put in front so that merged primary and fallback errors still show which
            // request failed.
            return new ProbeResult(false, -1, targetUrl + ": " + e.getMessage());
        } finally {
            // Disconnects on every path, including after a failed connect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns whichever message is not null or empty, or both joined with " | ", or null when both
     * are missing.
     */
    private String joinErrors(String first, String second) {
        if (first == null || first.isEmpty()) {
            return second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return first + " | " + second;
    }

    /**
     * Writes the key, label and URL together in one apply, so readers see the whole selection at
     * once.
     */
    private void persistSelectedEnvironment(String key, String label, String url) {
        cordova.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_ENV_KEY, key)
                .putString(PREF_ENV_LABEL, label)
                .putString(PREF_ENV_URL, url)
                .apply();
    }

    private String resolveSelectedBusinessUrl() {
        SharedPreferences prefs = cordova.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(PREF_ENV_KEY, ENV_PROD);
        String fallbackUrl = prefs.getString(PREF_ENV_URL, getProdUrl());
        
        // 根据环境key选择对应的URL（优先使用SharedPreferences中存储的值）
        if (ENV_PRE.equals(key)) {
            // Known keys always use the per-environment URL, so the URL saved with the selection
            // never overrides it.
            return getPreUrl();
        }
        if (ENV_DAILY.equals(key)) {
            return getDailyUrl();
        }
        if (ENV_PROD.equals(key)) {
            return getProdUrl();
        }
        
        // 兜底使用存储的URL或默认正式环境URL
        if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
            // Only keys outside prod, pre and daily reach this step.
            return fallbackUrl;
        }
        return getProdUrl();
    }
    
    /**
     * 获取生产环境URL（从SharedPreferences读取，未设置时使用默认值）
     */
    private String getProdUrl() {
        // Read from the store on each call, so a new value from setEnvironmentUrls takes effect
        // without restarting.
        return cordova.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ENV_PROD_URL, DEFAULT_PROD_URL);
    }
    
    /**
     * 获取预发环境URL（从SharedPreferences读取，未设置时使用默认值）
     */
    private String getPreUrl() {
        // Same read pattern as the prod getter; the built-in default is used only while the key is
        // missing.
        return cordova.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ENV_PRE_URL, DEFAULT_PRE_URL);
    }
    
    /**
     * 获取测试开发环境URL（从SharedPreferences读取，未设置时使用默认值）
     */
    private String getDailyUrl() {
        // Same read pattern as the prod getter, for the daily URL.
        return cordova.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ENV_DAILY_URL, DEFAULT_DAILY_URL);
    }

    /**
     * 动态设置环境URL
     * @param prodUrl 正式生产环境URL
     * @param preUrl 正式预发环境URL  
     * @param dailyUrl 测试开发环境URL
     */
    private void setEnvironmentUrls(String prodUrl, String preUrl, String dailyUrl) {
        // Only updates the stored URLs; the current selection and businessUrl are not changed
        // until the next resolve.
        Context context = cordova.getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        
        if (prodUrl != null && !prodUrl.isEmpty()) {
            editor.putString(PREF_ENV_PROD_URL, prodUrl);
        }
        if (preUrl != null && !preUrl.isEmpty()) {
            editor.putString(PREF_ENV_PRE_URL, preUrl);
        }
        if (dailyUrl != null && !dailyUrl.isEmpty()) {
            editor.putString(PREF_ENV_DAILY_URL, dailyUrl);
        }
        
        // The log below prints the arguments as passed, including those that were skipped because
        // they were empty.
        editor.apply();
        Log.d(TAG, "setEnvironmentUrls prod=" + prodUrl + ", pre=" + preUrl + ", daily=" + dailyUrl);
    }

    /**
     * Resets the counter and the toast flag on every call, even when the loop is already running,
     * so calling it again restarts the failure count.
     */
    private void startMonitoring() {
        monitorFailureCount = 0;
        unstableToastShownByCapability.set(false);
        // Only the call that flips the flag registers the callback and schedules the first tick,
        // which keeps one loop per plugin.
        if (monitorRunning.compareAndSet(false, true)) {
            Log.d(TAG, "Background monitor started. intervalMs=" + monitorIntervalMs + ", threshold=" + monitorFailureThreshold);
            // The first probe runs one interval after starting, not at once.
            registerNetworkCallback();
            scheduleNextMonitorTick();
        } else {
            Log.d(TAG, "Background monitor already running.");
        }
    }

    /**
     * Can be called when nothing is running; each step below does nothing when there is nothing to
     * undo.
     */
    private void stopMonitoring() {
        if (monitorRunning.get()) {
            Log.d(TAG, "Background monitor stopped.");
        }
        // Cleared first so that a probe still in flight drops its result when it comes back.
        monitorRunning.set(false);
        unregisterNetworkCallback();
        // Removes a pending tick; one whose probe is already running is stopped by the flag check
        // instead.
        mainHandler.removeCallbacks(monitorTick);
        monitorFailureCount = 0;
        unstableToastShownByCapability.set(false);
    }

    /**
     * Removing first keeps at most one tick queued, even when it is called from the tick and from
     * startMonitoring close together.
     */
    private void scheduleNextMonitorTick() {
        mainHandler.removeCallbacks(monitorTick);
        if (monitorRunning.get()) {
            mainHandler.postDelayed(monitorTick, monitorIntervalMs);
        }
    }

    /**
     * Opens the system details screen for this package so the user can grant permissions by hand.
     */
    private void openAppSettings() {
        cordova.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
        });
    }

    /**
     * Posted to the UI thread because WebView loads must happen there. It does nothing when the
     * Cordova view is gone.
     */
    private void navigateInCordovaWebView(String url) {
        cordova.getActivity().runOnUiThread(() -> {
            if (webView != null) {
                Log.d(TAG, "navigateInCordovaWebView loadUrlIntoView url=" + url);
                // The true flag asks Cordova to clear the history while loading, so back
                // navigation does not return to the previous page.
                webView.loadUrlIntoView(url, true);
            }
        });
    }

    /**
     * The activity hook receives no URL and chooses its own; only the fallback uses the
     * businessUrl field.
     */
    private void navigateToBusinessWithActivityFallback() {
        if (invokeActivityMethod("startupGuardLoadBusinessUrl")) {
            return;
        }
        navigateInCordovaWebView(businessUrl);
    }

    private void navigateToOfflineWithActivityFallback(int type) {
        if (invokeActivityMethod("startupGuardLoadOfflineUrl", int.class, type)) {
            return;
        }
        navigateInCordovaWebView(buildOfflineUrl(type));
    }

    /**
     * The activity must declare a public method taking three String parameters; any other
     * signature falls back to a plain load.
     */
    private void navigateToSelectedEnvironmentWithActivityFallback(String key, String label, String url) {
        if (invokeActivityMethod("startupGuardSelectEnvironment", new Class[]{String.class, String.class, String.class}, new Object[]{key, label, url})) {
            return;
        }
        navigateInCordovaWebView(url);
    }

    /**
     * Same lookup as the selection above, but for the activity's reload hook.
     */
    private void reloadSelectedEnvironmentWithActivityFallback(String key, String label, String url) {
        if (invokeActivityMethod("startupGuardSelectEnvironmentAndReload", new Class[]{String.class, String.class, String.class}, new Object[]{key, label, url})) {
            return;
        }
        navigateInCordovaWebView(url);
    }

    /**
     * Without the activity hook, the local switcher page named by the StartupGuardEnvSwitchUrl
     * preference is loaded instead.
     */
    private void openEnvironmentSwitcherWithActivityFallback() {
        if (invokeActivityMethod("startupGuardOpenEnvironmentSwitcher")) {
            return;
        }
        navigateInCordovaWebView(buildEnvironmentSwitchUrl());
    }

    /**
     * Without the hook, the flow resumes by showing the offline page with type 1.
     */
    private void resumeStartupFlowWithActivityFallback() {
        if (invokeActivityMethod("startupGuardResumeStartupFlow")) {
            return;
        }
        navigateInCordovaWebView(buildOfflineUrl(1));
    }

    /**
     * Unlike the navigation helpers, there is no fallback here; when the method is missing the
     * data is only logged as a failed call.
     */
    private void saveMigrationDataWithActivityFallback(String jsonData) {
        invokeActivityMethod("saveMigrationData", String.class, jsonData);
    }

    /**
     * These activity calls are posted to the UI thread, while the navigation hooks above run on
     * whatever thread called execute.
     */
    private void dataMigrationCompleteWithActivityFallback() {
        if (cordova == null || cordova.getActivity() == null) {
            return;
        }
        cordova.getActivity().runOnUiThread(() -> invokeActivityMethod("onDataMigrationComplete"));
    }

    private void noMigrationDataFoundWithActivityFallback() {
        if (cordova == null || cordova.getActivity() == null) {
            return;
        }
        cordova.getActivity().runOnUiThread(() -> invokeActivityMethod("onNoMigrationDataFound"));
    }

    /**
     * The casts pick the single-argument overload; passing bare nulls would be ambiguous with the
     * array overload.
     */
    private boolean invokeActivityMethod(String methodName) {
        return invokeActivityMethod(methodName, (Class<?>) null, (Object) null);
    }

    /**
     * Looks up a public method of the activity class, inherited ones included, and calls it. Any
     * exception, including one thrown inside the called method, gives false, so the callers'
     * fallback navigation also runs in that case.
     */
    private boolean invokeActivityMethod(String methodName, Class<?> argumentClass, Object argumentValue) {
        try {
            if (cordova == null || cordova.getActivity() == null) {
                return false;
            }
            // A null class means the method takes no arguments, and the value is ignored.
            if (argumentClass == null) {
                Method method = cordova.getActivity().getClass().getMethod(methodName);
                method.invoke(cordova.getActivity());
            } else {
                Method method = cordova.getActivity().getClass().getMethod(methodName, argumentClass);
                method.invoke(cordova.getActivity(), argumentValue);
            }
            Log.d(TAG, "Invoked activity method: " + methodName);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "invokeActivityMethod failed: " + methodName, e);
            return false;
        }
    }

    /**
     * Array form for methods with several parameters; the classes must match the declared
     * parameter types exactly, since getMethod does not widen or unbox.
     */
    private boolean invokeActivityMethod(String methodName, Class<?>[] argumentClasses, Object[] argumentValues) {
        try {
            if (cordova == null || cordova.getActivity() == null) {
                return false;
            }
            Method method = cordova.getActivity().getClass().getMethod(methodName, argumentClasses);
            method.invoke(cordova.getActivity(), argumentValues);
            Log.d(TAG, "Invoked activity method: " + methodName);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "invokeActivityMethod failed: " + methodName, e);
            return false;
        }
    }

    /**
     * Type 1 is used for explicit and resume requests, and type 2 when the monitor reaches its
     * failure threshold.
     */
    private String buildOfflineUrl(int type) {
        return networkPageUrl + "?type=" + type;
    }

    private String buildEnvironmentSwitchUrl() {
        // Read each time from the Cordova config preferences, with the local switcher page as the
        // default.
        return this.preferences.getString("StartupGuardEnvSwitchUrl", "http://localhost/env-switch.html");
    }

    /**
     * Registers the default-network callback only while monitoring. Its callbacks come from a
     * system thread, which is why the flags are atomic and the toast is posted to mainHandler.
     */
    private void registerNetworkCallback() {
        // The compareAndSet both checks and claims registration, so two starts cannot register two
        // callbacks.
        if (connectivityManager == null || !networkCallbackRegistered.compareAndSet(false, true)) {
            return;
        }

        // The callback only shows toasts and clears the toast flag; navigation is still left to
        // the failure count of the probe loop.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                Log.d(TAG, "NetworkCallback onAvailable");
                unstableToastShownByCapability.set(false);
            }

            @Override
            public void onLost(android.net.Network network) {
                Log.w(TAG, "NetworkCallback onLost");
                notifyCapabilityUnstable("当前网络不稳定，请检查连接");
            }

            @Override
            public void onCapabilitiesChanged(android.net.Network network, NetworkCapabilities capabilities) {
                boolean hasInternet = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                boolean validated = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                boolean hasTransport = capabilities != null && (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                );
                Log.d(TAG, "[CDV-PLUGIN] NetworkCallback onCapabilitiesChanged hasInternet=" + hasInternet + ", validated=" + validated + ", transport=" + hasTransport);

                // Internet plus validated means healthy again, so the next problem may show a new
                // toast.
                if (hasInternet && validated) {
                    unstableToastShownByCapability.set(false);
                } else if (hasTransport || hasInternet) {
                    // Shown when a transport or an internet capability remains without validation;
                    // a network with neither is ignored here and left to onLost.
                    notifyCapabilityUnstable("当前网络不稳定，请检查连接");
                }
            }
        };

        try {
            // Without a handler argument, the callbacks are delivered on a thread owned by
            // ConnectivityManager, not the main thread.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            Log.d(TAG, "NetworkCallback registered.");
        } catch (Exception e) {
            // Releasing the claim on failure allows a later startMonitoring to try again.
            networkCallbackRegistered.set(false);
            networkCallback = null;
            Log.w(TAG, "registerNetworkCallback failed", e);
        }
    }

    private void unregisterNetworkCallback() {
        // Only the call that flips the flag back unregisters, so stopMonitoring can safely be
        // called many times.
        if (connectivityManager == null || !networkCallbackRegistered.compareAndSet(true, false)) {
            return;
        }
        try {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            Log.d(TAG, "NetworkCallback unregistered.");
        } catch (Exception e) {
            Log.w(TAG, "unregisterNetworkCallback failed", e);
        } finally {
            // Cleared even when unregistering throws, so a new callback object is built on the
            // next registration.
            networkCallback = null;
        }
    }

    /**
     * Shows at most one toast per unstable stretch, and only while monitoring is running.
     */
    private void notifyCapabilityUnstable(String message) {
        if (!monitorRunning.get()) {
            return;
        }
        // Callbacks on the system thread race here, and the atomic swap lets only one of them post
        // the toast.
        if (!unstableToastShownByCapability.compareAndSet(false, true)) {
            return;
        }
        // Posted to the main looper because Toast must be shown from a thread with a looper.
        mainHandler.post(() -> Toast.makeText(cordova.getContext(), message, Toast.LENGTH_SHORT).show());
    }

    private boolean isBusinessUrl(String currentUrl) {
        if (currentUrl == null || businessUrl == null || businessUrl.isEmpty()) {
            return false;
        }
        try {
            Uri current = Uri.parse(currentUrl);
            Uri business = Uri.parse(businessUrl);
            String currentHost = current.getHost();
            String businessHost = business.getHost();
            if (currentHost == null || businessHost == null) {
                return false;
            }
            if (!businessHost.equalsIgnoreCase(currentHost)) {
                return false;
            }
            String currentScheme = current.getScheme();
            String businessScheme = business.getScheme();
            return currentScheme != null && businessScheme != null && businessScheme.equalsIgnoreCase(currentScheme);
        } catch (Exception e) {
            Log.w(TAG, "isBusinessUrl parse failed: " + currentUrl, e);
            return false;
        }
    }

    /**
     * True when the URL starts with the configured network page, so query strings such as
     * "?type=2" still match.
     */
    private boolean isNetworkPageUrl(String currentUrl) {
        return currentUrl != null
                && networkPageUrl != null
                && !networkPageUrl.isEmpty()
                && currentUrl.startsWith(networkPageUrl);
    }

    /**
     * Stops the monitor first so no tick or callback outlives the closing activities;
     * finishAffinity closes this activity and the ones below it in the task with the same
     * affinity.
     */
    private void exitApp() {
        cordova.getActivity().runOnUiThread(() -> {
            stopMonitoring();
            cordova.getActivity().finishAffinity();
        });
    }

    /**
     * Holds the result of one probe. The status is -1 when no HTTP response was received, and 204
     * when the system check or the HTTP probe passed.
     */
    private static class ProbeResult {
        private final boolean connected;
        private final int statusCode;
        private final String errorMessage;

        /**
         * Immutable once built, so a result made on a pool thread can be read safely on the main
         * thread.
         */
        private ProbeResult(boolean connected, int statusCode, String errorMessage) {
            this.connected = connected;
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("connected", connected);
            object.put("statusCode", statusCode);
            // A missing message is written as JSON null instead of leaving the key out, so the
            // page script always finds all three fields.
            object.put("errorMessage", errorMessage == null ? JSONObject.NULL : errorMessage);
            return object;
        }
    }
}
