package com.android.ysq.canzhuoyuding;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The launch URL is the content src of res/xml/config.xml.
    loadUrl(launchUrl);
    // Added after loadUrl, which puts the web view into the content view that the workaround
    // watches.
    AndroidBug5497Workaround.assistActivity(this);
  }
}
