/*
 * Stand-in for the device's audio policy service under Robolectric, so that a playback-capture
 * AudioRecord builds as on a device instead of failing on "could not register audio policy". The
 * policy is registered in memory; the record's samples come from Robolectric's AudioRecord source.
 */
package stubs;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPlaybackCapture extends ShadowAudioManager {

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("stub-playback-capture");
        return AudioManager.SUCCESS;
    }

    @Implementation
    protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
        policy.setRegistration(null);
    }
}
