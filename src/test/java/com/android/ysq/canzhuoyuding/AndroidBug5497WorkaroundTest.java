/*
 * Checks the keyboard workaround by shrinking Robolectric's display height, which the test takes
 * as the visible frame, and laying the web view out again after each change. Hiding exactly a
 * quarter of the root height leaves the recorded height in place. Hiding one pixel more sets the
 * child's height to the visible height plus the status bar. Restoring the full height brings back
 * the recorded height.
 */
package com.android.ysq.canzhuoyuding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidBug5497WorkaroundTest {

  @Test
  public void resizesContentWhileKeyboardHidesMoreThanAQuarter() {
    StartedApp app = new StartedApp();
    View child = ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
    // Robolectric's WebView lays itself out at height 0; this is the height the workaround recorded.
    int firstLayoutHeight = child.getHeight();
    int root = child.getRootView().getHeight();
    Resources resources = app.activity.getResources();
    int statusBar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    // Robolectric's visible window frame is the display's size.
    ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

    // With a root of 800 this gives 600, which hides exactly 200, a quarter, so the recorded
    // height is kept.
    display.setHeight(root - root / 4);
    layout(child);
    assertEquals(firstLayoutHeight, child.getLayoutParams().height);

    // With a root of 800 this gives 599, which hides 201, more than a quarter, so the height
    // becomes 599 plus the status bar.
    display.setHeight(root - root / 4 - 1);
    layout(child);
    assertEquals(root - root / 4 - 1 + statusBar, child.getLayoutParams().height);

    display.setHeight(root);
    layout(child);
    assertEquals(firstLayoutHeight, child.getLayoutParams().height);
  }

  /**
   * requestLayout only schedules the pass; idling the main looper runs it before the assertion
   * reads the layout params.
   */
  private static void layout(View view) {
    view.requestLayout();
    ShadowLooper.idleMainLooper();
  }
}
