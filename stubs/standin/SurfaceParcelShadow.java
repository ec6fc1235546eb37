/*
 * Stand-in for the platform's binder transfer of a Surface (stubs/, not part of the app). Under
 * Robolectric's native graphics a Surface written to a Parcel arrives empty, so a service in the
 * same process could not draw into a Surface that a client sends it. This shadow writes a key for
 * the sent Surface, and sender() gives the receiving side that Surface back, as a real transfer
 * hands over the same buffer queue.
 */
package standin;

import android.os.Parcel;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = Surface.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class SurfaceParcelShadow extends ShadowNativeSurface {
    private static final Map<Integer, Surface> SENT = new ConcurrentHashMap<>();
    @RealObject private Surface self;
    private Surface sender;

    /** The Surface that the given one was read from a Parcel for, or the Surface itself. */
    public static Surface sender(Surface received) {
        Surface sender = ((SurfaceParcelShadow) Shadow.extract(received)).sender;
        return sender == null ? received : sender;
    }

    @Implementation
    public void writeToParcel(Parcel dest, int flags) {
        int key = System.identityHashCode(self);
        SENT.put(key, self);
        dest.writeInt(key);
    }

    @Implementation
    public void readFromParcel(Parcel source) {
        sender = SENT.get(source.readInt());
    }
}
