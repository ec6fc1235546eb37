/*
 * Keeps a small, non-touchable badge window on the default display that reflects the recorder
 * state. update stores the state and then either removes the badge or adds it and redraws it. The
 * badge exists only while the widget setting is on, overlay permission is granted, and the caller
 * does not block it. A failed add is retried only after 15 s, and hide clears the window
 * references so that a later update can add the badge again.
 */
package dev.q05.upperdvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/** Small overlay window showing the recorder status. */
final class RecorderOverlay {
  /**
   * Settings key read by enabled; the badge is shown only while it is true.
   */
  static final String ENABLED = "recorder_widget";
  private final Context app;
  private RecordingStatus.State state = RecordingStatus.State.OFF;
  private WindowManager manager;
  private Badge badge;
  private WindowManager.LayoutParams layout;
  /**
   * Elapsed-realtime moment before which show is not retried; it starts at zero, so the first
   * attempt happens immediately.
   */
  private long retryAt;

  RecorderOverlay(Context c) { app = c.getApplicationContext(); }

  static boolean enabled(Context c) {
    return RecorderService.settings(c).getBoolean(ENABLED, false) && Settings.canDrawOverlays(c);
  }

  void update(RecordingStatus.State s, boolean blocked) {
    state = s;
    if (!enabled(app) || blocked) hide();
    else {
      if (badge == null && SystemClock.elapsedRealtime() >= retryAt) show();
      if (badge != null) {
        // The state text becomes the content description, so accessibility services can read the
        // status even though the badge has no visible label.
        badge.setContentDescription("Наш регистратор: " + label());
        badge.invalidate();
      }
    }
  }

  private String label() {
    switch (state) {
      case RECORDING: return "Запись";
      case WAITING: return "Ожидание";
      case ERROR: return "Ошибка";
      case SLEEP: return "Сон";
      default: return "Выключен";
    }
  }

  private void show() {
    try {
      // Attach the badge to the default display; on failure retry after a delay.
      DisplayManager displays = app.getSystemService(DisplayManager.class);
      Display display = displays.getDisplay(Display.DEFAULT_DISPLAY);
      if (display == null) return;
      Context window = app.createDisplayContext(display);
      // From API 30 on, a window context of the overlay type is used, so the WindowManager
      // obtained next matches the window being added.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        window = window.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
      manager = window.getSystemService(WindowManager.class);
      badge = new Badge(window);
      layout = new WindowManager.LayoutParams(
          badge.dp(24), badge.dp(24), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
          PixelFormat.TRANSLUCENT);
      // With right-top gravity, x is an offset from the right edge and y an offset from the top,
      // both converted from dp.
      layout.gravity = Gravity.RIGHT | Gravity.TOP;
      layout.x = badge.dp(684);
      layout.y = badge.dp(68);
      layout.setTitle("Q05 · регистратор");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        layout.setFitInsetsTypes(0);
      manager.addView(badge, layout);
    } catch (RuntimeException error) {
      // Clearing badge marks the window as absent, so update will call show again once retryAt has
      // passed.
      badge = null; layout = null;
      retryAt = SystemClock.elapsedRealtime() + 15000;
      Log.w("Q05Dvr", "Widget unavailable", error);
    }
  }

  void hide() {
    if (badge != null) {
      // Removal errors are ignored, and the references are cleared either way so that the next
      // show starts fresh.
      try { manager.removeView(badge); } catch (RuntimeException ignored) { }
      badge = null; layout = null;
    }
  }

  private final class Badge extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path lens = new Path();
    Badge(Context context) { super(context); }

    /**
     * Converts dp to pixels using this view's display density, rounded to the nearest pixel.
     */
    int dp(float value) {
      return Math.round(value * getResources().getDisplayMetrics().density);
    }

    protected void onDraw(Canvas canvas) {
      boolean night = (getResources().getConfiguration().uiMode
          & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
          == android.content.res.Configuration.UI_MODE_NIGHT_YES;
      try {
        // When this global setting holds 0 or 1, it overrides the configuration's night mode, with
        // 0 meaning night; any other value, or a failed read, keeps the configuration's value.
        int mode = Settings.Global.getInt(app.getContentResolver(),
                                          "system.ui.status.bar.dark.mode", -1);
        if (mode == 0 || mode == 1) night = mode == 0;
      } catch (RuntimeException ignored) { }
      float radius = getWidth() / 4f;
      paint.setStrokeWidth(Math.max(1f, getWidth() / 12f));
      // Off and sleep draw an outlined ring, while the other states draw a filled dot. The radius
      // is a quarter of the width, so the circle spans half the badge.
      paint.setStyle(state == RecordingStatus.State.OFF
          || state == RecordingStatus.State.SLEEP ? Paint.Style.STROKE : Paint.Style.FILL);
      // Recording gets one fixed colour, and waiting and error share another; off and sleep use a
      // colour that depends on night mode.
      paint.setColor(state == RecordingStatus.State.RECORDING ? 0xFFED4552
          : state == RecordingStatus.State.WAITING || state == RecordingStatus.State.ERROR
              ? 0xFFFFB846 : (night ? 0xFF77818D : 0xFF707A88));
      canvas.drawCircle(getWidth()/2f, getHeight()/2f, radius, paint);
    }
  }
}
