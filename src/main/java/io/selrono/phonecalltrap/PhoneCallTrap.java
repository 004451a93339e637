/*
 * Cordova plugin that, for any action, checks for phone-state and call-log permissions and, once
 * both are granted, registers one call-state listener with the TelephonyManager. Each execute call
 * passes its callback context to the shared listener. If permissions are missing, the request is
 * sent with the plugin's own request code, and the matching result triggers registration. Each
 * step is logged through PluginEventReporter with a "plugin" tag. onDestroy unregisters the
 * listener.
 */
package io.selrono.phonecalltrap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norsaza.pluginreport.PluginEventReporter;

import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneCallTrap extends CordovaPlugin {
    /**
     * Marks this plugin's permission request, so onRequestPermissionResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CODE_PHONE_CALL_TRAP = 2001;
    private static final String[] REQUIRED_PERMISSIONS = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CALL_LOG
    };

    private CallStateListener listener;
    /**
     * Keeps TelephonyManager.listen from being called twice for the same listener; only onDestroy
     * resets it.
     */
    private boolean listenerRegistered;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        PluginEventReporter.attach(webView);
        // Args are clipped to 256 characters for the log; null args are logged as an empty string.
        reportInfo("phone_call_trap_execute", "PhoneCallTrap execute", "action", action, "args", args == null ? "" : PluginEventReporter.clip(args.toString(), 256));
        // The listener must exist before it takes the callback context; it is created once and
        // then reused, so a later call replaces the earlier context.
        ensureListener();
        listener.setCallbackContext(callbackContext);

        if (!this.hasRequiredPermissions()) {
            reportWarn("phone_call_trap_permission_request", "Request phone call trap permissions", "permissions", Arrays.toString(REQUIRED_PERMISSIONS));
            PermissionHelper.requestPermissions(this, REQUEST_CODE_PHONE_CALL_TRAP, REQUIRED_PERMISSIONS);
        } else {
            registerListenerIfNeeded();
        }

        // Returns true for every action name, so an unknown action still starts the same
        // permission and registration flow.
        return true;
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) throws JSONException {
        if (requestCode == REQUEST_CODE_PHONE_CALL_TRAP) {
            reportInfo("phone_call_trap_permission_result", "PhoneCallTrap permission result", "permissions", Arrays.toString(permissions), "grantResults", Arrays.toString(grantResults));
            // A single denied permission stops registration; a later execute call asks again.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    reportWarn("phone_call_trap_permission_denied", "Phone call trap permission denied", "permissions", Arrays.toString(permissions), "grantResults", Arrays.toString(grantResults));
                    return;
                }
            }

            registerListenerIfNeeded();
        }
    }

    /**
     * Returns false at the first missing permission; true only when every entry in
     * REQUIRED_PERMISSIONS is held.
     */
    private boolean hasRequiredPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!PermissionHelper.hasPermission(this, permission)) {
                return false;
            }
        }

        return true;
    }

    private void ensureListener() {
        if (listener == null) {
            reportInfo("phone_call_trap_listener_create", "Create phone state listener");
            listener = new CallStateListener();
            // Forwards only the "state" and "incomingNumber" entries of the listener's map into
            // the info log; any other keys are dropped.
            listener.setReporter(new PhoneCallTrapReporter() {
                @Override
                public void report(String event, String message, Map<String, String> attrs) {
                    reportInfo(event, message, "state", attrs.get("state"), "incomingNumber", attrs.get("incomingNumber"));
                }
            });
        }
    }

    private void registerListenerIfNeeded() {
        ensureListener();

        reportInfo("phone_call_trap_prepare_listener", "Prepare phone state listener", "listenerRegistered", String.valueOf(listenerRegistered));
        // Repeat calls after a successful registration only log and return.
        if (listenerRegistered) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        listenerRegistered = true;
        reportInfo("phone_call_trap_listener_registered", "Phone state listener registered");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // A null listener means execute never ran, so there is nothing to unregister.
        if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            listenerRegistered = false;
        }
    }

    /**
     * Attaches the webView again before each report, turns the key, value arguments into an
     * attribute map and adds the plugin name.
     */
    private void reportInfo(String event, String message, Object... keyValues) {
        PluginEventReporter.attach(webView);
        Map<String, Object> attrs = PluginEventReporter.attrs(keyValues);
        attrs.put("plugin", "PhoneCallTrapPlugin");
        PluginEventReporter.info(event, message, attrs);
    }

    /**
     * Same as reportInfo, but logs at warn level.
     */
    private void reportWarn(String event, String message, Object... keyValues) {
        PluginEventReporter.attach(webView);
        Map<String, Object> attrs = PluginEventReporter.attrs(keyValues);
        attrs.put("plugin", "PhoneCallTrapPlugin");
        PluginEventReporter.warn(event, message, attrs);
    }
}
