/*
 * Drives the startup guard plugin through the Cordova bridge against a local HTTP server whose
 * paths answer 204, 500 or a switchable status, counting every request. Each test starts a fresh
 * app. prefer changes config preferences and re-creates the plugins, and call runs an action and
 * parses its first result. The tests cover stored environment URLs and the user agent, config and
 * permission reports, environment switching and navigation, probing with primary and fallback
 * URLs, the failure-counting monitor, and the lifecycle and exit actions.
 */
package com.norsaza.startupguard;

import static com.android.ysq.canzhuoyuding.StartedApp.argument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.android.ysq.canzhuoyuding.StartedApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupGuardPluginTest {
  private static final String PROD = "https://mobile.app-host.example/web";
  private static final String PRE = "https://mobile-pre.app-host.example/web";
  private static final String DAILY = "https://daily-mobile.app-host.example/web";
  private static final String NETWORK_PAGE = "http://localhost/network.html";

  private StartedApp app;
  private HttpServer server;
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * The status that /switch answers with, changed mid-test to make monitor probes fail or pass. It
   * is atomic because server threads read it.
   */
  private final AtomicInteger switchStatus = new AtomicInteger(204);

  @Before
  public void start() throws IOException {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/ok", exchange -> answer(exchange, 204));
    server.createContext("/fail", exchange -> answer(exchange, 500));
    server.createContext("/switch", exchange -> answer(exchange, switchStatus.get()));
    server.start();
    app = new StartedApp();
  }

  private void answer(HttpExchange exchange, int code) throws IOException {
    requests.incrementAndGet();
    // A length of -1 sends no body, so the answer is the status alone.
    exchange.sendResponseHeaders(code, -1);
    exchange.close();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Binding port 0 and then closing the socket frees a port that nothing listens on, so a
   * connection to it is expected to be refused.
   */
  private static String closedPortUrl() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }
  }

  private SharedPreferences envPrefs() {
    // The name must match the preferences file the plugin writes its environment keys to.
    return app.activity.getSharedPreferences("startup_guard_env", Context.MODE_PRIVATE);
  }

  /** Sets config.xml preferences, names and values in turn, and re-creates the onload plugins, as a page load does. */
  private void prefer(String... namesAndValues) {
    // Names and values are read two at a time; an odd count throws on the last name.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      app.webView.getPreferences().set(namesAndValues[i], namesAndValues[i + 1]);
    }
    app.webView.getPluginManager().init();
  }

  private JSONObject call(String action, String args) throws Exception {
    String script = app.exec("StartupGuard", action, args);
    // In the callbackFromNative arguments, true is the success flag and 1 is the OK status.
    assertTrue(script, script.contains(",true,1,"));
    // An action that sends no JSON object yields null; callers read fields only from actions that
    // do send one.
    return script.contains("[{") ? argument(script, "callbackFromNative") : null;
  }

  /**
   * Gives the active network WiFi transport with internet and validated capabilities, so a probe
   * gets past its system check.
   */
  private void setValidatedNetwork() {
    ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  @Test
  public void startUpStoresEnvironmentsAndInjectsVersionOnce() {
    // The first start stores all three environment URLs from config and selects prod.
    assertEquals(PROD, envPrefs().getString("env_prod_url", null));
    assertEquals(PRE, envPrefs().getString("env_pre_url", null));
    assertEquals(DAILY, envPrefs().getString("env_daily_url", null));
    assertEquals("prod", envPrefs().getString("env_key", null));
    assertEquals(PROD, envPrefs().getString("env_url", null));

    // A legacy prod URL pointing at the pre host is corrected on the next start.
    envPrefs().edit().putString("env_prod_url", PRE).putString("env_url", PRE).commit();
    // init re-runs the plugin's start-up, as the next app start would.
    app.webView.getPluginManager().init();
    assertEquals(PROD, envPrefs().getString("env_prod_url", null));
    assertEquals(PROD, envPrefs().getString("env_url", null));

    String userAgent = ((WebView) app.view).getSettings().getUserAgentString();
    assertTrue(userAgent, userAgent.endsWith(" appversion=1.0.0 appversioncode=1"));
    // After two start-ups the version pair appears only once, so the injection is not repeated.
    assertEquals(userAgent.indexOf("appversion="), userAgent.lastIndexOf("appversion="));
  }

  @Test
  public void readsConfigPermissionsAndEnvironments() throws Exception {
    // The timeout is read as an int; the other values asserted below are defaults.
    prefer("StartupGuardProbeTimeout", "1234");
    JSONObject config = call("getConfig", "[]");
    assertEquals(1234, config.getInt("probeTimeoutMs"));
    assertEquals(5000, config.getInt("monitorIntervalMs"));
    assertEquals(4, config.getInt("monitorFailureThreshold"));
    assertEquals("http://wifi.vivo.com.cn/generate_204", config.getString("probeUrl"));
    assertEquals(NETWORK_PAGE, config.getString("networkPageUrl"));
    assertEquals(PROD, config.getString("businessUrl"));

    // Android grants the manifest's normal permissions at install; Robolectric leaves that to us.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    JSONObject permissions = call("checkNetworkPermissions", "[]");
    assertTrue(permissions.getBoolean("internetGranted"));
    // Network-state permission stays refused until it is granted explicitly below.
    assertFalse(permissions.getBoolean("networkStateGranted"));
    assertFalse(permissions.getBoolean("allGranted"));
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    assertTrue(call("checkNetworkPermissions", "[]").getBoolean("allGranted"));

    JSONObject environments = call("getEnvironmentOptions", "[]");
    assertEquals(PRE, environments.getString("preUrl"));
    assertEquals(DAILY, environments.getString("dailyUrl"));
    assertEquals("prod", environments.getString("currentKey"));
    assertEquals("正式环境", environments.getString("currentLabel"));
    assertEquals(PROD, environments.getString("currentUrl"));
  }

  @Test
  public void switchesEnvironmentsAndNavigates() throws Exception {
    // The empty middle argument leaves the stored pre URL unchanged.
    call("setEnvironmentUrls", "[\"https://p.example/web\",\"\",\"https://d.example/web\"]");
    assertEquals("https://p.example/web", envPrefs().getString("env_prod_url", null));
    assertEquals(PRE, envPrefs().getString("env_pre_url", null));

    // For the known key daily, the stored daily URL is used and the third argument is ignored.
    call("selectEnvironment", "[\"daily\",\"日常环境\",\"https://ignored.example/\"]");
    assertEquals("daily", envPrefs().getString("env_key", null));
    assertEquals("日常环境", envPrefs().getString("env_label", null));
    assertEquals("https://d.example/web", call("getConfig", "[]").getString("businessUrl"));

    // The known key pre with an empty URL navigates to the stored pre URL.
    call("selectEnvironmentAndNavigate", "[\"pre\",\"预发环境\",\"\"]");
    assertEquals(PRE, app.lastUrl());
    // An unknown key falls back to the URL stored with it.
    call("selectEnvironmentAndReload", "[\"custom\",\"自定义\",\"https://custom.example/web\"]");
    assertEquals("https://custom.example/web", app.lastUrl());

    call("navigateToOffline", "[]");
    // Navigating here to the offline page adds type=1; the monitor's offline page uses type=2.
    assertEquals(NETWORK_PAGE + "?type=1", app.lastUrl());
    call("navigateToBusiness", "[]");
    // navigateToBusiness goes to the currently selected environment, here the custom URL.
    assertEquals("https://custom.example/web", app.lastUrl());
    call("openEnvironmentSwitcher", "[]");
    assertEquals("http://localhost/env-switch.html", app.lastUrl());
    call("navigateToBusiness", "[]");
    // No validated network is set in this test, and resuming lands on the offline page rather than
    // the business URL.
    call("resumeStartupFlow", "[]");
    assertEquals(NETWORK_PAGE + "?type=1", app.lastUrl());

    call("saveMigrationData", "[\"{}\"]");
    call("dataMigrationComplete", "[]");
    call("noMigrationDataFound", "[]");
    // An unknown action gives a false success flag and status 7, Cordova's invalid-action status.
    assertTrue(app.exec("StartupGuard", "noSuchAction", "[]").contains(",false,7,"));
  }

  @Test
  public void probesCapabilityThenPrimaryThenFallback() throws Exception {
    // With no network capabilities the probe fails before any HTTP request, so the count stays 0.
    JSONObject result = call("probe", "[]");
    assertFalse(result.getBoolean("connected"));
    assertEquals("System network not validated", result.getString("errorMessage"));
    assertEquals(0, requests.get());

    setValidatedNetwork();
    prefer("StartupGuardProbeUrl", url("/ok"));
    // A 204 answer from the primary URL counts as connected.
    result = call("probe", "[]");
    assertTrue(result.getBoolean("connected"));
    assertEquals(204, result.getInt("statusCode"));

    prefer("StartupGuardProbeUrl", url("/fail"), "StartupGuardProbeUrlFallback", url("/ok"));
    requests.set(0);
    // The primary answers 500 and the fallback 204, so two requests are made and the result is
    // connected.
    result = call("probe", "[]");
    assertTrue(result.getBoolean("connected"));
    assertEquals(2, requests.get());

    String refused = closedPortUrl();
    prefer("StartupGuardProbeUrl", refused, "StartupGuardProbeUrlFallback", url("/fail"));
    // The primary is refused and the fallback answers 500. The status code comes from the
    // fallback, and the message starts with the primary's URL and its error.
    result = call("probe", "[]");
    assertFalse(result.getBoolean("connected"));
    assertEquals(500, result.getInt("statusCode"));
    assertTrue(result.getString("errorMessage").startsWith(refused + ": "));

    String refusedToo = closedPortUrl();
    prefer("StartupGuardProbeUrlFallback", refusedToo);
    // With both refused there is no response, so the status is -1 and the two errors are joined by
    // " | ".
    result = call("probe", "[]");
    assertEquals(-1, result.getInt("statusCode"));
    assertTrue(result.getString("errorMessage").contains(" | " + refusedToo + ": "));
  }

  @Test
  public void monitorCountsFailuresAndShowsOfflinePage() throws Exception {
    setValidatedNetwork();
    // A 100 ms interval and a threshold of 2; both probe URLs point at /switch, so one status
    // decides every probe.
    prefer("StartupGuardMonitorInterval", "100", "StartupGuardMonitorFailureThreshold", "2",
        "StartupGuardProbeUrl", url("/switch"), "StartupGuardProbeUrlFallback", url("/switch"));
    ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
    call("startMonitoring", "[]");
    // startMonitoring registers exactly one network callback.
    assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

    // A lost network shows the toast once however often it is reported.
    Network network = cm.getActiveNetwork();
    for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
      callback.onLost(network);
      callback.onLost(network);
    }
    // The toast is posted to the main looper, so it is idled before counting.
    ShadowLooper.idleMainLooper();
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals("当前网络不稳定，请检查连接", ShadowToast.getTextOfLatestToast());

    // Failures count, a connected probe sets the count back, and the second failure in a row
    // shows the offline page.
    switchStatus.set(500);
    // Fails, so the count becomes 1.
    tick();
    switchStatus.set(204);
    // Passes, so the count goes back to 0.
    tick();
    switchStatus.set(500);
    // Fails again, so the count is 1, still below the threshold, and the page stays on prod.
    tick();
    assertEquals(PROD, app.lastUrl());
    // The second failure in a row reaches the threshold of 2. This shows the offline page with
    // type=2 and unregisters the callback.
    tick();
    assertEquals(NETWORK_PAGE + "?type=2", app.lastUrl());
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
  }

  /** One monitor interval, then time for its probe to come back. */
  private void tick() throws InterruptedException {
    // Advancing the clock 100 ms lets the scheduled probe start. The loop then gives it up to
    // about 500 ms of real time and runs the results it posts.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    for (int i = 0; i < 50; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void pauseStopsAndResumeRestartsMonitor() throws Exception {
    ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
    call("startMonitoring", "[]");
    // Stopping unregisters the callback that was started just above.
    call("stopMonitoring", "[]");
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

    call("startMonitoring", "[]");
    // Pausing unregisters the callback, and resuming registers it again because monitoring had
    // been started.
    app.controller.pause();
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    app.controller.resume();
    assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
  }

  @Test
  public void exitsAndOpensAppSettings() throws Exception {
    call("openAppSettings", "[]");
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The settings intent targets this app's own package.
    assertEquals(Uri.parse("package:com.android.ysq.canzhuoyuding"), intent.getData());

    call("exitApp", "[]");
    // exitApp finishes the activity.
    assertTrue(app.activity.isFinishing());
  }
}
