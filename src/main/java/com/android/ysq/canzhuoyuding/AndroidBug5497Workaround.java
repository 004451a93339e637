/*
 * Resizes the activity's content view to follow the visible part of the window. assistActivity
 * builds an instance whose constructor hooks a global layout listener onto the first child of
 * android.R.id.content. On each layout pass the listener records that child's height once, then
 * compares the visible frame height with the last value seen; when it changes, it sets the child's
 * layout height and requests a new layout.
 */
package com.android.ysq.canzhuoyuding;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {


  public static void assistActivity(Activity activity) {
    new AndroidBug5497Workaround(activity);
  }

  private View mChildOfContent;
  private int usableHeightPrevious;
  private FrameLayout.LayoutParams frameLayoutParams;
  private boolean firstLayout = true;
  private int contentHeight;
  private final int statusBarHeight;

  private AndroidBug5497Workaround(Activity activity) {
    int statusBarHeightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarHeightId);
    FrameLayout content = activity.findViewById(android.R.id.content);
    mChildOfContent = content.getChildAt(0);
    mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        if (firstLayout) {
          contentHeight = mChildOfContent.getHeight();
          firstLayout = false;
        }
        possiblyResizeChildOfContent();
      }
    });
    frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
  }

  private void possiblyResizeChildOfContent() {
    int usableHeightNow = computeUsableHeight();
    // usableHeightPrevious starts at 0, so the first pass always resizes. Storing the new value
    // below means the pass triggered by requestLayout finds no change and stops.
    if (usableHeightNow != usableHeightPrevious) {
      int rootViewHeight = mChildOfContent.getRootView().getHeight();
      int heightDifference = rootViewHeight - usableHeightNow;
      // A difference above a quarter of the root height is taken as the soft keyboard being shown.
      if (heightDifference > (rootViewHeight / 4)) {
        // This equals usableHeightNow plus the status bar: root 2000, visible 1200 and status bar
        // 60 give a difference of 800 (over 500) and a height of 1260.
        frameLayoutParams.height = rootViewHeight - heightDifference + statusBarHeight;
      } else {
        frameLayoutParams.height = contentHeight;
      }
      mChildOfContent.requestLayout();
      usableHeightPrevious = usableHeightNow;
    }
  }

  private int computeUsableHeight() {
    Rect r = new Rect();
    mChildOfContent.getWindowVisibleDisplayFrame(r);
    return (r.bottom - r.top);
  }
}
