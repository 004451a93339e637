/*
 * Stand-in for the HMS push Cordova plugin, whose Huawei SDK can't be had here. It only keeps the
 * web view it was initialised with, which HmsPushReporter reports into.
 */
package com.huawei.hms.cordova.push;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class HMSPush extends CordovaPlugin {
    private static CordovaWebView currentWebView;

    @Override
    protected void pluginInitialize() {
        currentWebView = webView;
    }

    public static CordovaWebView getWebView() {
        return currentWebView;
    }
}
