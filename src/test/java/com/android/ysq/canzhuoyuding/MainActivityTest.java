package com.android.ysq.canzhuoyuding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.huawei.hms.cordova.push.HMSPush;
import com.norsaza.startupguard.StartupGuardPlugin;

import io.selrono.phonecalltrap.PhoneCallTrap;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startLoadsLaunchUrlWithPlugins() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    SystemWebView view = (SystemWebView) content.getChildAt(0);
    CordovaWebView webView = view.getCordovaWebView();

    PluginManager plugins = webView.getPluginManager();
    assertTrue(plugins.getPlugin("StartupGuard") instanceof StartupGuardPlugin);
    assertTrue(plugins.getPlugin("PhoneCallTrap") instanceof PhoneCallTrap);
    assertTrue(plugins.getPlugin("HMSPush") instanceof HMSPush);
    assertSame(webView, HMSPush.getWebView());
    // AndroidBug5497Workaround watches the content's first child, which is the web view.
    assertSame(webView.getView(), view);
    assertEquals("https://mobile.app-host.example/web", shadowOf((WebView) view).getLastLoadedUrl());
  }
}
