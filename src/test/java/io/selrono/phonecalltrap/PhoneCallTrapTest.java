/*
 * Follows the phone call plugin through a permission denial, a grant, a repeated listen call and
 * two state changes, checking which callback id each result reaches. Results go to the latest
 * callback, and the first state comes from registering. Reported numbers are masked while the page
 * result holds the full number, and destroying the activity stops further delivery.
 */
package io.selrono.phonecalltrap;

import static com.android.ysq.canzhuoyuding.StartedApp.argument;
import static com.android.ysq.canzhuoyuding.StartedApp.callbackScript;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.android.ysq.canzhuoyuding.StartedApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTrapTest {
  /**
   * assertArrayEquals compares element by element, so this order must match the request.
   */
  private static final String[] PERMISSIONS = {
      Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};

  /**
   * Searches every script delivered so far for any result to that callback id.
   */
  private static boolean reached(StartedApp app, String callbackId) {
    return app.scripts().stream().anyMatch(script -> script.contains(callbackScript(callbackId)));
  }

  @Test
  public void asksPermissionsThenReportsCallStatesToLatestCallback() throws Exception {
    StartedApp app = new StartedApp();
    TelephonyManager telephony = app.activity.getSystemService(TelephonyManager.class);

    String first = app.send("PhoneCallTrap", "listen", "[]");
    PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    // Nothing is registered while the permission request is still open.
    assertNull(shadowOf(telephony).getListener());

    // A denial registers nothing and sends no error; the next execute asks again.
    app.activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    assertNull(shadowOf(telephony).getListener());
    assertFalse(reached(app, first));

    String second = app.send("PhoneCallTrap", "listen", "[]");
    PermissionsRequest again = shadowOf(app.activity).getLastRequestedPermission();
    // The denial is followed by a new request object, so the plugin asked again.
    assertNotEquals(request, again);
    // The grant goes both to the shadow application, so later permission checks pass, and to the
    // result callback below.
    shadowOf(app.activity.getApplication()).grantPermissions(PERMISSIONS);
    app.activity.onRequestPermissionsResult(again.requestCode, PERMISSIONS,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // Registering delivers the current state, IDLE, to the latest callback and keeps it.
    String idle = app.awaitScript(callbackScript(second));
    // A trailing true is the keep-callback flag, so the callback stays open.
    assertTrue(idle, idle.endsWith(",true);"));
    assertEquals("IDLE", argument(idle, second).getString("state"));

    // With the permissions held the listener is not registered again, so no second IDLE comes.
    String third = app.send("PhoneCallTrap", "listen", "[]");
    // The third id becomes the latest callback but gets nothing until the state changes.
    assertFalse(reached(app, third));

    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13812345678");
    // RINGING goes to the third callback, not the second, because the latest setter wins.
    JSONObject ringing = argument(app.awaitScript(callbackScript(third)), third);
    assertEquals("RINGING", ringing.getString("state"));
    assertEquals("13812345678", ringing.getString("incomingNumber"));
    JSONObject report = app.report("phone_call_trap_state_changed");
    assertEquals("[Native][PhoneCallTrapPlugin]", report.getString("title"));
    // An eleven-digit number keeps its first 3 and last 4 digits with four stars between them.
    assertEquals("138****5678", report.getJSONObject("attrs").getString("incomingNumber"));

    // onDestroy unregisters the listener: later states reach nobody.
    app.controller.destroy();
    // After destroy the script count is taken, and a state change must leave it unchanged.
    int before = app.scripts().size();
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "13812345678");
    assertEquals(before, app.scripts().size());
  }
}
