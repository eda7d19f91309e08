/*
 * Stand-in for the device's screen-capture grant under Robolectric, where
 * MediaProjectionManager.getMediaProjection returns null. An OK result with data gives a
 * MediaProjection over a plain in-memory projection; stop() on it ends capture and tells the
 * registered callbacks, as the system does. A cancelled result gives null, as on a device.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjectionManager.class)
public class ShadowProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        Context c = RuntimeEnvironment.getApplication();
        return new MediaProjection(c, screen(), c.getSystemService(DisplayManager.class));
    }

    /** The system side of one grant: its callbacks, and stop() telling them. */
    private static IMediaProjection screen() {
        List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
        Binder token = new Binder();
        return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (self, m, args) -> {
                    switch (m.getName()) {
                        case "start", "registerCallback" -> callbacks.add((IMediaProjectionCallback) args[0]);
                        case "unregisterCallback" -> callbacks.remove(args[0]);
                        case "stop" -> {
                            for (IMediaProjectionCallback cb : callbacks) cb.onStop();
                            callbacks.clear();
                        }
                        case "canProjectAudio", "canProjectVideo", "isValid" -> { return true; }
                        case "applyVirtualDisplayFlags" -> { return args[0]; }
                        case "asBinder" -> { return token; }
                        case "hashCode" -> { return System.identityHashCode(self); }
                        case "equals" -> { return self == args[0]; }
                        case "toString" -> { return "stub projection"; }
                        default -> { }
                    }
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(-1) : null;
                });
    }
}
