/*
 * Forwards telephony call-state changes to the web page and to an event reporter. The plugin
 * supplies the callback and the reporter through the two setters. On each change the listener
 * first reports the state with the number masked. If a callback is set, it then sends the state
 * and the full number as a kept-open OK result. Setting a new callback sends later states to it
 * alone.
 */
package io.selrono.phonecalltrap;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norsaza.pluginreport.PluginEventReporter;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each call state to the most recently set callback, kept open for later states, and hands
 * it to the reporter with the number masked.
 */
public class CallStateListener extends PhoneStateListener {
    /**
     * Each setCallbackContext call replaces it. While it is null, a state change is only reported
     * and nothing reaches the page.
     */
    private CallbackContext callbackContext;
    private PhoneCallTrapReporter reporter;

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void setReporter(PhoneCallTrapReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // A state code other than the three cases leaves the name empty, and that empty name is
        // still reported and sent.
        String stateName = "";
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                stateName = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                stateName = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                stateName = "OFFHOOK";
                break;
        }

        if (reporter != null) {
            Map<String, String> attrs = new HashMap<>();
            attrs.put("state", stateName);
            // Only the report is masked; the page result below carries the raw number. In the
            // tests "13812345678" is reported as "138****5678".
            attrs.put("incomingNumber", PluginEventReporter.mask(incomingNumber));
            reporter.report("phone_call_trap_state_changed", "Phone call state changed", attrs);
        }

        if (callbackContext == null) {
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.put("state", stateName);
            info.put("incomingNumber", incomingNumber);
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            // Keeping the callback lets the same callback id receive every later state, not just
            // the first one.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            // On failure the error goes to the same callback instead of a state result.
            callbackContext.error(e.getMessage());
        }
    }
}
