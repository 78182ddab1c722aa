/*
 * Shows a full-screen fallback page inside a caller-supplied container, on the main thread only: a
 * gradient root, a centered image and a top-end close button that starts half transparent and
 * becomes active after a delay. Close taps and the Back key are reported to the controller's
 * RenderListener. Each render and destroy advances a generation counter, and every callback
 * captures the value current when it was created, so callbacks from a replaced or destroyed page
 * do nothing.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;

public final class AndroidFallbackViewRenderer
    implements FallbackPresentationController.Renderer {
  private final ViewGroup container;
  private FrameLayout root;
  private ImageView imageView;
  private TextView closeView;
  private FallbackPresentationController.RenderListener listener;
  private Runnable enableClose;
  /**
   * Advanced by both render and destroy, and compared against the values captured in lambdas by
   * isCurrent.
   */
  private int generation;
  /**
   * Read by the click handler; it is true at once when the delay is zero, otherwise false until
   * the delayed enable task runs.
   */
  private boolean closeEnabled;
  public AndroidFallbackViewRenderer(ViewGroup container) {
    if (container == null) {
      throw new IllegalArgumentException("missing fallback container");
    }
    this.container = container;
  }
  @Override
  public void render(
      int closeDelayMs, FallbackPresentationController.RenderListener renderListener) {
    requireMainThread();
    if (closeDelayMs < 0 || renderListener == null) {
      throw new IllegalArgumentException("invalid fallback render input");
    }
    // Tears down any earlier page first, so a second render leaves only one root in the container
    // and invalidates the old page's callbacks.
    destroy();
    listener = renderListener;
    // destroy already advanced the counter; this second increment gives the new page its own
    // value, which the lambdas below capture.
    final int renderGeneration = ++generation;
    Context context = container.getContext();
    root = new FrameLayout(context);
    GradientDrawable bg =
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] {0xff151923, 0xff222a38, 0xff10131a});
    root.setBackground(bg);
    root.setFitsSystemWindows(true);
    root.setFocusable(true);
    root.setFocusableInTouchMode(true);
    root.setContentDescription("内容页面");
    // Back is handled on key-up only and closes regardless of closeEnabled; the root has to hold
    // focus to get key events, which the requestFocus after attaching provides.
    root.setOnKeyListener((v, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_BACK
          && event.getAction() == KeyEvent.ACTION_UP) {
        notifyClose(renderGeneration);
        return true;
      }
      return false;
    });
    imageView = new ImageView(context);
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    imageView.setImageResource(R.drawable.tapad_bubble_default);
    imageView.setContentDescription("内容图片");
    FrameLayout.LayoutParams imageParams =
        new FrameLayout.LayoutParams(
            dp(context, 176), dp(context, 176), Gravity.CENTER);
    root.addView(imageView, imageParams);
    addCloseControl(context, closeDelayMs, renderGeneration);
    container.addView(root, matchParent());
    root.requestFocus();
  }
  @Override
  public void destroy() {
    requireMainThread();
    generation++;
    closeEnabled = false;
    // The pending enable task must be removed while the reference still exists, because once it is
    // nulled there is no handle left to cancel it.
    if (root != null && enableClose != null) {
      root.removeCallbacks(enableClose);
    }
    enableClose = null;
    if (imageView != null) {
      imageView.setImageDrawable(null);
    }
    if (closeView != null) {
      closeView.setOnClickListener(null);
    }
    if (root != null) {
      root.setOnKeyListener(null);
      // Detaches the root from whatever parent currently holds it, which need not be container.
      ViewGroup parent = (ViewGroup) root.getParent();
      if (parent != null) {
        parent.removeView(root);
      }
      root.removeAllViews();
    }
    root = null;
    imageView = null;
    closeView = null;
    listener = null;
  }
  private void addCloseControl(
      Context context, int closeDelayMs, int renderGeneration) {
    closeView = new TextView(context);
    closeView.setText("×");
    closeView.setTextColor(0xffffffff);
    closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
    closeView.setGravity(Gravity.CENTER);
    closeView.setContentDescription("关闭页面");
    closeView.setClickable(true);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(0x99000000);
    closeView.setBackground(circle);
    // A delay of 0 enables the button immediately and skips posting the enable task; a delay of
    // 3000 ignores taps for three seconds.
    closeEnabled = closeDelayMs == 0;
    closeView.setAlpha(closeEnabled ? 1f : 0.5f);
    closeView.setOnClickListener(
        v -> {
          if (closeEnabled) {
            notifyClose(renderGeneration);
          }
        });
    FrameLayout.LayoutParams closeParams =
        new FrameLayout.LayoutParams(
            dp(context, 44), dp(context, 44),
            Gravity.END | Gravity.TOP);
    closeParams.topMargin = dp(context, 16);
    closeParams.rightMargin = dp(context, 16);
    root.addView(closeView, closeParams);
    if (!closeEnabled) {
      enableClose =
          () -> {
            // isCurrent fails after destroy or a newer render, so an enable task that slips past
            // removeCallbacks cannot touch a newer page.
            if (isCurrent(renderGeneration) && closeView != null) {
              closeEnabled = true;
              closeView.setAlpha(1f);
            }
          };
      root.postDelayed(enableClose, closeDelayMs);
    }
  }
  private void notifyClose(int renderGeneration) {
    if (isCurrent(renderGeneration)) {
      listener.onClose();
    }
  }
  private boolean isCurrent(int renderGeneration) {
    // destroy nulls root and listener, so this also rejects callbacks arriving after teardown,
    // before any new render.
    return root != null && listener != null && generation == renderGeneration;
  }
  private static void requireMainThread() {
    // myLooper returns null on a thread without a looper, which also fails this check and throws.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("fallback renderer must run on the main thread");
    }
  }
  private static FrameLayout.LayoutParams matchParent() {
    return new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }
  private static int dp(Context context, int value) {
    // Converts dp to pixels with rounding; at density 2.75, 44dp becomes 121px and 176dp becomes
    // 484px.
    return Math.round(
        value * context.getResources().getDisplayMetrics().density);
  }
}
