/*
 * Talks to a system binder service through hand-built Parcels. connect() registers a callback
 * binder, preview() and command() send numbered requests, and the callback binder receives the
 * replies. command() blocks on a per-request latch until the callback finds its entry by request
 * id and command. Preview replies are tracked separately to decide whether close() must send a
 * stop command before unregistering. Replies for 1007 or 1008 that no caller is waiting for go to
 * the Listener.
 */
package dev.q05.upperdvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class EvsClient {
    static final String DESCRIPTOR = "com.changan.evs.ipc.IEvsService";
    static final String CALLBACK = "com.changan.evs.ipc.IEvsServiceCallback";
    /**
     * Receives 1007 and 1008 replies that no command() call is waiting for; it is called from the
     * binder thread that runs the callback.
     */
    interface Listener { void result(int command, int status, byte[] data); }
    private final Listener listener;
    private IBinder service;
    private final AtomicInteger request = new AtomicInteger();
    private final CountDownLatch previewReply = new CountDownLatch(1);
    private volatile boolean requested;
    /**
     * Request id of the last preview(), compared with incoming replies to recognise its answer.
     */
    private int previewRequest;
    private volatile boolean receivedFrames;
    /**
     * Set from the preview reply: true only for status 200 with a second payload byte of 4, the
     * same value preview() sends.
     */
    private volatile boolean ownsPreview;

    /**
     * One outstanding command(), keyed by its request id in pending. status and values are written
     * before the latch is released, so the waiting thread sees them.
     */
    private static final class Pending {
        final int command;
        final CountDownLatch ready = new CountDownLatch(1);
        int status;
        byte[] values;
        Pending(int command) { this.command = command; }
    }
    private final ConcurrentHashMap<Integer, Pending> pending = new ConcurrentHashMap<>();

    EvsClient(Listener listener) { this.listener = listener; }

    void connect(String serial) throws Exception {
        Class<?> manager = Class.forName("android.os.ServiceManager");
        // ServiceManager is a hidden platform class, so it is reached through reflection; a null
        // result means no service is registered under that name.
        service = (IBinder) manager.getMethod("getService", String.class).invoke(null, "ca.evs.app.service");
        if (service == null) throw new IllegalStateException("EVS service unavailable");
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(serial);
            data.writeStrongBinder(callback);
            // Transaction 1 registers the interface token, the serial, then the callback binder;
            // Parcels are read positionally, so this order must match the service's.
            if (!service.transact(1, data, reply, 0)) throw new IllegalStateException("EVS registration unavailable");
            reply.readException();
            int result = reply.readInt();
            Log.i("Q05Dvr", "EVS registration=" + result);
            // A successful registration answers with our own PID.
            if (result != android.os.Process.myPid())
                throw new IllegalStateException("EVS registration=" + result);
        } finally { data.recycle(); reply.recycle(); }
    }

    void preview(Surface surface) throws Exception {
        // The request id is stored before sending so an early reply can already be matched;
        // requested tells close() to wait for that reply.
        previewRequest = request.incrementAndGet();
        requested = true;
        send(previewRequest, 1007, surface, new byte[] {4},
                Collections.emptyList());
    }

    private void send(int command, Surface surface, byte[] payload) throws Exception {
        send(request.incrementAndGet(), command, surface, payload, Collections.emptyList());
    }

    private void send(int id, int command, Surface surface, byte[] payload, List<String> options) throws Exception {
        // Only the DVR-related commands may be sent to EVS.
        if (command != 1007 && command != 1008
                && command != 1001
                && command != 1002
                && command != 1010
                && command != 1021
                && command != 1026)
            throw new IllegalArgumentException("DVR-only command allowlist");
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Fixed positional layout for transaction 5, mirrored by the callback's reader: a
            // leading 1, the command, a timestamp, the request id, a 0, typed surfaces and empty
            // arrays, the payload, the options and a trailing int.
            data.writeInt(1); data.writeInt(command); data.writeLong(System.currentTimeMillis());
            data.writeInt(id); data.writeInt(0);
            data.writeTypedList(surface == null ? Collections.emptyList() : Collections.singletonList(surface));
            data.writeIntArray(new int[0]); data.writeLongArray(new long[0]);
            data.writeByteArray(payload); data.writeDoubleArray(new double[0]);
            data.writeStringList(options); data.writeInt(3000);
            if (!service.transact(5, data, reply, 0)) throw new IllegalStateException("EVS send unavailable");
            reply.readException();
        } finally { data.recycle(); reply.recycle(); }
    }

    byte[] command(int command, byte[] payload, List<String> options) throws Exception {
        int id = request.incrementAndGet();
        // Registered before sending so a reply that arrives before await() still finds its entry;
        // finally removes it on success, timeout or rejection.
        Pending response = new Pending(command);
        pending.put(id, response);
        try {
            send(id, command, null, payload, options);
            // Waits at most 4 s; only status 200 counts as success, and the returned payload may
            // be null.
            if (!response.ready.await(4, TimeUnit.SECONDS))
                throw new IOException("Штатный регистратор не ответил: " + command);
            if (response.status != 200)
                throw new IOException("Штатный регистратор отклонил команду " + command
                        + ": " + response.status);
            return response.values;
        } finally { pending.remove(id); }
    }

    boolean query(int command) throws Exception {
        byte[] values = command(command, new byte[0], Collections.emptyList());
        // Only a first byte of 0 or 1 is accepted, so a null or empty payload or any other value
        // throws rather than reading as false.
        if (values == null || values.length < 1 || values[0] != 0 && values[0] != 1)
            throw new IOException("Неизвестное состояние штатного регистратора");
        return values[0] == 1;
    }

    void framesReceived() { receivedFrames = true; }

    void close() {
        if (service == null) return;
        try {
            if (requested) {
                // Waits up to 3.5 s for the preview reply, then stops preview with 1008 only if
                // frames arrived or the reply granted it; errors are logged so unregistering below
                // still runs.
                previewReply.await(3500, TimeUnit.MILLISECONDS);
                if (receivedFrames || ownsPreview) command(1008, new byte[0], Collections.emptyList());
            }
        } catch (Exception e) { Log.e("Q05Dvr", "EVS preview stop", e); }
        requested = false;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // Transaction 2 unregisters; service is cleared in finally, so a later close() returns at
        // once.
        try { data.writeInterfaceToken(DESCRIPTOR); service.transact(2, data, reply, 0); reply.readException(); }
        catch (Exception e) { Log.e("Q05Dvr", "EVS unregister", e); }
        finally { data.recycle(); reply.recycle(); service = null; }
    }

    private final Binder callback = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query with the callback interface name so the service can
            // identify this binder.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString(CALLBACK);
                return true;
            }
            if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(CALLBACK);
            // A leading 0 means no response body; otherwise fields are read in the order send()
            // writes them, and unused ones are read only to advance the Parcel.
            if (data.readInt() != 0) {
                int command = data.readInt(); data.readLong(); int requestId = data.readInt(), status = data.readInt();
                List<Surface> surfaces = data.createTypedArrayList(Surface.CREATOR);
                data.createIntArray(); data.createLongArray();
                byte[] values = data.createByteArray(); data.createDoubleArray(); data.createStringArrayList();
                // Surfaces in a reply are released at once because none are used.
                if (surfaces != null) for (Surface s : surfaces) if (s != null) s.release();
                Log.i("Q05Dvr", "EVS response id=" + command + " status=" + status + " request=" + requestId
                        + " bytes=" + Arrays.toString(values));
                // The preview reply is recognised by callback code 2, command 1007 and the stored
                // preview request id; it also reaches the listener below because preview requests
                // are never put in pending.
                if (code == 2 && command == 1007 && requestId == previewRequest) {
                    ownsPreview = status == 200 && values != null && values.length >= 2
                            && values[1] == 4;
                    previewReply.countDown();
                }
                Pending waiting = pending.get(requestId);
                if (code == 2 && waiting != null && waiting.command == command) {
                    waiting.status = status;
                    waiting.values = values;
                    waiting.ready.countDown();
                } else if (command == 1007 || command == 1008)
                    listener.result(command, status, values);
            }
            return true;
        }
    };
}
