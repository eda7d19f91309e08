/*
 * Captures stereo 16-bit PCM from one or two recorders and hands AAC packets to the Out callbacks.
 * Each Source runs a reader thread that stamps every batch with a capture time and writes it into
 * its own ring. The mixer thread walks a fixed block grid starting at t0, pulls each block from
 * both rings under their locks, limits the sum to 16 bits, and queues it to the encoder. Callers
 * must construct, then call start(); endAt() or stop() ends the mix, and stop() also releases the
 * recorders and codec.
 */
package com.seldetec.rec;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/// Audio capture engine: internal/device audio via {@link AudioPlaybackCaptureConfiguration}
/// and/or the microphone. Each source files its samples into a ring on its own capture clock;
/// one mixer thread sums them block by block, a fixed lag behind real time, and feeds an AAC
/// encoder with timestamps mapped through the {@link Timeline}.
final class AudioEngine {
    private static final String TAG = "SSRec";

    /**
     * Shared by the encoder format, both recorders and every frame/μs conversion, so changing it
     * changes all of them together.
     */
    static final int RATE = 48000;
    /**
     * One block is 1024 × 1_000_000 / 48000 = 21333 μs and 4096 bytes of stereo 16-bit PCM, which
     * fits under KEY_MAX_INPUT_SIZE of 8192.
     */
    private static final int BLOCK = 1024;                // frames/block
    /// How far behind real time the mixer reads a block, so late capture data still lands in it.
    private static final long LAG_US = 150_000;
    /// Re-anchor a source when its timestamps deviate from its own write clock by more than this.
    private static final long REANCHOR_US = 40_000;

    private final Thread mixer;
    /**
     * Cleared by stop() only after the endAt() join; the mixer then leaves its wait loop instead
     * of waiting out the lag.
     */
    private volatile boolean running = true;
    private final Out out;
    private final Timeline timeline;
    private volatile long stopAtUs = Long.MAX_VALUE;      // set by endAt(): mix until here, then drain and end

    /**
     * Every callback is made on the mixer thread, from drainOut().
     */
    interface Out {
        void audioFormat(MediaFormat f);
        void audioSample(ByteBuffer b, MediaCodec.BufferInfo info);
        /// Monotonic μs of the first video frame ever seen, or -1 before any.
        long videoStartUs();
    }

    private final MediaCodec aac;
    private final long t0;                                // engine start, monotonic μs (block clock)
    private final Source internal, mic;
    /// Why a configured source isn't feeding the mix (null when everything is).
    final String problem;

