/*
 * Stand-in for the car's EVS binder service "ca.evs.app.service" (stubs/, not part of the app), the
 * head unit's camera host. install() registers it in Robolectric's ServiceManager. Transaction 1
 * registers a client's callback binder and answers with the caller's PID, 2 unregisters it, and 5
 * carries a numbered command. The built-in recorder is a small state of its own: 1010, 1026 and
 * 1021 read whether it records, its watermark and its voice setting, 1002 stops it and 1001 starts
 * it with the watermark and voice bytes and the options sent. 1007 draws a four-camera mosaic into
 * the Surface it is sent, about 25 times a second, until 1008. Each answer goes back through the
 * callback (code 2) with the command, the request id, status 200 and the values.
 */
package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.view.Surface;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class EvsService extends Binder implements IInterface {
    static final String NAME = "ca.evs.app.service";
    static final String DESCRIPTOR = "com.changan.evs.ipc.IEvsService";
    static final String CALLBACK = "com.changan.evs.ipc.IEvsServiceCallback";
    public volatile boolean recording = true, watermark = true, voice;
    public volatile List<String> recordingOptions = new ArrayList<>();
    public volatile int frames;
    public volatile String client;
    private volatile IBinder callback;
    private volatile Thread drawer;

    public static EvsService install() throws Exception {
        EvsService service = new EvsService();
        ShadowServiceManager.addBinderService(NAME, IInterface.class, service);
        // Robolectric wraps a registered interface in a Binder of its own; this service answers
        // transactions itself, so it takes that Binder's place.
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        Object entry = ((Map<?, ?>) services.get(null)).get(NAME);
        Field cached = entry.getClass().getDeclaredField("cachedBinder");
        cached.setAccessible(true);
        cached.set(entry, service);
        return service;
    }

    @Override public IBinder asBinder() { return this; }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            client = data.readString();
            callback = data.readStrongBinder();
            reply.writeNoException();
            reply.writeInt(Binder.getCallingPid());
            return true;
        }
        if (code == 2) {
            stopFrames();
            callback = null;
            reply.writeNoException();
            return true;
        }
        if (code != 5) return false;
        data.readInt();
        int command = data.readInt();
        data.readLong();
        int request = data.readInt();
        data.readInt();
        List<Surface> surfaces = data.createTypedArrayList(Surface.CREATOR);
        data.createIntArray();
        data.createLongArray();
        byte[] payload = data.createByteArray();
        data.createDoubleArray();
        List<String> options = data.createStringArrayList();
        data.readInt();
        reply.writeNoException();
        byte[] values;
        switch (command) {
            case 1010: values = new byte[] {flag(recording)}; break;
            case 1026: values = new byte[] {flag(watermark)}; break;
            case 1021: values = new byte[] {flag(voice)}; break;
            case 1002: recording = false; values = new byte[] {0}; break;
            case 1001:
                watermark = payload.length > 0 && payload[0] == 1;
                voice = payload.length > 1 && payload[1] == 1;
                recordingOptions = options;
                recording = true;
                values = new byte[] {1};
                break;
            case 1007:
                startFrames(SurfaceParcelShadow.sender(surfaces.get(0)));
                values = new byte[] {1, payload.length > 0 ? payload[0] : 0};
                break;
            case 1008: stopFrames(); values = new byte[] {0}; break;
            default: answer(command, request, 400, new byte[0]); return true;
        }
        answer(command, request, 200, values);
        return true;
    }

    private static byte flag(boolean on) { return (byte) (on ? 1 : 0); }

    private void answer(int command, int request, int status, byte[] values) {
        IBinder target = callback;
        if (target == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK);
            data.writeInt(1); data.writeInt(command); data.writeLong(System.currentTimeMillis());
            data.writeInt(request); data.writeInt(status);
            data.writeTypedList(Collections.<Surface>emptyList());
            data.writeIntArray(new int[0]); data.writeLongArray(new long[0]);
            data.writeByteArray(values); data.writeDoubleArray(new double[0]);
            data.writeStringList(Collections.emptyList());
            target.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally { data.recycle(); }
    }

    private synchronized void startFrames(Surface surface) {
        stopFrames();
        Thread thread = new Thread(() -> draw(surface), "EvsFrames");
        drawer = thread;
        thread.start();
    }

    private synchronized void stopFrames() {
        Thread thread = drawer;
        drawer = null;
        if (thread == null) return;
        thread.interrupt();
        try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Front, rear, left and right camera in the four quadrants, with a bar that moves each frame. */
    private void draw(Surface surface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colours = {0xFF3060A0, 0xFF806030, 0xFF307040, 0xFF703060};
        String[] names = {"FRONT", "REAR", "LEFT", "RIGHT"};
        while (drawer == Thread.currentThread() && surface.isValid()) {
            try {
                Canvas canvas = surface.lockHardwareCanvas();
                try {
                    int w = canvas.getWidth() / 2, h = canvas.getHeight() / 2;
                    for (int i = 0; i < 4; i++) {
                        int x = (i % 2) * w, y = (i / 2) * h;
                        paint.setColor(colours[i]);
                        canvas.drawRect(x, y, x + w, y + h, paint);
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(h / 6f);
                        canvas.drawText(names[i], x + w / 10f, y + h / 4f, paint);
                        canvas.drawRect(x + (frames * 8) % w, y + h - h / 8f, x + (frames * 8) % w + w / 10f, y + h, paint);
                    }
                } finally {
                    surface.unlockCanvasAndPost(canvas);
                }
                frames++;
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                return; // the Surface was released
            }
        }
    }
}
