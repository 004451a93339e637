package com.android.ysq.canzhuoyuding;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script that reaches the page, in order, not only the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
  /**
   * Copy-on-write, so a test can stream the list while the looper adds to it without a
   * ConcurrentModificationException.
   */
  final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    // Still passed on, so Robolectric's own record of the script keeps working.
    super.evaluateJavascript(script, callback);
  }
}
