/*
 * Turns native-side plugin and runtime events into JSON payloads and delivers them to the page
 * loaded in an attached Cordova web view. attach stores the web view weakly, and every public
 * logging helper funnels into report. report sanitizes the attributes recursively, picks a plugin
 * label, composes a readable message and posts a script to the view. That script either hands the
 * payload to window.reportRumPluginEvent or appends it to window.__nativePluginRumQueue. Until
 * attach has been called with a live web view, events are only logged and then dropped.
 */
package com.norsaza.pluginreport;

import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PluginEventReporter {
  private static final String TAG = "PluginEventReporter";
  /**
   * The only shared state, held weakly so the reporter never keeps a web view alive; it starts
   * empty, so report skips events until attach succeeds.
   */
  private static WeakReference<CordovaWebView> webViewRef = new WeakReference<>(null);

  private PluginEventReporter() {}

  public static void attach(CordovaWebView webView) {
    if (webView == null) return;
    CordovaWebView current = webViewRef.get();
    if (current == webView) return;
    webViewRef = new WeakReference<>(webView);
  }

  public static void info(String event, String message, Map<String, Object> attrs) {
    report("INFO", event, message, attrs);
  }

  public static void warn(String event, String message, Map<String, Object> attrs) {
    report("WARN", event, message, attrs);
  }

  public static void error(String event, String message, Map<String, Object> attrs) {
    report("ERROR", event, message, attrs);
  }

  /**
   * The "scope" entry is written after the pairs, so it overrides any caller-supplied scope and
   * makes resolvePluginName label the event "Runtime".
   */
  public static void runtimeInfo(String message, Object... kvPairs) {
    Map<String, Object> attrs = attrs(kvPairs);
    attrs.put("scope", "runtime");
    report("INFO", "runtime_info", message, attrs);
  }

  public static void runtimeWarn(String message, Throwable throwable, Object... kvPairs) {
    Map<String, Object> attrs = attrs(kvPairs);
    attrs.put("scope", "runtime");
    // A caller-supplied "error" pair is replaced by throwable.toString(), and sanitizeAttributes
    // never parses that key as JSON.
    if (throwable != null) attrs.put("error", throwable.toString());
    report("WARN", "runtime_warn", message, attrs);
  }

  public static void runtimeError(String message, Throwable throwable, Object... kvPairs) {
    Map<String, Object> attrs = attrs(kvPairs);
    attrs.put("scope", "runtime");
    if (throwable != null) attrs.put("error", throwable.toString());
    report("ERROR", "runtime_error", message, attrs);
  }

  /**
   * Pairs are read two at a time, so a trailing unpaired key is dropped, a pair with a null key or
   * value is skipped and a repeated key keeps its last value; for example
   * attrs("a",1,"b",null,"c") yields {a=1}.
   */
  public static Map<String, Object> attrs(Object... kvPairs) {
    Map<String, Object> map = new HashMap<>();
    if (kvPairs == null) return map;
    for (int i = 0; i + 1 < kvPairs.length; i += 2) {
      Object k = kvPairs[i];
      Object v = kvPairs[i + 1];
      if (k == null || v == null) continue;
      map.put(String.valueOf(k), v);
    }
    return map;
  }

  /**
   * Trims first, replaces base64-looking text with a placeholder, and otherwise cuts to maxChars
   * and appends "...", so the result can be up to maxChars+3 long; clip("abcdef",4) gives
   * "abcd...".
   */
  public static String clip(String value, int maxChars) {
    if (value == null) return "";
    String text = value.trim();
    if (looksLikeBase64(text)) return "[base64 omitted]";
    if (text.length() <= maxChars) return text;
    return text.substring(0, maxChars) + "...";
  }

  /**
   * Values of seven characters or fewer come back unchanged; longer ones keep the first 3 and last
   * 4, so "1234567890" becomes "123****7890".
   */
  public static String mask(String value) {
    if (TextUtils.isEmpty(value)) return "";
    if (value.length() <= 7) return value;
    return value.substring(0, 3) + "****" + value.substring(value.length() - 4);
  }

  private static void report(String level, String event, String message, Map<String, Object> attrs) {
    final CordovaWebView webView = webViewRef.get();
    if (webView == null) {
      Log.w(TAG, "Skip plugin event because webView is not attached. event=" + event);
      return;
    }
    try {
      // Sanitizing comes first because the plugin label and message are both derived from the
      // sanitized map, not the caller's raw one.
      final Map<String, Object> safeAttrs = sanitizeAttributes(attrs);
      String plugin = resolvePluginName(safeAttrs);
      String finalTitle = "[Native][" + plugin + "]";
      String finalContent = buildMessage(event, message, safeAttrs, plugin);
      JSONObject payload = new JSONObject();
      payload.put("level", level);
      payload.put("event", clip(event, 128));
      payload.put("title", clip(finalTitle, 128));
      payload.put("message", clip(finalContent, 1024));
      // "message" and "content" carry the same text.
      payload.put("content", clip(finalContent, 1024));
      payload.put("timestamp", System.currentTimeMillis());
      payload.put("attrs", new JSONObject(safeAttrs));

      // The payload's JSON text is embedded directly as a JavaScript object literal; if the page
      // handler is not yet defined, the payload waits in a global queue.
      final String script = "(function(){"
        + "var payload=" + payload.toString() + ";"
        + "if(window.reportRumPluginEvent){window.reportRumPluginEvent(payload);}"
        + "else{window.__nativePluginRumQueue=window.__nativePluginRumQueue||[];window.__nativePluginRumQueue.push(payload);}"
        + "})();";

      // View.post runs the script on the view's UI thread; the runnable re-reads the weak
      // reference so a web view collected in the meantime causes a silent skip.
      webView.getView().post(new Runnable() {
        @Override
        public void run() {
          try {
            CordovaWebView wv = webViewRef.get();
            if (wv == null) return;
            wv.getEngine().evaluateJavascript(script, null);
          } catch (Throwable t) {
            Log.w(TAG, "Dispatch plugin event failed. event=" + event, t);
          }
        }
      });
    } catch (Throwable t) {
      // Failures while building the payload are logged rather than thrown, so reporting never
      // propagates exceptions to callers.
      Log.w(TAG, "Build plugin event failed. event=" + event, t);
    }
  }

  private static Map<String, Object> sanitizeAttributes(Map<String, Object> attrs) {
    Map<String, Object> safe = new HashMap<>();
    if (attrs == null) return safe;
    for (Map.Entry<String, Object> entry : attrs.entrySet()) {
      String key = entry.getKey();
      if (TextUtils.isEmpty(key)) continue;
      // For any key other than "error", a base64-looking string becomes true and a JSON-looking
      // string becomes a parsed structure; under "error" it becomes "[base64 omitted]" or stays
      // clipped text.
      boolean allowParse = !"error".equals(key);
      safe.put(key, sanitizeValue(entry.getValue(), allowParse));
    }
    return safe;
  }

  private static Object sanitizeValue(Object value, boolean allowParse) {
    if (value == null) return "";
    // Numbers and booleans pass through unchanged and JSON or Map values are rebuilt recursively;
    // anything else is stringified, trimmed and checked for base64 or JSON.
    if (value instanceof Number || value instanceof Boolean) return value;
    if (value instanceof JSONObject) return sanitizeJsonObject((JSONObject) value);
    if (value instanceof JSONArray) return sanitizeJsonArray((JSONArray) value);
    if (value instanceof Map) return sanitizeMap((Map<?, ?>) value);
    String text = String.valueOf(value).trim();
    if (looksLikeBase64(text)) return allowParse ? Boolean.TRUE : "[base64 omitted]";
    if (allowParse) {
      Object parsed = tryParseJson(text);
      if (parsed != null) return parsed;
    }
    // Plain strings are capped at 512 characters plus the ellipsis.
    return clip(text, 512);
  }

  private static Map<String, Object> sanitizeMap(Map<?, ?> raw) {
    Map<String, Object> safe = new HashMap<>();
    if (raw == null) return safe;
    for (Map.Entry<?, ?> entry : raw.entrySet()) {
      // Null keys are skipped and other keys stringified; nested values are always sanitized with
      // parsing allowed.
      if (entry.getKey() == null) continue;
      safe.put(String.valueOf(entry.getKey()), sanitizeValue(entry.getValue(), true));
    }
    return safe;
  }

  private static JSONObject sanitizeJsonObject(JSONObject raw) {
    JSONObject safe = new JSONObject();
    if (raw == null) return safe;
    JSONArray names = raw.names();
    if (names == null) return safe;
    for (int i = 0; i < names.length(); i++) {
      // Empty names are skipped, and a JSONException from put, such as one for a non-finite
      // number, drops that key instead of aborting the object.
      String key = names.optString(i, "");
      if (TextUtils.isEmpty(key)) continue;
      try {
        safe.put(key, sanitizeValue(raw.opt(key), true));
      } catch (JSONException ignore) {
      }
    }
    return safe;
  }

  private static JSONArray sanitizeJsonArray(JSONArray raw) {
    JSONArray safe = new JSONArray();
    if (raw == null) return safe;
    for (int i = 0; i < raw.length(); i++) {
      safe.put(sanitizeValue(raw.opt(i), true));
    }
    return safe;
  }

  /**
   * Only text wrapped in braces or brackets is tried; a parse failure returns null, so
   * sanitizeValue falls back to the clipped string.
   */
  private static Object tryParseJson(String text) {
    if (TextUtils.isEmpty(text)) return null;
    try {
      if (text.startsWith("{") && text.endsWith("}")) {
        return sanitizeJsonObject(new JSONObject(text));
      }
      if (text.startsWith("[") && text.endsWith("]")) {
        return sanitizeJsonArray(new JSONArray(text));
      }
    } catch (Throwable ignore) {
    }
    return null;
  }

  private static boolean looksLikeBase64(String text) {
    if (TextUtils.isEmpty(text)) return false;
    // Data URIs carrying ";base64," count regardless of length.
    if (text.startsWith("data:") && text.contains(";base64,")) return true;
    // Other text qualifies only if it is at least 128 characters long, its length is a multiple of
    // 4 and the inspected prefix uses the base64 alphabet, "=", CR or LF; 128 letters A match,
    // while 130 fail on length.
    if (text.length() < 128 || text.length() % 4 != 0) return false;
    // Only the first 1024 characters are inspected.
    int limit = Math.min(text.length(), 1024);
    for (int i = 0; i < limit; i++) {
      char ch = text.charAt(i);
      boolean valid = (ch >= 'A' && ch <= 'Z')
        || (ch >= 'a' && ch <= 'z')
        || (ch >= '0' && ch <= '9')
        || ch == '+'
        || ch == '/'
        || ch == '='
        || ch == '\r'
        || ch == '\n';
      if (!valid) return false;
    }
    return true;
  }

  /**
   * Precedence: a runtime scope wins, then "plugin", then "service"; with no name, an "error"
   * entry still yields "Runtime", otherwise "UnknownPlugin"; names are cut to 48 characters.
   */
  private static String resolvePluginName(Map<String, Object> attrs) {
    String scope = stringValue(attrs.get("scope"));
    if ("runtime".equalsIgnoreCase(scope)) return "Runtime";
    String raw = stringValue(attrs.get("plugin"));
    if (TextUtils.isEmpty(raw)) raw = stringValue(attrs.get("service"));
    String error = stringValue(attrs.get("error"));
    if (TextUtils.isEmpty(raw) && !TextUtils.isEmpty(error)) return "Runtime";
    if (TextUtils.isEmpty(raw)) return "UnknownPlugin";
    return clip(raw, 48);
  }

  /**
   * The invoke check runs before the callback check, so attributes holding both "args" and
   * "statusCode" produce an invoke-style message; otherwise the message, or the event name if the
   * message is empty, is combined with the leftover attributes.
   */
  private static String buildMessage(String event, String message, Map<String, Object> attrs, String plugin) {
    if (isH5Invoke(event, message, attrs)) {
      return "H5调用 参数" + stringifyImportantParams(attrs);
    }
    if (isH5Callback(event, attrs)) {
      String response = firstNonEmpty(
        stringValue(attrs.get("message")),
        stringValue(attrs.get("status")),
        stringValue(attrs.get("statusCode")),
        stringValue(attrs.get("error"))
      );
      // With no response field present, two quote characters are shown in place of an empty
      // string.
      if (TextUtils.isEmpty(response)) response = "\"\"";
      return "回调H5 " + clip(response, 512) + "结果";
    }
    String base = clip(message, 512);
    if (TextUtils.isEmpty(base)) base = clip(event, 128);
    // The leftover attributes still include "error" and any other keys that stringifyProcessParams
    // does not exclude.
    String remain = stringifyProcessParams(attrs);
    String error = stringValue(attrs.get("error"));
    // Runtime events get no plugin-process prefix; only the text, leftovers and error are joined.
    if ("Runtime".equals(plugin)) {
      if (!TextUtils.isEmpty(remain)) base = base + " " + remain;
      if (!TextUtils.isEmpty(error)) return base + " 错误" + clip(error, 512);
      return base;
    }
    if (!TextUtils.isEmpty(error)) {
      String cleanError = clip(error, 512);
      if (TextUtils.isEmpty(remain)) return "插件过程 " + base + " 错误" + cleanError;
      return "插件过程 " + base + " " + remain + " 错误" + cleanError;
    }
    if (TextUtils.isEmpty(remain)) return "插件过程 " + base;
    return "插件过程 " + base + " " + remain;
  }

  /**
   * Matching ignores case on both event and message, and the mere presence of an "args" or
   * "payload" key is enough.
   */
  private static boolean isH5Invoke(String event, String message, Map<String, Object> attrs) {
    String lowerEvent = stringValue(event).toLowerCase();
    String lowerMessage = stringValue(message).toLowerCase();
    return "cordova_plugin_exec".equals(lowerEvent)
      || lowerEvent.endsWith("_execute")
      || lowerMessage.contains(" execute")
      || lowerMessage.startsWith("execute")
      || attrs.containsKey("args")
      || attrs.containsKey("payload");
  }

  /**
   * Any event name containing "callback" matches, as does a "statusCode" or "keepCallback" key.
   */
  private static boolean isH5Callback(String event, Map<String, Object> attrs) {
    String lowerEvent = stringValue(event).toLowerCase();
    return "cordova_plugin_callback".equals(lowerEvent)
      || lowerEvent.contains("callback")
      || attrs.containsKey("statusCode")
      || attrs.containsKey("keepCallback");
  }

  private static String stringifyImportantParams(Map<String, Object> attrs) {
    Map<String, Object> important = new HashMap<>();
    copyIfPresent(attrs, important, "action");
    copyIfPresent(attrs, important, "args");
    copyIfPresent(attrs, important, "payload");
    copyIfPresent(attrs, important, "callbackId");
    copyIfPresent(attrs, important, "service");
    // Two quote characters stand for "no parameters".
    if (important.isEmpty()) return "\"\"";
    return toJsonString(important);
  }

  /**
   * Identity and input keys are excluded, so only process details remain; an empty result returns
   * "" so buildMessage can omit it.
   */
  private static String stringifyProcessParams(Map<String, Object> attrs) {
    Map<String, Object> remain = new HashMap<>();
    for (Map.Entry<String, Object> entry : attrs.entrySet()) {
      String key = entry.getKey();
      if (TextUtils.isEmpty(key)) continue;
      if ("plugin".equals(key)
        || "service".equals(key)
        || "args".equals(key)
        || "payload".equals(key)
        || "message".equals(key)
        || "scope".equals(key)) {
        continue;
      }
      remain.put(key, entry.getValue());
    }
    if (remain.isEmpty()) return "";
    return toJsonString(remain);
  }

  private static void copyIfPresent(Map<String, Object> src, Map<String, Object> target, String key) {
    if (src.containsKey(key)) target.put(key, src.get(key));
  }

  /**
   * Falls back to the Map's own toString if JSON conversion throws; either way the text is capped
   * at 512.
   */
  private static String toJsonString(Map<String, Object> source) {
    try {
      return clip(new JSONObject(source).toString(), 512);
    } catch (Throwable ignore) {
      return clip(String.valueOf(source), 512);
    }
  }

  /**
   * Returns the first non-null, non-empty value, or "" when none qualify.
   */
  private static String firstNonEmpty(String... values) {
    if (values == null) return "";
    for (String item : values) {
      if (!TextUtils.isEmpty(item)) return item;
    }
    return "";
  }

  /**
   * Maps null to "" so callers can lowercase or compare the result without null checks.
   */
  private static String stringValue(Object value) {
    if (value == null) return "";
    return String.valueOf(value);
  }
}
