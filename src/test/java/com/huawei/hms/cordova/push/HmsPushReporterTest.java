/*
 * Sends info, warn and error reports through the push reporter and reads their payloads back from
 * the scripts the page received. It checks the level, the title, the plugin attribute and the
 * message format. A report whose attribute map refuses writes never reaches the page and only
 * leaves a log line.
 */
package com.huawei.hms.cordova.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ysq.canzhuoyuding.StartedApp;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HmsPushReporterTest {

  @Test
  public void reportsReachTheHmsPushWebView() throws Exception {
    StartedApp app = new StartedApp();

    HmsPushReporter.info("push_token", "Token received", HmsPushReporter.attrs("token", "abc"));
    HmsPushReporter.warn("push_retry", "Retry", null);
    HmsPushReporter.error("push_failed", "Failed", HmsPushReporter.attrs("error", "boom"));
    JSONObject info = app.report("push_token");
    assertEquals("INFO", info.getString("level"));
    assertEquals("[Native][HmsPushPlugin]", info.getString("title"));
    assertEquals("HmsPushPlugin", info.getJSONObject("attrs").getString("plugin"));
    // The message joins a fixed prefix, the text and the attributes as JSON. The plugin attribute
    // is in attrs but left out of that JSON.
    assertEquals("插件过程 Token received {\"token\":\"abc\"}", info.getString("message"));
    assertEquals("WARN", app.report("push_retry").getString("level"));
    assertEquals("ERROR", app.report("push_failed").getString("level"));

    // A meta that refuses put is only logged.
    HmsPushReporter.info("push_fixed_meta", "Fixed", Collections.emptyMap());
    // The check searches every script delivered so far, not only the latest, so the report never
    // reached the page at all.
    assertFalse(app.scripts().stream().anyMatch(script -> script.contains("push_fixed_meta")));
    // The log text is matched exactly, including the event name.
    assertTrue(ShadowLog.getLogsForTag("HmsPushReporter").stream()
        .anyMatch(log -> log.msg.equals("report failed: push_fixed_meta")));
  }
}
