/*
 * Moves encoded video frames from the caller's thread to one background thread that writes them
 * into successive clip files taken from a ClipStore. offer() queues frames, the worker starts a
 * new file on the first keyframe after the set number of minutes, and each file that received
 * frames is handed to the store. close() sends an end marker and waits for the worker. Worker
 * errors are kept and rethrown by check(), offer() and close(). A static flag allows only one
 * instance to run until its worker has stopped.
 */
package dev.q05.upperdvr;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class EncodedClipWriter implements Closeable {
    static final long MAX_BYTES = 16L * 1024L * 1024L;
    /**
     * Set by the constructor and cleared only when the constructor throws or the worker exits, so
     * a new writer is refused while the previous one is still flushing.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();
    private final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(64);
    /**
     * Sentinel compared by identity in run(); it is never written.
     */
    private static final Frame END = new Frame(new byte[0], 0, false);
    private final AtomicLong queuedBytes = new AtomicLong();
    private final Thread worker;
    private TsWriter writer;
    static boolean active() {
        return ACTIVE.get();
    }

    private final ClipStore store;
    private File part;
    private volatile boolean closed;
    private volatile IOException failure;
    private long start = -1;
    volatile long frames;
    private long segmentFrames;
    volatile long clips;
    volatile int minutes;

    EncodedClipWriter(ClipStore store, int minutes) throws IOException {
        this.store = store;
        this.minutes = minutes;
        if (!ACTIVE.compareAndSet(false, true))
            throw new IOException("Предыдущая запись ещё завершается на SD-карте");
        try {
            this.part = store.next();
            this.writer = new TsWriter(part);
            this.worker = new Thread(this::run, "UpperDvrStorage");
            worker.start();
        } catch (IOException | RuntimeException e) {
            ACTIVE.set(false);
            throw e;
        }
    }

    void check() throws IOException {
        if (failure != null) throw failure;
    }

    void offer(byte[] data, long pts, boolean key) throws IOException {
        check();
        if (closed) throw new IOException("Запись уже закрыта");
        // Bytes are reserved first and given back if either the 16 MiB total or the 64-frame queue
        // is exceeded, so a slow card makes the caller throw instead of blocking.
        if (queuedBytes.addAndGet(data.length) > MAX_BYTES || !queue.offer(new Frame(data, pts, key))) {
            queuedBytes.addAndGet(-data.length);
            throw new IOException("SD-карта не успевает сохранять видео");
        }
    }

    private void run() {
        try {
            while (true) {
                Frame frame = queue.poll(200, TimeUnit.MILLISECONDS);
                if (frame == END) break;
                if (frame == null && closed) break;
                if (frame == null) continue;
                try {
                    // Frames before the first keyframe of a segment are dropped; the finally block
                    // still releases their bytes.
                    if (start < 0 && !frame.key) continue;
                    // The limit counts 60,000,000 pts units per minute, so with minutes = 3 a
                    // keyframe at start + 180,000,000 or later closes the file, and that keyframe
                    // opens the next one.
                    if (start >= 0 && frame.key && frame.pts - start >= minutes * 60_000_000L) {
                        finish();
                        part = store.next();
                        writer = new TsWriter(part);
                        start = -1;
                    }
                    if (start < 0) start = frame.pts;
                    // Timestamps are written relative to the segment's first keyframe, so each
                    // file starts at zero.
                    writer.frame(frame.data, frame.pts - start, frame.key);
                    segmentFrames++;
                    frames++;
                    // On every 100th frame the store is asked to keep its reserve; if that throws,
                    // the current file is finished first so its frames are kept.
                    if (frames % 100 == 0) {
                        try { store.maintainReserve(false); }
                        catch (IOException e) { finish(); throw e; }
                    }
                } finally {
                    queuedBytes.addAndGet(-frame.data.length);
                }
            }
            finish();
        } catch (Exception e) {
            failure = e instanceof IOException ? (IOException) e : new IOException("Ошибка сохранения видео", e);
            try { if (writer != null) writer.close(); } catch (Exception ignored) {}
        } finally {
            queue.clear();
            queuedBytes.set(0);
            // Runs on every exit path, so the static flag is released even after an error.
            ACTIVE.set(false);
        }
    }

    /**
     * Closes the current file, then either passes it to the store as a clip or deletes it when no
     * frame reached it; a second call does nothing because writer is null.
     */
    private void finish() throws IOException {
        if (writer == null) return;
        writer.close();
        writer = null;
        if (segmentFrames > 0) {
            store.complete(part);
            clips++;
        } else if (part.exists() && !part.delete()) {
            throw new IOException("Не удалось удалить пустой файл записи");
        }
        part = null; segmentFrames = 0;
    }

    @Override public void close() throws IOException {
        // A repeated close only rethrows any stored worker error.
        if (closed) { check(); return; }
        closed = true;
        try {
            check();
            // The end marker may wait up to 2 s for queue space and the worker up to 5 s; either
            // timeout throws while the worker may still be running and holding the static flag.
            if (!queue.offer(END, 2, TimeUnit.SECONDS)) throw new IOException("SD-карта не завершила запись");
            worker.join(5000);
            if (worker.isAlive()) throw new IOException("SD-карта не отвечает при завершении записи");
            check();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Завершение записи прервано", e);
        }
    }

    private static final class Frame {
        final byte[] data;
        final long pts;
        final boolean key;
        Frame(byte[] data, long pts, boolean key) { this.data = data; this.pts = pts; this.key = key; }
    }
}