    /**
     * When both sources are requested and both fail, problem becomes "both"; if only one fails,
     * the engine still runs and problem names the missing one. Nothing starts here; start() must
     * follow.
     */
    AudioEngine(MediaProjection projection, String audioSource, final float micGain,
                Timeline timeline, Out out) throws Exception {
        this.timeline = timeline;
        this.out = out;
        String problem = null;
        Source internal = null, mic = null;
        if ("internal".equals(audioSource) || "both".equals(audioSource)) {
            try {
                internal = internal(projection);
            } catch (Exception e) {
                problem = "internal";
                Log.w(TAG, "internal audio: " + e);
            }
        }
        if ("mic".equals(audioSource) || "both".equals(audioSource)) {
            try {
                mic = microphone(micGain);
            } catch (Exception e) {
                problem = problem == null ? "mic" : "both";
                Log.w(TAG, "mic: " + e);
            }
        }
        if (internal == null && mic == null)
            throw new Exception("no audio source: " + problem);
        Log.i(TAG, "audio · internal " + (internal != null ? internal.rec.getBufferSizeInFrames() + " frames" : "no")
                + " · mic " + (mic != null ? mic.rec.getBufferSizeInFrames() + " frames" : "no"));
        this.internal = internal;
        this.mic = mic;
        this.problem = problem;

        // Stereo, to match the interleaved stereo blocks the mixer produces.
        MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 2);
        fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, 192_000);
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
        aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        aac.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Block 0 starts here, so blocks covering any delay before start() are already due when
        // the mixer begins and are mixed at once.
        t0 = Timeline.nowUs();
        mixer = new Thread(this::mixLoop, "rec-mixer");
    }

    private static Source internal(MediaProjection projection) throws Exception {
        AudioPlaybackCaptureConfiguration cfg = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
        // 4× the minimum, and at least 200 ms of stereo 16-bit audio.
        AudioRecord rec = new AudioRecord.Builder()
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(Math.max(AudioRecord.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 4, 38400))
                .setAudioPlaybackCaptureConfig(cfg)
                .build();
        // A refused capture is released and reported by exception, which the constructor turns
        // into problem.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            throw new Exception("capture refused");
        }
        return new Source("internal", rec, 2, 1f);
    }

    private static Source microphone(float gain) throws Exception {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        /// Plain mic source, mono; it is doubled into both channels when stored.
        AudioRecord rec = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build())
                .setBufferSizeInBytes(Math.max(min * 4, 19200))
                .build();
        // Same check as for internal capture; the recorder is released before throwing.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            throw new Exception("microphone refused");
        }
        return new Source("mic", rec, 1, gain);
    }

    /// Health, for the report.
    boolean hasInternal() { return internal != null; }
    boolean hasMic() { return mic != null; }
    /**
     * -1 marks an absent source; otherwise the last mixed block's peak, 0 to 1, measured before
     * gain.
     */
    float internalPeak() { return internal == null ? -1f : internal.peak; }
    float micPeak() { return mic == null ? -1f : mic.peak; }

    /// A block peak at or below this counts as silence (≈ -54 dBFS).
    private static final float SILENT_PEAK = 0.002f;

    /// Seconds the internal source has been continuously silent, or 0 when it isn't (or
    /// there is no internal source).
    long internalQuietSec() {
        // quietSinceUs is set by the mixer, so silence is detected only as blocks are mixed, about
        // LAG_US behind real time.
        return (internal == null || internal.quietSinceUs < 0) ? 0
                : (Timeline.nowUs() - internal.quietSinceUs) / 1_000_000;
    }

    /**
     * The encoder starts first because the mixer dequeues from it immediately; sources start
     * before the mixer so the rings are filling by the time blocks are due.
     */
    void start() {
        aac.start();
        if (internal != null) internal.start();
        if (mic != null) mic.start();
        mixer.start();
    }

    /// Mix block by block, each block read LAG_US after it ends, and feed the encoder.
    private void mixLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Sums are kept as int so two full-scale sources don't overflow before clip().
        int[] acc = new int[BLOCK * 2];
        byte[] pcm = new byte[BLOCK * 2 * 2];
        // Little-endian view of pcm, so putting shorts fills the byte array the encoder receives.
        ShortBuffer pcmAsShorts = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        long blockIndex = 0;
        try {
            while (true) {
                // Derived from the index rather than accumulated, so rounding never drifts: block
                // 3 starts at t0 + 64000, block 1 at t0 + 21333.
                long blockStart = t0 + blockIndex * BLOCK * 1_000_000L / RATE;
                if (blockStart >= stopAtUs) break;        // endAt(): blocks from here on are not mixed
                // For block 0 that is t0 + 21333 + 150000 = t0 + 171333 μs.
                long readBy = blockStart + BLOCK * 1_000_000L / RATE + LAG_US;
                long now = Timeline.nowUs();
                if (now < readBy) {
                    // After endAt() the loop keeps waiting for due blocks until it reaches
                    // stopAtUs, or until stop() clears running.
                    if (running) {
                        drainOut(bi, 0);
                        // Naps at most 10 ms so encoder output keeps being drained while waiting.
                        sleepUs(Math.min(readBy - now, 10_000));
                        continue;
                    }
                    break;                                // stop(): running cleared
                }
                // Wait, for at most 2.5 s after start, until the first video frame is known.
                long videoStart = out.videoStartUs();
                // Once 2.5 s have passed or the engine is stopping, mixing goes on even if no
                // video frame has been seen.
                if (videoStart < 0 && (now - t0) < 2_500_000 && running) {
                    drainOut(bi, 0);
                    sleepUs(5000);
                    continue;
                }
                Arrays.fill(acc, 0);
                if (internal != null) internal.mixInto(blockStart, acc, BLOCK);
                if (mic != null) mic.mixInto(blockStart, acc, BLOCK);
                // Track when the internal source went silent, from the peak of the block just mixed.
                if (internal != null) {
                    // A block above the threshold clears the silence mark; the first silent block
                    // after sound sets it to now.
                    if (internal.peak > SILENT_PEAK) internal.quietSinceUs = -1;
                    else if (internal.quietSinceUs < 0) internal.quietSinceUs = Timeline.nowUs();
                }
                // Advanced before the drop checks, so a dropped block is skipped for good, not
                // retried.
                blockIndex++;

                // Blocks the timeline can't place, or starting before the first video frame, are dropped.
                long pts = timeline.map(blockStart);
                if (pts < 0 || (videoStart >= 0 && blockStart < videoStart)) continue;
                pcmAsShorts.clear();
                // With one source a hard clip keeps its waveform intact; only a sum can exceed
                // full scale.
                boolean twoSources = internal != null && mic != null;  // soft-limit only when summing
                for (int i = 0; i < BLOCK * 2; i++) pcmAsShorts.put(clip(acc[i], twoSources));
                // If no input buffer frees up within 20 ms, this block's PCM is discarded.
                int in = aac.dequeueInputBuffer(20_000);
                if (in >= 0) {
                    ByteBuffer b = aac.getInputBuffer(in);
                    b.clear();
                    b.put(pcm);
                    aac.queueInputBuffer(in, 0, pcm.length, pts, 0);
                }
                drainOut(bi, 0);
            }
            // End of stream, then a final collection with a 30 ms wait per dequeue, so output
            // still inside the encoder is handed on.
            int last = aac.dequeueInputBuffer(20_000);
            if (last >= 0) aac.queueInputBuffer(last, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drainOut(bi, 30_000);
        } catch (IllegalStateException e) {
            // stop() can stop the codec while this thread is still in a call; that exception is
            // logged only if the engine was still running.
            if (running) Log.w(TAG, "audio stopped: " + e);
        }
    }

    /**
     * Loops until the codec reports no ready buffer; wait is 0 during mixing so the mixer never
     * blocks here.
     */
    private void drainOut(MediaCodec.BufferInfo bi, long wait) {
        for (;;) {
            int s = aac.dequeueOutputBuffer(bi, wait);
            // The format arrives before any sample, so audioFormat() is called before the first
            // audioSample().
            if (s == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { out.audioFormat(aac.getOutputFormat()); continue; }
            if (s < 0) return;
            // Codec-config buffers and empty buffers are not forwarded but are still released.
            if (bi.size > 0 && (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ByteBuffer o = aac.getOutputBuffer(s);
                if (o != null) out.audioSample(o, bi);
            }
            aac.releaseOutputBuffer(s, false);
        }
    }

    /// Converts a mixed sample to 16 bits. A single source is hard-clipped; a sum of two
    /// sources is soft-limited above a knee at 0.75 of full scale.
    private static short clip(int sample, boolean softLimit) {
        if (!softLimit) return (short) Math.max(-32768, Math.min(32767, sample));
        float f = sample / 32768f;                        // pass-through below the knee, asymptote 1.0 above it
        float a = Math.abs(f);
        // Worked example: a sum of 30000 gives f ≈ 0.916, bent to 0.75 + 0.25 × tanh(0.66) ≈
        // 0.895, output ≈ 29300; a sum of 60000 gives ≈ 32760, never past 32767.
        if (a > 0.75f) a = 0.75f + 0.25f * (float) Math.tanh((a - 0.75f) / 0.25f);
        return (short) Math.round(Math.copySign(Math.min(a, 1f), f) * 32767f);
    }

    private static void sleepUs(long us) {
        // Rounds down to whole ms, with at least 1 ms: 10_000 → 10 ms, 400 → 1 ms.
        try { Thread.sleep(Math.max(1, us / 1000)); } catch (InterruptedException ignored) {}
    }

    /// Mix only blocks starting before limitUs, then drain and end. Only the first call counts.
    void endAt(long limitUs) {
        // Later calls, including the one stop() makes, leave the first limit in place.
        if (stopAtUs == Long.MAX_VALUE) stopAtUs = limitUs;
    }

    void stop() {
        // The mixer needs up to about 171 ms after the limit to reach it, so 1.5 s is allowed
        // before running is cleared and the loop is told to quit.
        endAt(Timeline.nowUs());
        try { mixer.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        running = false;
        try { mixer.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Sources are stopped only after the mixer has finished or timed out, so mixing doesn't
        // read a released recorder's ring.
        if (internal != null) internal.stop();
        if (mic != null) mic.stop();
        // The codec may already be in a bad state after a mixer exception; stop failures are
        // ignored so release() still runs.
        try { aac.stop(); } catch (IllegalStateException ignored) {}
        aac.release();
    }

    /// One capture source: a reader thread files PCM into a stereo ring addressed by an
    /// integer write frame, anchored to the capture clock in μs.
    static final class Source {
        final String name;
        final AudioRecord rec;
        final int channels;
        final float gain;
        volatile float peak;
        volatile long quietSinceUs = -1;
        private volatile boolean running = true;
        /**
         * 192000 frames is 4 s at 48 kHz; older frames are overwritten as writeFrame advances.
         */
        private final int cap = 192000;                   // ring capacity in frames
        private final short[] ring = new short[cap * 2];  // interleaved stereo
        /**
         * anchorUs and writeFrame are read and written only in the synchronized put() and
         * mixInto().
         */
        private long anchorUs = -1;                       // capture time of write frame 0, or -1 before any data
        private long writeFrame;

        Source(String name, AudioRecord rec, int channels, float gain) {
            this.name = name;
            this.rec = rec;
            this.channels = channels;
            this.gain = gain;
            // Created here but started only in start(), after startRecording().
            thread = new Thread(this::loop, "rec-" + name);
        }

        void start() {
            rec.startRecording();
            thread.start();
        }

        /// Pause after a failed or empty read.
        private static final int SLEEP_MS = 5;
        /// Frames requested per read.
        private static final int READ_FRAMES = 512;

        private final Thread thread;

        private void loop() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            short[] buf = new short[READ_FRAMES * channels];
            AudioTimestamp ts = new AudioTimestamp();
            long readFrames = 0;                        // frames read so far
            while (running) {
                int n = -1;
                // A thrown read counts as a failed read, so it takes the same pause-and-retry
                // path.
                try { n = rec.read(buf, 0, buf.length, AudioRecord.READ_BLOCKING); }
                catch (RuntimeException ignored) {}
                if (n <= 0) {
                    if (!running) break;
                    try { Thread.sleep(SLEEP_MS); } catch (InterruptedException e) { break; }
                    continue;
                }
                // n counts shorts, so a mono read of 512 gives 512 frames and a stereo one gives
                // 256.
                int frames = n / channels;
                // Capture time of the batch's first frame: from the HAL timestamp when available,
                // else estimated back from now.
                long start = rec.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS
                        ? ts.nanoTime / 1000 + (readFrames - ts.framePosition) * 1_000_000 / RATE
                        : Timeline.nowUs() - frames * 1_000_000L / RATE;
                // Incremented after start is computed, so start refers to this batch's first
                // frame: the HAL pairs framePosition with nanoTime, and the difference in frames
                // is converted to μs and added.
                readFrames += frames;
                put(buf, frames, start);
            }
        }

        /// Store a batch at the integer write frame. When the batch's timestamp runs ahead of the
        /// write clock by more than REANCHOR_US the gap is filled with silence (or the ring is
        /// re-anchored if the gap exceeds its capacity); when it lags behind, the overlap is skipped.
        private synchronized void put(short[] buf, int frames, long batchStartUs) {
            int first = 0;
            // The first batch fixes the anchor; every later frame position is measured from it.
            if (anchorUs < 0) {
                anchorUs = batchStartUs;
                writeFrame = 0;
            } else {
                // The μs at which writeFrame should fall if the recorder kept exact time.
                long predicted = anchorUs + writeFrame * 1_000_000 / RATE;
                long gap = batchStartUs - predicted;
                if (gap > REANCHOR_US) {
                    // A gap of 100000 μs becomes 4800 silent frames, keeping later data at its
                    // true time.
                    long holeFrames = gap * RATE / 1_000_000;
                    // A hole larger than the ring would overwrite all of it, so the ring restarts
                    // from this batch instead.
                    if (holeFrames > cap) {
                        anchorUs = batchStartUs;
                        writeFrame = 0;
                    } else {
                        for (long k = 0; k < holeFrames; k++) {
                            int p = (int) (writeFrame % cap) * 2;
                            ring[p] = 0;
                            ring[p + 1] = 0;
                            writeFrame++;
                        }
                    }
                } else if (gap < -REANCHOR_US) {
                    // A lag of 60000 μs skips 2880 frames of this batch, or the whole batch if it
                    // is shorter, since those times are already written.
                    first = (int) Math.min(frames, (-gap) * RATE / 1_000_000);
                }
            }
            for (int i = first; i < frames; i++) {
                int p = (int) (writeFrame % cap) * 2;
                // Mono input is written to both channels so every ring frame is stereo.
                if (channels == 2) {
                    ring[p] = buf[i * 2];
                    ring[p + 1] = buf[i * 2 + 1];
                } else {
                    ring[p] = buf[i];
                    ring[p + 1] = buf[i];
                }
                writeFrame++;
            }
        }

        /// Add this block's contribution, and record its peak; frames not in the ring add nothing.
        synchronized void mixInto(long blockStartUs, int[] acc, int frames) {
            // Before any data the block contributes nothing and its peak reads as silence.
            if (anchorUs < 0) {
                peak = 0;
                return;
            }
            // Rounded to the nearest frame; e.g. a block starting 1 s after the anchor reads from
            // frame 48000.
            long idx0 = Math.round((blockStartUs - anchorUs) * (double) RATE / 1_000_000);
            int local = 0;
            for (int i = 0; i < frames; i++) {
                long idx = idx0 + i;
                // Skips frames before the anchor, not yet written, or already overwritten by newer
                // data.
                if (idx < 0 || idx >= writeFrame || idx < writeFrame - cap) continue;
                int p = (int) (idx % cap) * 2;
                int l = ring[p], r = ring[p + 1];
                local = Math.max(local, Math.max(Math.abs(l), Math.abs(r)));
                // Gain is applied here, after the peak, and the product is truncated toward zero.
                acc[i * 2] += (int) (l * gain);
                acc[i * 2 + 1] += (int) (r * gain);
            }
            // Peak of in-ring frames only; a block with no frames in the ring reads 0.
            peak = local / 32768f;
        }

        void stop() {
            // rec.stop() comes before the join so the reader has a chance to leave its loop;
            // release follows, up to 500 ms later.
            running = false;
            try { rec.stop(); } catch (RuntimeException ignored) {}
            try { thread.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            rec.release();
        }
    }
}
