package com.android.ysq.canzhuoyuding;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity started under Robolectric, with the bridge opened the way cordova.js opens it. */
public class StartedApp {
  public static final String LAUNCH_URL = "https://mobile.app-host.example/web";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final SystemWebView view;
  public final CordovaWebView webView;
  private int callbacks;

  public StartedApp() {
    // setup() takes the activity through create, start and resume, so onCreate has already loaded
    // the launch URL.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    view = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    webView = view.getCordovaWebView();
    // The launch page loads, and its cordova.js asks for the eval bridge mode (3): results then
    // reach the page as scripts. Pages that plugins load later never finish here, so they get no
    // load timeout that could fire into a later test.
    WebViewClient client = shadowOf((WebView) view).getWebViewClient();
    client.onPageStarted(view, LAUNCH_URL, null);
    shadowOf((WebView) view).getWebChromeClient()
        .onJsPrompt(view, LAUNCH_URL, "", "gap_init:3", new JsPromptResult(result -> {}));
    client.onPageFinished(view, LAUNCH_URL);
    webView.getPreferences().set("LoadUrlTimeoutValue", 0);
  }

  /** Calls a plugin action as the JS bridge does; returns the callback id that it was given. */
  public String send(String service, String action, String args) {
    // Ids are the service name plus a counter, e.g. PhoneCallTrap1 then PhoneCallTrap2.
    String callbackId = service + ++callbacks;
    webView.getPluginManager().exec(service, action, callbackId, args);
    return callbackId;
  }

  /** Calls a plugin action and returns the script that hands its first result to the page. */
  public String exec(String service, String action, String args) {
    return awaitScript(callbackScript(send(service, action, args)));
  }

  public static String callbackScript(String callbackId) {
    // The closing quote is part of the match, so id PhoneCallTrap1 does not match PhoneCallTrap12.
    return "cordova.callbackFromNative('" + callbackId + "'";
  }

  /** Every script that reached the page, in order. */
  public List<String> scripts() {
    // Idles first, so results posted to the main looper have reached the page before the list is
    // read.
    ShadowLooper.idleMainLooper();
    return ((ScriptLog) Shadow.extract(view)).scripts;
  }

  /** Runs the main looper until the page has been handed a script holding the given text; the latest. */
  public String awaitScript(String part) {
    // Up to 400 rounds of 10 ms, about four seconds, for results that arrive from background
    // threads.
    for (int i = 0; i < 400; i++) {
      List<String> scripts = scripts();
      // Searched newest first, so an event sent more than once yields its latest script.
      for (int s = scripts.size() - 1; s >= 0; s--) {
        if (scripts.get(s).contains(part)) {
          return scripts.get(s);
        }
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("No script with " + part + " in " + scripts());
  }

  /** The payload of the latest PluginEventReporter event of that name that reached the page. */
  public JSONObject report(String event) throws JSONException {
    return argument(awaitScript("\"event\":\"" + event + "\""), "payload=");
  }

  public String lastUrl() {
    return shadowOf((WebView) view).getLastLoadedUrl();
  }

  /** The first JSON object that the script hands to the page after the given text. */
  public static JSONObject argument(String script, String after) throws JSONException {
    // A missing marker gives -1, which indexOf treats as 0, so the search then starts at the
    // beginning.
    int start = script.indexOf('{', script.indexOf(after));
    // The tokener reads one value and ignores the rest of the script.
    return (JSONObject) new JSONTokener(script.substring(start)).nextValue();
  }
}
