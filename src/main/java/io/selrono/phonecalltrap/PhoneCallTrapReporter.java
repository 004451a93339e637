/*
 * Callback that hands call-state events and string attributes back for logging.
 */
package io.selrono.phonecalltrap;

import java.util.Map;

interface PhoneCallTrapReporter {
  void report(String event, String message, Map<String, String> attributes);
}
