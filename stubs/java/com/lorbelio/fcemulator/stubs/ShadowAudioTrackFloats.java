package com.lorbelio.fcemulator.stubs;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A Robolectric shadow of {@link android.media.AudioTrack} for the host (a stand-in, not Android's
 * audio output): float writes ({@code write(float[], …)}) are accepted and report every sample as
 * written, as a device's track with room does. Robolectric's own shadow leaves the float write
 * unimplemented, so it answers 0 and a player that writes floats waits for ever. Everything else is
 * Robolectric's ShadowAudioTrack, which this extends.
 *
 * <p>Listed in src/test/resources/robolectric.properties beside ShadowOsFiles.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackFloats extends ShadowAudioTrack {

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        return sizeInFloats;
    }
}
