/*
 * Drives a car-recorder screen laid out for a 2560 px wide design and scaled to the real width: a
 * TextureView preview sits in a rounded box, and one custom Chrome view paints every other control
 * and hit-tests taps in design units. Once camera permission is granted the activity starts and
 * binds RecorderService, and the connection registers a listener that hands the preview surface
 * over again when the service's engineVersion changes. Camera choice, recording, photos, watermark
 * and cycle length are passed to the service, while a non-null album view hides the preview.
 * Exports are copied to a user-chosen document on a background pool.
 */
package dev.q05.upperdvr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RecorderActivity extends Activity {
    /**
     * selected indexes the five-entry drawing arrays in Chrome and starts at 4, the group view, so
     * it must stay within 0..4. Touch input sets minutes only to 1, 2 or 5. observedEngine holds
     * the last engineVersion seen from the service.
     */
    int selected = 4, minutes = 1, gallerySource, observedEngine;
    boolean mark = true, bound, settings, galleryPhotos;
    Parcelable galleryScroll;
    RecorderService service;
    Chrome chrome;
    View album;
    FrameLayout root, previewBox;
    TextureView texture;
    MediaPlayer player;
    File exportSource;
    float scale = 1f;
    String notice = "", versionLabel = "";
    UpdatePanel updates;
    /**
     * Two worker threads run the export copies. onDestroy stops them with shutdownNow, which
     * interrupts copies still in progress.
     */
    final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * This Handler is created with the activity on the main thread, so work posted to it runs on
     * the UI thread.
     */
    final Handler ui = new Handler();
    /**
     * Runs on every service change. A new engineVersion means the service has a new engine, so the
     * current texture surface is passed to it again before the chrome repaints.
     */
    final RecorderService.Listener listener = () -> {
        if (service != null && observedEngine != service.engineVersion) {
            observedEngine = service.engineVersion;
            bindPreview();
        }
        if (chrome != null) chrome.invalidate();
    };

    final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The current selection is pushed on connect because the user can tap a camera before
            // the binding completes.
            service = ((RecorderService.LocalBinder) binder).service();
            notice = "";
            service.listeners.add(listener);
            service.select(selected);
            bindPreview();
            chrome.invalidate();
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // The notice takes precedence over service.status in the status bar drawn by Chrome.
            notice = "Служба записи отключена";
            chrome.invalidate();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // If reading the installed version fails, versionLabel stays empty and the settings panel
        // shows a blank line.
        try { versionLabel = "Версия " + AppUpdates.installed(this).versionName; }
        catch (Exception ignored) {}
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mark = RecorderService.settings(this).getBoolean("watermark", true);
        minutes = RecorderService.settings(this).getInt("minutes", 1);
        makeUi();
        updates = new UpdatePanel(this);
        // Binding waits for camera permission. connect runs again from onStart and from the
        // permission callback.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    void makeUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff1d2028);
        previewBox = new FrameLayout(this);
        previewBox.setBackgroundColor(Color.BLACK);
        // The clip radius is 30 design units times the current scale, so the rounding tracks the
        // screen width.
        previewBox.setClipToOutline(true);
        previewBox.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 30f * scale);
            }
        });
        texture = new TextureView(this);
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { bindPreview(); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { bindPreview(); }
            // A null surface tells the service to stop drawing into the texture being destroyed.
            // Returning true lets the TextureView release its SurfaceTexture.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { if (service != null) service.preview(null, 0, 0); return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        previewBox.addView(texture, new FrameLayout.LayoutParams(-1, -1));
        root.addView(previewBox);
        chrome = new Chrome();
        root.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The layout is designed for a 2560 px wide screen and scaled to the real width.
            scale = root.getWidth() / 2560f;
            // The preview fills design x 796..2496 and y 0..1088. At a 1280 px wide root, scale is
            // 0.5 and the box becomes 850 by 544 px at a left margin of 398.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(1700), px(1088));
            params.leftMargin = px(796);
            params.topMargin = 0;
            FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) previewBox.getLayoutParams();
            // New params are applied only when they differ, because setLayoutParams requests
            // another layout pass, which would otherwise be requested on every callback.
            if (old.width != params.width || old.height != params.height || old.leftMargin != params.leftMargin || old.topMargin != params.topMargin)
                previewBox.setLayoutParams(params);
        });
    }

    /**
     * Converts design units to pixels with rounding. For example, px(796) at scale 0.5 gives 398.
     */
    int px(float value) { return Math.round(value * scale); }

    @Override protected void onStart() { super.onStart(); connect(); }

    /**
     * The bound flag keeps onStart and the permission callback from binding twice. The service is
     * started as well as bound, so its lifetime does not depend on the binding alone.
     */
    void connect() {
        if (!bound && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, RecorderService.class);
            startForegroundService(intent);
            bound = bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // This is called whatever the results are. connect checks the camera permission itself, so
        // a denial simply leaves the service unbound.
        connect();
    }

    /**
     * While an album view is shown the service is told the preview is hidden and gets no surface.
     * Otherwise it gets a new Surface over the texture together with the texture's pixel size.
     */
    void bindPreview() {
        if (service != null) service.previewVisible(album == null);
        if (service != null && texture.isAvailable() && album == null)
            service.preview(new Surface(texture.getSurfaceTexture()), texture.getWidth(), texture.getHeight());
    }

    /**
     * Pauses playback, detaches the listener and the surface, and unbinds. Clearing service makes
     * drawing and taps behave as disconnected until onStart binds again.
     */
    @Override protected void onStop() {
        if (album instanceof PlaybackView) ((PlaybackView) album).pause();
        if (service != null) { service.listeners.remove(listener); service.preview(null, 0, 0); }
        if (bound) { unbindService(connection); bound = false; }
        service = null;
        super.onStop();
    }

    @Override protected void onDestroy() { if (updates != null) updates.dispose(); releasePlayer(); images.shutdownNow(); super.onDestroy(); }

    /**
     * Without a service, taps on the recording row do nothing.
     */
    void setRecording() {
        if (service == null) return;
        // The all-files prompt appears only when starting a recording on API 30 or later. Stopping
        // a recording is never blocked.
        if (!service.requested &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(this)
                    .setTitle("Доступ к SD-карте")
                    .setMessage("Для записи в штатный каталог разрешите доступ к файлам. При заполнении карты удаляются самые старые обычные ролики — наши и штатные. Защищённые и аварийные записи сохраняются.")
                    .setPositiveButton("Разрешить", (dialog, which) -> {
                        // The per-app settings screen is tried first. If it cannot be opened, the
                        // general all-files-access list is shown instead.
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignored) {
                            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        }
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
            return;
        }
        // Toggles recording: it asks the service to record when nothing is requested and to stop
        // when a recording is.
        service.record(!service.requested);
    }

    void toggleWidget() {
        // The preference is flipped relative to RecorderOverlay.enabled, so the toggle always
        // inverts what is currently shown.
        boolean enabled = RecorderOverlay.enabled(this);
        RecorderService.settings(this).edit().putBoolean(RecorderOverlay.ENABLED, !enabled).apply();
        // When the widget is switched on without overlay permission, a dialog explains why. Cancel
        // writes false back, while Allow leaves the preference on and opens the system overlay
        // settings.
        if (!enabled && !Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Виджет записи")
                    .setMessage("Разрешите показ поверх приложений. Компактный индикатор находится в статус-баре между штатной камерой и Bluetooth и не перехватывает нажатия.")
                    .setPositiveButton("Разрешить", (dialog, which) -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Отмена", (dialog, which) -> RecorderService.settings(this).edit().putBoolean(RecorderOverlay.ENABLED, false).apply())
                    .show();
        }
        // Repaints so the indicator toggle in the settings panel shows the new state.
        chrome.invalidate();
    }

    void showAuthorSupport() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(px(36), px(20), px(36), px(20));
        content.addView(label("Отсканируйте QR-код СБП телефоном, чтобы поддержать автора.", 28));
        ImageView image = new ImageView(this);
        // The QR image is looked up by resource name at runtime, not through a generated id.
        image.setImageResource(getResources().getIdentifier("author_support_qr", "drawable", getPackageName()));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("QR-код СБП для добровольного перевода автору");
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(px(620), px(620));
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageParams.topMargin = px(20);
        content.addView(image, imageParams);
        // The ScrollView keeps the 620-unit image reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new AlertDialog.Builder(this).setTitle("Поддержать автора").setView(scroll).setNegativeButton("Закрыть", null).show();
    }

    void saveOptions() {
        // Without a service, the new values stay only in the fields until the next change reaches
        // a connected service.
        if (service != null) service.options(mark, minutes);
        chrome.invalidate();
    }

    /**
     * The paint is shared by all drawing helpers, so each helper sets the colour, size and
     * typeface it needs before drawing. art caches drawables by resource name.
     */
    final class Chrome extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Map<String, Drawable> art = new HashMap<>();

        Chrome() { super(RecorderActivity.this); setContentDescription("Камеры, запись, фото, альбом, настройки"); }

        void rect(Canvas canvas, float x, float y, float w, float h, float radius, int color) {
            paint.setColor(color);
            canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, paint);
        }

        void text(Canvas canvas, String value, float x, float baseline, float size, int color) {
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(size);
            paint.setColor(color);
            canvas.drawText(value, x, baseline, paint);
        }

        void fitText(Canvas canvas, String value, float x, float baseline, float size, float maxWidth, int color) {
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(size);
            // breakText counts the characters that fit in maxWidth minus the width of the
            // ellipsis, so the cut text plus the ellipsis stays within maxWidth.
            if (paint.measureText(value) > maxWidth)
                value = value.substring(0, paint.breakText(value, true, maxWidth - paint.measureText("…"), null)) + "…";
            text(canvas, value, x, baseline, size, color);
        }

        /**
         * Draws at most four lines, each placed 29 design units below the one before and each
         * truncated with fitText.
         */
        void fitLines(Canvas canvas, String value, float x, float baseline, float size, float maxWidth, int color) {
            String[] source = value.split("\\n");
            int visible = 0;
            for (String line : source) {
                fitText(canvas, line, x, baseline + visible * 29f, size, maxWidth, color);
                if (++visible >= 4) return;
            }
        }

        Drawable asset(String name) {
            Drawable found = art.get(name);
            if (found == null) {
                int id = getResources().getIdentifier(name, "drawable", getPackageName());
                if (id == 0) return null;
                // mutate gives this cached drawable its own state, so tinting it does not change
                // other drawables loaded from the same resource. Names with no resource return
                // null and are not cached, so the lookup repeats on each draw.
                found = getResources().getDrawable(id, getTheme()).mutate();
                art.put(name, found);
            }
            return found;
        }

        void image(Canvas canvas, String name, int x, int y, int w, int h) {
            Drawable drawable = asset(name);
            if (drawable == null) return;
            // Clearing the tint matters because circleIcon tints the same cached drawables. For
            // example, dvr_ic_viewing_group is used by both circleIcon and the top icon.
            drawable.clearColorFilter();
            drawable.setTintList(null);
            drawable.setBounds(x, y, x + w, y + h);
            drawable.draw(canvas);
        }

        void circleIcon(Canvas canvas, String name, int x, int y, boolean active) {
            // An 80-unit circle with a 40-unit icon inset by 20. The active state swaps to a light
            // fill with a dark icon.
            rect(canvas, x, y, 80, 80, 40, active ? 0xffffe3cb : 0xff131313);
            Drawable drawable = asset(name);
            if (drawable != null) {
                drawable.setTint(active ? 0xff242424 : 0xffffffff);
                drawable.setBounds(x + 20, y + 20, x + 60, y + 60);
                drawable.draw(canvas);
            }
        }

        void toggle(Canvas canvas, int x, int y, boolean active) {
            rect(canvas, x, y, 92, 46, 24, active ? 0xffffe3cb : 0xff62666a);
            paint.setColor(Color.WHITE);
            // The knob sits 23 units from the left edge when off and 69 when on, so it is centred
            // in the 92-wide track at either end.
            canvas.drawCircle(active ? x + 69 : x + 23, y + 23, 18, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Everything below is drawn in design coordinates. The restore at the end undoes this
            // scale.
            canvas.scale(scale, scale);
            rect(canvas, 64, 0, 732, 1088, 30, 0xff1e1e1e);
            // This strip reuses the panel colour left in paint by the rect call above, filling the
            // gap up to the preview's left edge at 796.
            canvas.drawRect(766, 0, 796, 1088, paint);

            image(canvas, "c3b_dvr_icon_close", 112, 40, 96, 96);
            text(canvas, "Обзор 360", 334, 104, 40, Color.WHITE);
            image(canvas, "dvr_ic_screenshot", 288, 158, 96, 96);

            String[] backgrounds = {"dvr_bg_front", "dvr_bg_below", "dvr_bg_left", "dvr_bg_right", "dvr_bg_center"};
            // backgrounds and topIcons are indexed by selected, in the same order as the lens
            // hotspots: front, below, left, right, group.
            image(canvas, backgrounds[selected], 213, 254, 434, 666);
            circleIcon(canvas, "ic_caui_icon_com_lens_u", 390, 313, selected == 0);
            circleIcon(canvas, "ic_caui_icon_com_lens_d", 390, 805, selected == 1);
            circleIcon(canvas, "ic_caui_icon_com_lens_l", 260, 558, selected == 2);
            circleIcon(canvas, "ic_caui_icon_com_lens_r", 520, 558, selected == 3);
            circleIcon(canvas, "dvr_ic_viewing_group", 390, 558, selected == 4);

            rect(canvas, 113, 932, 634, 122, 24, 0xff121212);
            text(canvas, "Запись видео", 161, 1005, 34, Color.WHITE);
            toggle(canvas, 616, 971, service != null && service.requested);

            rect(canvas, 1897, 48, 559, 80, 40, 0x66000000);
            image(canvas, "dvr_ic_album", 1945, 64, 48, 48);
            text(canvas, "Альбом", 2005, 99, 34, Color.WHITE);
            image(canvas, "c3b_dvr_ic_all_setup", 2187, 64, 48, 48);
            text(canvas, "Настройки", 2247, 99, 34, Color.WHITE);
            String[] topIcons = {"dvr_ic_viewing_front", "dvr_ic_viewing_back", "dvr_ic_viewing_left", "dvr_ic_viewing_right", "dvr_ic_viewing_group"};
            image(canvas, topIcons[selected], 1614, 56, 64, 64);

            if (service != null && service.state() == RecordingStatus.State.RECORDING) {
                paint.setColor(0xffe63e4b);
                canvas.drawCircle(852, 87, 16, paint);
                text(canvas, "Идёт циклическая запись видео", 888, 100, 34, Color.WHITE);
            }

            // The notice comes first. Without one, a connecting message is shown while no service
            // is bound, and otherwise the service's own status. The whole bar is hidden during
            // recording.
            String status = notice.isEmpty() ? (service == null ? "Подключение камер…" : service.status) : notice;
            if (!status.isEmpty() && (service == null || service.state() != RecordingStatus.State.RECORDING)) {
                rect(canvas, 840, 934, 1600, 96, 20, 0xcc20242b);
                text(canvas, status, 868, 994, 28, 0xffeeeeee);
            }

            if (settings) {
                // A non-empty update status makes the panel 108 units taller and moves the support
                // line from 711 down to 819. onTouchEvent uses the same offsets.
                boolean warning = !updates.status.isEmpty();
                int supportY = warning ? 819 : 711;
                rect(canvas, 1455, 160, 880, warning ? 706 : 598, 30, 0xff23282e);
                text(canvas, "Водяной знак", 1503, 244, 34, Color.WHITE);
                toggle(canvas, 2190, 210, mark);
                paint.setColor(0xff51565b);
                canvas.drawRect(1503, 288, 2287, 290, paint);
                text(canvas, "Длительность цикла", 1503, 358, 34, Color.WHITE);
                rect(canvas, 1503, 390, 784, 88, 44, 0xff1d2126);
                // Maps minutes 1 to segment 0, 2 to segment 1 and any other value to segment 2.
                // Three 261-unit segments span the 784-wide track from x 1503.
                int active = minutes == 1 ? 0 : minutes == 2 ? 1 : 2;
                rect(canvas, 1503 + active * 261, 390, 261, 88, 44, 0xffffe3cb);
                String[] labels = {"1 мин", "2 мин", "5 мин"};
                for (int i = 0; i < 3; i++) text(canvas, labels[i], 1584 + i * 261, 448, 36, active == i ? 0xff22252a : 0xffeeeeee);
                text(canvas, "Индикатор записи", 1503, 549, 34, Color.WHITE);
                toggle(canvas, 2190, 516, RecorderOverlay.enabled(RecorderActivity.this));
                text(canvas, "Проверить обновления", 1503, 625, 34, updates.enabled() ? Color.WHITE : 0xffaeb7c2);
                text(canvas, versionLabel, 1503, 660, 24, 0xffaeb7c2);
                if (warning) {
                    String action = updates.action();
                    boolean hasAction = !action.isEmpty();
                    fitText(canvas, updates.status, 1503, 716, 27, hasAction ? 565 : 784, 0xffeeeeee);
                    fitLines(canvas, updates.detail, 1503, 757, 23, 784, 0xffaeb7c2);
                    if (hasAction) {
                        rect(canvas, 2085, 676, 202, 68, 34, updates.enabled() ? 0xffffe3cb : 0xff454b52);
                        paint.setTextSize(28);
                        // The text size is set before measuring, so the label is centred on x
                        // 2186, the middle of the 202-wide button at 2085.
                        text(canvas, action, 2186 - paint.measureText(action) / 2f, 719, 28, updates.enabled() ? 0xff22252a : 0xffaeb7c2);
                    }
                }
                text(canvas, "Поддержать автора  ›", 1503, supportY, 34, Color.WHITE);
            }

            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Every event is consumed so the view keeps receiving the gesture, but only ACTION_UP
            // acts. Coordinates are divided back into design units.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            float x = event.getX() / scale;
            float y = event.getY() / scale;
            if (settings) {
                boolean warning = !updates.status.isEmpty();
                // While settings are open, any tap outside the panel closes it. Inside the panel,
                // rows are matched from the bottom up.
                if (x >= 1455 && x <= 2335 && y >= 160 && y <= (warning ? 866 : 758)) {
                    // The support row begins at 682, or at 780 when the update warning adds its
                    // extra rows.
                    if (y >= (warning ? 780 : 682)) { showAuthorSupport(); return true; }
                    if (y >= 590) {
                        // Taps at 590..670 start an update check. Below 670, only the action
                        // button's box, shown with a warning, triggers act.
                        if (y <= 670) updates.check();
                        else if (warning && x >= 2085 && x <= 2287 && y <= 744) updates.act();
                        return true;
                    }
                    // Rows from 490 toggle the widget. Taps above 290 with x over 2100 flip the
                    // watermark, and taps below 390 pick a segment.
                    if (y >= 490) { toggleWidget(); return true; }
                    else if (y < 290 && x > 2100) mark = !mark;
                    else if (y > 390) {
                        // For example, x 1800 gives (1800 - 1503) / 261 = 1.1, truncated to 1,
                        // which sets 2 minutes. Taps in the row band 290..390 fall through to
                        // return without saving.
                        int index = (int) ((x - 1503) / 261);
                        if (index >= 0 && index < 3) minutes = (new int[]{1, 2, 5})[index];
                        else return true;
                    } else return true;
                    // Only the watermark and cycle-length branches reach this point, pushing the
                    // new values to the service.
                    saveOptions();
                } else { settings = false; invalidate(); }
                return true;
            }
            if (x >= 112 && x <= 208 && y >= 40 && y <= 136) { finish(); return true; }
            if (x >= 288 && x <= 384 && y >= 158 && y <= 254) {
                if (service != null) service.photo();
                return true;
            }
            if (x >= 113 && x <= 747 && y >= 932 && y <= 1054) { setRecording(); return true; }

            // The top pill is split at x 2155: the left part opens the album and the right part
            // opens settings.
            if (x >= 1897 && x < 2155 && y >= 48 && y <= 128) { showAlbum(false); return true; }
            if (x >= 2155 && x <= 2456 && y >= 48 && y <= 128) { settings = true; invalidate(); return true; }

            int selectedCamera = -1;
            // Each hotspot surrounds one lens icon drawn in onDraw: the front at top, below at
            // bottom, left, right and the group icon in the centre.
            if (x > 330 && x < 530 && y > 289 && y < 393) selectedCamera = 0;
            else if (x > 330 && x < 530 && y > 785 && y < 885) selectedCamera = 1;
            else if (x > 260 && x < 360 && y > 397 && y < 777) selectedCamera = 2;
            else if (x > 500 && x < 600 && y > 397 && y < 777) selectedCamera = 3;
            else if (x > 380 && x < 480 && y > 512 && y < 662) selectedCamera = 4;
            if (selectedCamera < 0)
                selectedCamera = CameraTap.select(selected, x, y, 796, 0, 1700, 1088);
            if (selectedCamera >= 0) { selected = selectedCamera; if (service != null) service.select(selectedCamera); invalidate(); }
            return true;
        }
    }

    TextView label(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        // Sizes are given in design units and converted to raw pixels, so the text scales with the
        // layout rather than with the system font setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        view.setTextColor(0xffeeeeee);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Places a view at design coordinates inside a FrameLayout, converting position and size with
     * px.
     */
    void place(FrameLayout root, View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(width), px(height));
        params.leftMargin = px(x);
        params.topMargin = px(y);
        root.addView(view, params);
    }

    /**
     * Builds a rounded solid background whose corner radius is scaled from design units.
     */
    Drawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        return drawable;
    }

    void showAlbum(boolean photo) { Gallery.show(this, photo); }

    /**
     * Nulling player after release keeps a second call from releasing it twice.
     */
    void releasePlayer() {
        if (album instanceof PlaybackView) ((PlaybackView) album).dispose();
        if (player != null) { player.release(); player = null; }
    }

    void closeAlbum() {
        releasePlayer();
        // Removing the album makes bindPreview report the preview as visible again and hand the
        // texture surface back to the service.
        if (album != null) { root.removeView(album); album = null; bindPreview(); }
    }

    void export(File source, boolean photo) {
        // The source is kept in a field because the destination only arrives later, in
        // onActivityResult under request code 72.
        exportSource = source;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(photo ? "image/png" : "video/mp2t")
                .putExtra(Intent.EXTRA_TITLE, source.getName());
        try { startActivityForResult(intent, 72); }
        catch (Exception ignored) { Toast.makeText(this, "Нет приложения выбора файла", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The update panel sees every result before the export check, since it may have launched
        // its own activity.
        if (updates != null) updates.activityResult(request, result);
        if (request == 72 && result == RESULT_OK && data != null && data.getData() != null && exportSource != null) {
            // The source is copied into a local variable because the field is cleared at the end
            // of this method, before the worker runs.
            File source = exportSource; Uri destination = data.getData();
            images.execute(() -> {
                String message;
                try (InputStream input = new FileInputStream(source); OutputStream output = getContentResolver().openOutputStream(destination)) {
                    if (output == null) throw new IOException("Нет доступа к файлу");
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    message = "Файл сохранён";
                } catch (Exception error) { message = "Не удалось сохранить: " + error.getMessage(); }
                final String shown = message;
                // The toast is posted to the UI thread because this runs on a pool thread.
                ui.post(() -> Toast.makeText(this, shown, Toast.LENGTH_LONG).show());
            });
        }
        // Cleared after every result, including cancels and unrelated requests, so a later result
        // cannot reuse a stale source.
        exportSource = null;
    }

    @Override public void onBackPressed() {
        // Back steps out one level at a time: from a playback view to the gallery of the same
        // kind, then out of the album, then out of settings, and finally out of the activity.
        if (album instanceof PlaybackView) showAlbum(((PlaybackView) album).photo);
        else if (album != null) closeAlbum();
        else if (settings) { settings = false; chrome.invalidate(); }
        else super.onBackPressed();
    }
}
