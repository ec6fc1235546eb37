package dev.q05.upperdvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Private, bounded, single-worker thumbnail loading for album navigation. */
final class Thumbnails {
    private static final int MAX_DISK_BYTES = 48 * 1024 * 1024;
    private static final int MAX_DISK_FILES = 512;
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), runnable -> new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "DvrThumbnails"), new ThreadPoolExecutor.DiscardOldestPolicy());
    private static final class Request {
        volatile boolean cancelled;
    }
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private final BooleanSupplier active;
    private final Set<Request> requests = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final File cache;
    private volatile boolean closed;
    private static int writes;

    Thumbnails(Context context, BooleanSupplier active) {
        cache = new File(context.getCacheDir(), "album-thumbnails-v1");
        this.active = active;
    }

    static String key(File file, long length, long modified) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((file.getAbsolutePath() + "\n" + length + "\n" + modified)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void unbind(ImageView view) {
        Object current = view.getTag();
        if (current instanceof Request) ((Request) current).cancelled = true;
        view.setTag(null);
        view.setImageDrawable(null);
    }

    void bind(ImageView view, File source, String key, boolean image, Consumer<Boolean> done) {
        unbind(view);
        Request request = new Request();
        view.setTag(request);
        Bitmap cached = MEMORY.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            done.accept(true);
            Log.d("Q05Album", "THUMB source=MEMORY");
            return;
        }
        requests.add(request);
        WORK.getQueue().removeIf(runnable -> runnable instanceof Job && ((Job) runnable).request.cancelled);
        WORK.execute(new Job(request, () -> {
            long started = SystemClock.elapsedRealtime();
            String sourceName = "DISK";
            Bitmap output = null;
            try {
                if (closed || request.cancelled) return;
                File pooled = new File(cache, key + ".jpg");
                if (pooled.isFile()) output = decode(pooled);
                if (output == null) {
                    if (image) {
                        output = decode(source);
                        sourceName = "PHOTO";
                    } else {
                        File companion = new File(source.getParentFile(),
                                source.getName().replace(".ts", ".png"));
                        if (companion.isFile()) {
                            output = decode(companion);
                            sourceName = "PAIRED";
                        }
                        if (output == null) {
                            sourceName = "VIDEO";
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(source.getPath());
                                output = retriever.getScaledFrameAtTime(0,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 384, 216);
                            } finally { retriever.release(); }
                        }
                    }
                    if (output != null) save(pooled, output);
                }
                if (output != null) MEMORY.put(key, output);
            } catch (Exception e) {
                Log.d("Q05Album", "Thumbnail unavailable: " + e.getClass().getSimpleName());
            } finally {
                requests.remove(request);
            }
            Log.d("Q05Album", "THUMB source=" + sourceName + " ms="
                    + (SystemClock.elapsedRealtime() - started) + " ready=" + (output != null));
            Bitmap bitmap = output;
            UI.post(() -> {
                if (!closed && !request.cancelled && active.getAsBoolean() && view.getTag() == request) {
                    if (bitmap != null) view.setImageBitmap(bitmap);
                    done.accept(bitmap != null);
                }
            });
        }));
    }

    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sample = 1;
        while (bounds.outWidth / sample > 768 || bounds.outHeight / sample > 432) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap sampled = BitmapFactory.decodeFile(file.getPath(), options);
        if (sampled == null) return null;
        float ratio = Math.min(1f, Math.min(384f / sampled.getWidth(), 216f / sampled.getHeight()));
        if (ratio >= 1f) return sampled;
        Bitmap exact = Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * ratio)),
                Math.max(1, Math.round(sampled.getHeight() * ratio)), true);
        if (exact != sampled) sampled.recycle();
        return exact;
    }

    private void save(File destination, Bitmap bitmap) {
        File temporary = null;
        try {
            if (!cache.isDirectory() && !cache.mkdirs()) return;
            temporary = File.createTempFile("thumb-", ".tmp", cache);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)) return;
            }
            if (!temporary.renameTo(destination)) return;
            if (++writes % 16 == 1) trim();
        } catch (IOException e) {
            // Disk caching is best effort.
        } finally {
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    private void trim() {
        File[] files = cache.listFiles((directory, name) -> name.endsWith(".jpg"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) total += file.length();
        for (int index = 0; index < files.length && (total > MAX_DISK_BYTES
                || files.length - index > MAX_DISK_FILES); index++) {
            long length = files[index].length();
            if (files[index].delete()) total -= length;
        }
    }

    void close() {
        closed = true;
        for (Request request : requests) request.cancelled = true;
        requests.clear();
    }

    private static final class Job implements Runnable {
        final Request request;
        final Runnable action;

        Job(Request request, Runnable action) {
            this.request = request;
            this.action = action;
        }

        @Override
        public void run() { action.run(); }
    }
}
