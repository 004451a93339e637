/*
 * Attaches the reporter to a freshly started app before each test, then checks the payloads that
 * reach the page. It covers the script that delivers a payload, the level and title rules, how the
 * message is built for different event names, attribute sanitising and masking, and dropping once
 * the web view reference is gone. Payloads are read by parsing the JSON object after "payload=" in
 * the latest script that names the event.
 */
package com.norsaza.pluginreport;

import static com.norsaza.pluginreport.PluginEventReporter.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ysq.canzhuoyuding.StartedApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginEventReporterTest {
  /**
   * Thirty-two copies of a four-character group give a 128-character string made only of base64
   * characters.
   */
  private static final String BASE64 = String.join("", Collections.nCopies(32, "QUJD"));

  private StartedApp app;

  @Before
  public void attach() {
    app = new StartedApp();
    PluginEventReporter.attach(app.webView);
  }

  /**
   * Every read through this helper also asserts that content equals message.
   */
  private String message(String event) throws Exception {
    JSONObject payload = app.report(event);
    assertEquals(payload.getString("message"), payload.getString("content"));
    return payload.getString("message");
  }

  @Test
  public void reportsReachThePageOrItsQueue() throws Exception {
    PluginEventReporter.info("load_done", "Loaded", attrs("plugin", "Demo", "count", 2));
    String script = app.awaitScript("\"event\":\"load_done\"");
    // The delivered script holds both a call to the page's reporting function, guarded by its
    // existence, and a push onto a window queue.
    assertTrue(script.contains("if(window.reportRumPluginEvent){window.reportRumPluginEvent(payload);}"));
    assertTrue(script.contains("window.__nativePluginRumQueue=window.__nativePluginRumQueue||[];"
        + "window.__nativePluginRumQueue.push(payload);"));
    JSONObject payload = StartedApp.argument(script, "payload=");
    assertEquals("INFO", payload.getString("level"));
    assertEquals("[Native][Demo]", payload.getString("title"));
    // The plugin attribute gives the title [Native][Demo] and is left out of the message JSON,
    // while count keeps its number type.
    assertEquals("插件过程 Loaded {\"count\":2}", payload.getString("message"));
    assertTrue(payload.getLong("timestamp") > 0);
    assertEquals(2, payload.getJSONObject("attrs").getInt("count"));

    PluginEventReporter.warn("load_slow", "Slow", attrs("plugin", "Demo"));
    assertEquals("WARN", app.report("load_slow").getString("level"));
    PluginEventReporter.error("load_failed", "Load failed", attrs("plugin", "Demo", "error", "boom"));
    assertEquals("ERROR", app.report("load_failed").getString("level"));
    // Error reports append 错误 followed by the error attribute after the JSON.
    assertEquals("插件过程 Load failed {\"error\":\"boom\"} 错误boom", message("load_failed"));
  }

  @Test
  public void messagesFollowTheKindOfEvent() throws Exception {
    PluginEventReporter.info("demo_execute", "call", attrs("plugin", "Demo", "action", "start"));
    // These event names use the call form: the prefix, then the other attributes as parameter
    // JSON.
    assertEquals("H5调用 参数{\"action\":\"start\"}", message("demo_execute"));
    PluginEventReporter.info("demo_callback_args", "m", attrs("plugin", "Demo", "args", "[1,2]"));
    // A string value that holds JSON, such as "[1,2]", is embedded as parsed JSON rather than as a
    // quoted string.
    assertEquals("H5调用 参数{\"args\":[1,2]}", message("demo_callback_args"));
    PluginEventReporter.info("bare_execute", "m", attrs("plugin", "Demo"));
    // With no attribute besides plugin, the parameters show as an empty quoted string.
    assertEquals("H5调用 参数\"\"", message("bare_execute"));

    PluginEventReporter.info("cordova_plugin_callback", "m", attrs("plugin", "Demo", "status", "OK"));
    // The callback form shows the status value followed by 结果; with no status attribute it shows
    // an empty quoted string.
    assertEquals("回调H5 OK结果", message("cordova_plugin_callback"));
    PluginEventReporter.info("empty_callback", "m", attrs("plugin", "Demo"));
    assertEquals("回调H5 \"\"结果", message("empty_callback"));

    PluginEventReporter.info("no_message", "", attrs("plugin", "Demo"));
    // An empty message text falls back to the event name.
    assertEquals("插件过程 no_message", message("no_message"));

    // The event name is fixed as runtime_warn. The title is Runtime even though plugin Demo is
    // passed, and the message has no prefix.
    PluginEventReporter.runtimeWarn("Slow", null, "ms", 900, "plugin", "Demo");
    JSONObject runtime = app.report("runtime_warn");
    assertEquals("[Native][Runtime]", runtime.getString("title"));
    assertEquals("Slow {\"ms\":900}", runtime.getString("message"));
    // The throwable becomes the error attribute as its toString, which then also appears after 错误.
    PluginEventReporter.runtimeError("Crashed", new IllegalStateException("x"));
    assertEquals("Crashed {\"error\":\"java.lang.IllegalStateException: x\"} 错误java.lang.IllegalStateException: x",
        message("runtime_error"));

    // With no plugin attribute, an error event gets the Runtime title, while the info event below
    // gets UnknownPlugin.
    PluginEventReporter.error("orphan_error", "Orphan", attrs("error", "boom"));
    assertEquals("[Native][Runtime]", app.report("orphan_error").getString("title"));
    assertEquals("Orphan {\"error\":\"boom\"} 错误boom", message("orphan_error"));
    PluginEventReporter.info("anonymous", "Anonymous", null);
    assertEquals("[Native][UnknownPlugin]", app.report("anonymous").getString("title"));
    assertEquals("插件过程 Anonymous", message("anonymous"));
  }

  @Test
  public void attributesAreSanitised() throws Exception {
    String longText = String.join("", Collections.nCopies(120, "word "));
    PluginEventReporter.info("sanitise", "m", attrs("plugin", "Demo", "image", BASE64,
        "error", BASE64, "json", "{\"a\":{\"b\":1}}", "long", longText));
    JSONObject sent = app.report("sanitise").getJSONObject("attrs");
    // A base64 value under image becomes true, and under error it becomes a placeholder. The JSON
    // string becomes a nested object.
    assertTrue(sent.getBoolean("image"));
    assertEquals("[base64 omitted]", sent.getString("error"));
    assertEquals(1, sent.getJSONObject("json").getJSONObject("a").getInt("b"));
    // The long text is 600 characters and is cut to 512 with "..." appended.
    assertEquals(longText.substring(0, 512) + "...", sent.getString("long"));

    // attrs drops a pair whose value is null and a trailing key with no value.
    assertEquals(Collections.singletonMap("a", 1), attrs("a", 1, "b", null, "c"));
    // Ten characters keep the first 3 and the last 4 with four stars between them; seven
    // characters stay unchanged; null gives "".
    assertEquals("abc****ghij", PluginEventReporter.mask("abcdefghij"));
    assertEquals("1234567", PluginEventReporter.mask("1234567"));
    assertEquals("", PluginEventReporter.mask(null));
  }

  @Test
  public void reportsWithoutWebViewAreDropped() throws Exception {
    // This report is made while attached, yet the loop below finds it missing. Its script had not
    // yet been handed to the page when the reference was cleared.
    PluginEventReporter.info("posted", "m", attrs("plugin", "Demo"));
    collectWebView();
    PluginEventReporter.info("dropped", "m", attrs("plugin", "Demo"));
    for (String script : app.scripts()) {
      assertFalse(script.contains("\"event\":\"posted\"") || script.contains("\"event\":\"dropped\""));
    }
    // The log tag and the text are matched exactly, including the event name.
    assertTrue(ShadowLog.getLogsForTag("PluginEventReporter").stream().anyMatch(log ->
        log.msg.equals("Skip plugin event because webView is not attached. event=dropped")));
  }

  /** Clears the reporter's weak reference, as the collector does once the web view is gone. */
  private static void collectWebView() throws Exception {
    // The field name must match the reporter's static field; renaming that field breaks this test.
    Field field = PluginEventReporter.class.getDeclaredField("webViewRef");
    field.setAccessible(true);
    ((WeakReference<?>) field.get(null)).clear();
  }
}
