/*
 * Starts the app under Robolectric and checks what onCreate leaves behind. It checks that the
 * three named plugins are registered with their classes, that the push plugin holds the started
 * web view, that the launch URL was loaded, and that the web view is the content's first child.
 */
package com.android.ysq.canzhuoyuding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.huawei.hms.cordova.push.HMSPush;
import com.norsaza.startupguard.StartupGuardPlugin;

import io.selrono.phonecalltrap.PhoneCallTrap;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startLoadsLaunchUrlWithPlugins() {
    StartedApp app = new StartedApp();

    PluginManager plugins = app.webView.getPluginManager();
    assertTrue(plugins.getPlugin("StartupGuard") instanceof StartupGuardPlugin);
    assertTrue(plugins.getPlugin("PhoneCallTrap") instanceof PhoneCallTrap);
    assertTrue(plugins.getPlugin("HMSPush") instanceof HMSPush);
    // assertSame requires the very instance the app created, not just an equal one.
    assertSame(app.webView, HMSPush.getWebView());
    assertEquals(StartedApp.LAUNCH_URL, app.lastUrl());
    // AndroidBug5497Workaround watches the content's first child, which is the web view.
    ViewGroup content = app.activity.findViewById(android.R.id.content);
    assertSame(app.webView.getView(), content.getChildAt(0));
  }
}
