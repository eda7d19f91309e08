/*
 * Stand-in for the device's screen frames under Robolectric, where MediaCodec.createInputSurface
 * returns null and nothing draws. The encoder's input surface is a real Surface; while the codec
 * runs and a virtual display shows, a frame reaches the encoder at the display's refresh rate,
 * stamped with the monotonic clock as the compositor stamps it, one a second a key frame.
 * signalEndOfInputStream ends the stream as on a device. Robolectric's codec passes the bytes on;
 * its AAC encoder gets input buffers of a device's size, as the 512-byte default can't take one
 * 1024-frame stereo block.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowScreenCodec extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;
    private Surface input;
    private Thread screen;
    private volatile boolean running, ending;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name)) {
            addEncoder(name, new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        input = new Surface(new SurfaceTexture(0));
        return input;
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        if (input == null) return;
        running = true;
        screen = new Thread(this::frames, "stub-screen");
        screen.start();
    }

    @Implementation
    protected void signalEndOfInputStream() {
        ending = true;
    }

    @Implementation
    protected void native_stop() {
        running = false;
    }

    @Implementation
    protected void native_release() {
        running = false;
    }

    private void frames() {
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        int rate = Math.max(1, Math.round(dm.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate()));
        long n = 0;
        while (running) {
            try {
                Thread.sleep(1000 / rate);
                boolean shown = dm.getDisplays().length > 1;
                if (!ending && !shown) continue;
                int i = codec.dequeueInputBuffer(10_000);
                if (i < 0) continue;
                ByteBuffer b = codec.getInputBuffer(i);
                b.clear();
                if (ending) {
                    codec.queueInputBuffer(i, 0, 0, System.nanoTime() / 1000,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                int size = Math.min(b.capacity(), 2048);
                for (int k = 0; k < size; k++) b.put((byte) (n + k));
                codec.queueInputBuffer(i, 0, size, System.nanoTime() / 1000,
                        n++ % rate == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            } catch (InterruptedException | IllegalStateException e) {
                return;
            }
        }
    }
}
