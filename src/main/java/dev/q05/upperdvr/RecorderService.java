/*
 * Foreground service that owns the recording engine. One engine thread connects EvsClient to the
 * car's EVS service, has the camera mosaic drawn into an ImageReader, shows the chosen camera on
 * the preview surface and, while recording is requested, draws every frame (with the optional
 * watermark) into VideoEncoder's input surface, whose clips go through EncodedClipWriter and
 * TsWriter into ClipStore. NativeRecordingGate hands recording over from the built-in recorder and
 * back. Every change is reported to the listeners and to RecorderOverlay on the main thread.
 */
package dev.q05.upperdvr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RecorderService extends Service {
    /**
     * onStartCommand turns this intent action into a recording request, and launchAutomatically
     * sends it.
     */
    static final String AUTO = "dev.q05.upperdvr.AUTO_RECORD";
    /**
     * This is the size of the EVS mosaic read from the ImageReader and of every recorded frame.
     * Each of the four camera quadrants is half of each side, 640×360.
     */
    static final int WIDTH = 1280, HEIGHT = 720;
    /**
     * onCreate sets this once the engine handler exists, and onDestroy clears it first. The static
     * updateReady uses it to reach the live engine thread, or treats a missing service as ready.
     */
    private static volatile RecorderService running;

    interface Listener { void changed(); }

    final class LocalBinder extends Binder {
        RecorderService service() { return RecorderService.this; }
    }

    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * It is raised on the engine thread after each successful connection to the EVS service.
     */
    volatile int engineVersion;
    /**
     * This is what the user or the AUTO intent asked for, and tick measures the engine against it.
     * Every recording failure clears it, so tick does not start again on its own.
     */
    volatile boolean requested;
    volatile String status = "";
    private volatile RecordingStatus.State state = RecordingStatus.State.OFF;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One shared Runnable is used so that removeCallbacks in tick can find and replace a pending
     * tick.
     */
    private final Runnable ticker = this::tick;
    private HandlerThread thread;
    private Handler work;
    private RecorderOverlay overlay;
    private SharedPreferences settings;
    /**
     * When power_paused changes, tick runs at once on the engine thread. Without this it would
     * wait for the next one-second tick, and that tick chain only runs while recording is
     * requested.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener power = (prefs, key) -> {
        if ("power_paused".equals(key)) work.post(ticker);
    };

    // Engine state, touched only on the engine thread.
    private EvsClient evs;
    private NativeRecordingGate gate;
    private ImageReader reader;
    private volatile VideoEncoder encoder;
    private Surface previewSurface;
    private int previewWidth, previewHeight;
    private volatile boolean previewShown = true, watermark;
    /**
     * A camera value of 4 selects the whole mosaic in draw. minutes is the length value handed to
     * each new VideoEncoder.
     */
    private volatile int camera = 4, minutes;
    /**
     * This holds the latest mosaic copied from the ImageReader. Its width is the buffer's row
     * stride in pixels, which can be larger than WIDTH.
     */
    private Bitmap frame;
    /**
     * SimpleDateFormat is not thread-safe, so this instance is used only in frame on the engine
     * thread.
     */
    private final SimpleDateFormat stamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
    /**
     * These are the millisecond times of the last frame per feed, which tick passes to
     * CameraFreshness. They stay 0 until the first frame arrives.
     */
    private long front, rear, handling;

    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("dvr", MODE_PRIVATE);
    }

    /** Starts the service recording unless the head unit's power status has paused it. */
    static void launchAutomatically(Context context, String reason) {
        if (settings(context).getBoolean("power_paused", false)) return;
        Log.i("Q05Dvr", "AUTO_RECORD " + reason);
        context.startForegroundService(new Intent(context, RecorderService.class).setAction(AUTO));
    }

    /**
     * Polled before an update installs: while AppUpdates reports an installation the engine stops
     * recording, and this is true once no encoder runs and every clip file is closed.
     */
    static boolean updateReady() {
        // Posting the tick lets the engine see AppUpdates.installing and stop the encoder. The
        // caller keeps polling until the check below passes.
        RecorderService service = running;
        if (service != null) service.work.post(service.ticker);
        return (service == null || service.encoder == null) && !EncodedClipWriter.active();
    }

    @Override public void onCreate() {
        super.onCreate();
        settings = settings(this);
        watermark = settings.getBoolean("watermark", true);
        minutes = settings.getInt("minutes", 1);
        overlay = new RecorderOverlay(this);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("dvr", "Регистратор", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "dvr")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Регистратор").build();
        // startForeground must follow startForegroundService promptly, so it comes before the
        // engine thread and the EVS connection are set up.
        startForeground(1, notification);
        thread = new HandlerThread("UpperDvrEngine");
        thread.start();
        work = new Handler(thread.getLooper());
        settings.registerOnSharedPreferenceChangeListener(power);
        // The instance is published only after work exists, because updateReady posts to it.
        running = this;
        work.post(this::startEngine);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A sticky restart delivers a null intent, and a null intent does not request recording.
        if (intent != null && AUTO.equals(intent.getAction())) record(true);
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        running = null;
        settings.unregisterOnSharedPreferenceChangeListener(power);
        requested = false;
        // The cleanup is posted before quitSafely, which still runs messages that are already due.
        // So the encoder closes, the built-in recorder gets recording back through stopRecording,
        // and the reader and EVS client are released on the engine thread. Delayed ticks and
        // connection retries are dropped.
        work.post(() -> {
            stopRecording();
            if (reader != null) reader.close();
            if (evs != null) evs.close();
            evs = null;
        });
        thread.quitSafely();
        overlay.hide();
        super.onDestroy();
    }

    RecordingStatus.State state() { return state; }

    File root() { return StorageRoots.find(this); }

    void select(int index) { camera = index; work.post(this::render); }

    void previewVisible(boolean visible) { previewShown = visible; changed(); }

    void preview(Surface surface, int width, int height) {
        work.post(() -> {
            // A surface is released only when a different one replaces it, so passing the same
            // surface again keeps it.
            if (previewSurface != null && previewSurface != surface) previewSurface.release();
            previewSurface = surface;
            previewWidth = width;
            previewHeight = height;
            render();
        });
        changed();
    }

    void record(boolean on) {
        requested = on;
        work.post(ticker);
        changed();
    }

    void options(boolean mark, int length) {
        watermark = mark;
        minutes = length;
        settings.edit().putBoolean("watermark", mark).putInt("minutes", length).apply();
        VideoEncoder current = encoder;
        // A running encoder also takes the new length, so the change is not held back for the next
        // encoder.
        if (current != null) current.minutes = length;
    }

    /** Saves the last camera frame as a PNG in the photo folder that the album lists. */
    void photo() {
        // This runs on the engine thread, which owns frame, so the bitmap cannot be replaced while
        // it is being copied.
        work.post(() -> {
            try {
                if (frame == null) throw new IOException("Нет кадра с камер");
                ClipStore store = new ClipStore(root());
                if (!store.photos.isDirectory() && !store.photos.mkdirs()) throw new IOException("Нет доступа к каталогу фото");
                File file = new File(store.photos, ClipStore.PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".png");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    // Cropping to WIDTH×HEIGHT removes any row padding that the stride added on
                    // the right.
                    Bitmap.createBitmap(frame, 0, 0, WIDTH, HEIGHT).compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                status = "Фото сохранено";
                Log.i("Q05Dvr", "PHOTO " + file);
            } catch (Exception e) {
                status = "Фото не сохранено: " + e.getMessage();
            }
            changed();
        });
    }

    private void startEngine() {
        try {
            evs = new EvsClient((command, code, data) -> Log.i("Q05Dvr", "EVS " + command + " status=" + code));
            evs.connect(getPackageName());
            gate = new NativeRecordingGate(this, evs);
            // A journal left by an earlier process means the built-in recorder still waits to be
            // switched back on.
            gate.restore();
            // Three buffers let EVS queue frames while frame() handles one. The listener runs on
            // work, so all frame handling stays on the engine thread.
            reader = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 3);
            reader.setOnImageAvailableListener(this::frame, work);
            // EVS draws the camera mosaic into the reader's surface; the preview is drawn
            // separately from the copied frame.
            evs.preview(reader.getSurface());
            engineVersion++;
            status = "Камеры подключены";
            // A request that arrived before the connection, such as the AUTO intent, starts
            // recording here.
            tick();
        } catch (Exception e) {
            Log.e("Q05Dvr", "Engine", e);
            // The half-open client is closed and dropped, so tick reports WAITING while evs is
            // null. The connection attempt repeats every 3 s until it succeeds.
            if (evs != null) evs.close();
            evs = null;
            fail("Нет связи с камерами: " + e.getMessage());
            work.postDelayed(this::startEngine, 3000);
        }
    }

    private void frame(ImageReader source) {
        Image image = source.acquireNextImage();
        if (image == null) return;
        try {
            Image.Plane[] planes = image.getPlanes();
            if (planes != null && planes.length > 0) {
                // This gives the pixels per row including padding. For example, a row stride of
                // 5120 bytes with 4-byte RGBA pixels gives 1280, and a padded stride of 5376 gives
                // 1344. The bitmap takes that width so that copyPixelsFromBuffer matches the
                // buffer row for row.
                int stride = planes[0].getRowStride() / planes[0].getPixelStride();
                if (frame == null || frame.getWidth() != stride)
                    frame = Bitmap.createBitmap(stride, HEIGHT, Bitmap.Config.ARGB_8888);
                frame.copyPixelsFromBuffer(planes[0].getBuffer());
            }
        } finally {
            // The image goes back to the reader even when copying throws; otherwise the reader's
            // three buffers would run out.
            image.close();
        }
        // The mosaic carries the front, rear and handling cameras together.
        front = rear = handling = System.currentTimeMillis();
        evs.framesReceived();
        // The preview is redrawn on every frame, whether or not recording is on.
        render();
        VideoEncoder current = encoder;
        if (current == null) return;
        try {
            // Frames reach the encoder's surface only while an encoder is set, and tick is what
            // creates and clears it.
            Canvas canvas = current.input.lockHardwareCanvas();
            try {
                // The recording always gets the whole mosaic, whichever camera the preview shows.
                draw(canvas, 4, WIDTH, HEIGHT);
                if (watermark) {
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(28);
                    // The timestamp's baseline sits 24 px above the bottom edge and 24 px from the
                    // left.
                    canvas.drawText(stamp.format(new Date()), 24, HEIGHT - 24, paint);
                }
            } finally {
                // Posting in finally keeps the surface from staying locked when drawing throws.
                current.input.unlockCanvasAndPost(canvas);
            }
            current.drain(false);
        } catch (Exception e) {
            Log.e("Q05Dvr", "Recording", e);
            // The request is cleared before stopping, so the next tick does not start a new
            // encoder right away.
            requested = false;
            stopRecording();
            fail(e.getMessage());
        }
    }

    /** Draws the whole mosaic (4) or one of its quadrants (0-3) over the given size. */
    private void draw(Canvas canvas, int view, int width, int height) {
        // Until the first frame arrives, the target is left black.
        canvas.drawColor(Color.BLACK);
        if (frame == null) return;
        int w = WIDTH / 2, h = HEIGHT / 2;
        // The quadrant's origin is (view % 2, view / 2) in half-sizes. For example, view 3 gives
        // Rect(640, 360, 1280, 720), the bottom-right quarter, and view 0 gives the top-left one.
        // The source is then scaled to width × height.
        Rect source = view == 4 ? new Rect(0, 0, WIDTH, HEIGHT)
                : new Rect((view % 2) * w, (view / 2) * h, (view % 2) * w + w, (view / 2) * h + h);
        canvas.drawBitmap(frame, source, new Rect(0, 0, width, height), paint);
    }

    private void render() {
        // Drawing is skipped while no surface is set, the preview is hidden, or the surface is no
        // longer valid.
        if (previewSurface == null || !previewShown || !previewSurface.isValid()) return;
        try {
            Canvas canvas = previewSurface.lockCanvas(null);
            try { draw(canvas, camera, previewWidth, previewHeight); }
            finally { previewSurface.unlockCanvasAndPost(canvas); }
        } catch (RuntimeException e) {
            Log.w("Q05Dvr", "Preview unavailable", e);
        }
    }

    /** Brings recording in line with the request, the power pause, updates and the camera feeds. */
    private void tick() {
        boolean paused = settings.getBoolean("power_paused", false);
        boolean fresh = CameraFreshness.all(System.currentTimeMillis(), front, rear, handling);
        // A running encoder is stopped first whenever the request is withdrawn, power has paused
        // recording, or an update is installing.
        if (encoder != null && (!requested || paused || AppUpdates.installing())) stopRecording();
        RecordingStatus.State next;
        // The checks run in this order. Without a request, an ERROR state stays so its message
        // remains, and otherwise the state is OFF. Next comes SLEEP while paused, then WAITING
        // while a feed is stale or EVS is not connected. Otherwise the state is RECORDING if an
        // encoder runs or starts.
        if (!requested) next = state == RecordingStatus.State.ERROR ? state : RecordingStatus.State.OFF;
        else if (paused) next = RecordingStatus.State.SLEEP;
        else if (!fresh || evs == null) next = RecordingStatus.State.WAITING;
        else if (encoder != null || startRecording()) next = RecordingStatus.State.RECORDING;
        else return;
        // The waiting message is rewritten on every tick, even while the state stays WAITING.
        if (next == RecordingStatus.State.WAITING && requested) status = "Ожидание кадров с камер";
        if (next != state) {
            state = next;
            if (next == RecordingStatus.State.OFF) status = "Запись остановлена";
            if (next == RecordingStatus.State.SLEEP) status = "Запись приостановлена";
            changed();
        }
        if (requested) {
            // Removing the pending tick first keeps a single one-second chain, even when record,
            // the power listener or updateReady post extra ticks.
            work.removeCallbacks(ticker);
            work.postDelayed(ticker, 1000);
        }
    }

    private boolean startRecording() {
        // No new encoder starts while an update is installing.
        if (AppUpdates.installing()) return false;
        try {
            ClipStore store = new ClipStore(root());
            // A demo build leaves the built-in recorder running.
            if (!BuildMode.DEMO) gate.acquire();
            encoder = new VideoEncoder(store, minutes, WIDTH, HEIGHT);
            status = "";
            return true;
        } catch (Exception e) {
            Log.e("Q05Dvr", "Start", e);
            // A failure clears the request and gives recording back to the built-in recorder,
            // because acquire may already have taken it.
            requested = false;
            restoreNative();
            fail(e.getMessage());
            return false;
        }
    }

    private void stopRecording() {
        VideoEncoder current = encoder;
        if (current == null) return;
        // The field is cleared before close, so the engine is left with no encoder even when close
        // throws. The close error is kept in status.
        encoder = null;
        try { current.close(); }
        catch (Exception e) { Log.e("Q05Dvr", "Stop", e); status = "Ролик не завершён: " + e.getMessage(); }
        Log.i("Q05Dvr", "STOP frames=" + current.frames);
        // This runs even when close failed, so the built-in recorder always gets recording back.
        restoreNative();
    }

    private void restoreNative() {
        // gate is null when the engine never connected.
        try { if (gate != null) gate.restore(); }
        catch (Exception e) { Log.e("Q05Dvr", "Restore", e); status = e.getMessage(); }
    }

    private void fail(String message) {
        state = RecordingStatus.State.ERROR;
        status = message == null ? "Ошибка записи" : message;
        changed();
    }

    private void changed() {
        // Listeners and the overlay run only on the main thread. The list is copy-on-write, so it
        // can change while it is being iterated.
        main.post(() -> {
            for (Listener listener : listeners) listener.changed();
            overlay.update(state, previewSurface != null && previewShown);
        });
    }
}
