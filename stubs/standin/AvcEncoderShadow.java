/*
 * Stand-in for the head unit's hardware H.264 encoder behind MediaCodec (stubs/, not part of the
 * app; the device's codec cannot run here). Frames drawn onto its input Surface land in an
 * ImageReader of the configured size; each becomes one access unit in Annex B form, an IDR slice
 * at the configured key-frame interval or on a sync-frame request and a plain slice otherwise,
 * timed when the frame arrives. The output format carries SPS and PPS as csd-0 and csd-1. A slice
 * holds a 16 x 9 luma sample of its frame instead of a compressed picture, so players cannot show
 * it, while every container field around it is real.
 */
package standin;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class AvcEncoderShadow {
    private static final class Unit {
        final byte[] data; final long pts; final int flags;
        Unit(byte[] data, long pts, int flags) { this.data = data; this.pts = pts; this.flags = flags; }
    }

    private final LinkedBlockingQueue<Unit> output = new LinkedBlockingQueue<>();
    private final Map<Integer, ByteBuffer> outstanding = new ConcurrentHashMap<>();
    private int width, height, interval = 1, index, count;
    private long lastKey = -1, lastPts;
    private volatile boolean syncRequested;
    private boolean formatSent;
    private Unit next;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL))
            interval = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
    }

    @Implementation
    protected Surface createInputSurface() {
        thread = new HandlerThread("AvcEncoder");
        thread.start();
        handler = new Handler(thread.getLooper());
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        reader.setOnImageAvailableListener(this::encode, handler);
        return reader.getSurface();
    }

    @Implementation protected void start() {}

    @Implementation protected String getName() { return "stub.avc.encoder"; }

    private void encode(ImageReader source) {
        Image image = source.acquireNextImage();
        if (image == null) return;
        try {
            long pts = Math.max(System.nanoTime() / 1000, lastPts + 1);
            boolean key = lastKey < 0 || syncRequested || pts - lastKey >= interval * 1_000_000L;
            if (key) { lastKey = pts; syncRequested = false; }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            byte[] unit = new byte[6 + 16 * 9];
            unit[3] = 1;
            unit[4] = (byte) (key ? 0x65 : 0x41);
            unit[5] = (byte) (count++ % 255 + 1);
            for (int y = 0; y < 9; y++) for (int x = 0; x < 16; x++) {
                int at = (y * height / 9 + height / 18) * plane.getRowStride() + (x * width / 16 + width / 32) * plane.getPixelStride();
                int luma = ((pixels.get(at) & 0xff) * 77 + (pixels.get(at + 1) & 0xff) * 150 + (pixels.get(at + 2) & 0xff) * 29) >> 8;
                unit[6 + y * 16 + x] = (byte) Math.max(1, luma);
            }
            lastPts = pts;
            output.add(new Unit(unit, pts, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
        } finally {
            image.close();
        }
    }

    @Implementation
    protected void setParameters(Bundle params) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Queued behind the frames already handed to the encoder thread.
        handler.post(() -> output.add(new Unit(new byte[0], lastPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)));
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        try {
            if (next == null) next = output.poll(Math.max(0, timeoutUs), TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (next == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (!formatSent) {
            formatSent = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        info.set(0, next.data.length, next.pts, next.flags);
        outstanding.put(++index, ByteBuffer.wrap(next.data));
        next = null;
        return index;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Baseline profile, level 3.1, with the picture size in macroblocks.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 66, 0, 31, (byte) (width / 16), (byte) (height / 16)}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        return format;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) { return outstanding.get(index); }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) { outstanding.remove(index); }

    @Implementation
    protected void stop() { if (thread != null) thread.quitSafely(); }

    @Implementation
    protected void release() {
        stop();
        if (reader != null) reader.close();
        reader = null;
    }
}
