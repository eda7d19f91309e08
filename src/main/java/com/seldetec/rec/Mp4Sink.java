/*
 * Takes encoded video and audio samples from MediaCodec output and writes them to an MP4 through
 * MediaMuxer. Until the muxer can start, copies of the samples are kept in memory. Callers set the
 * track formats and pass each output buffer to write. Every entry point is synchronized, so
 * separate encoder threads can call in. Per-track timestamps are adjusted to keep increasing
 * before a sample is buffered or written. finish is the last call: it performs a late start if
 * needed, stops and releases the muxer, and reports whether a usable clip resulted.
 */
package com.seldetec.rec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A late-starting MP4. The muxer can only start once the track formats are
 * known, so samples are copied into memory until then. If the audio format
 * has not arrived after a few seconds of video, or too much is pending, the
 * clip is written video-only.
 */
final class Mp4Sink {
    private static final String TAG = "SSRec";
    // How long (in video PTS) to wait for the audio format before
    // giving up on audio.
    private static final long AUDIO_WAIT_US = 3_000_000;
    /**
     * A 48 MiB cap on buffered copies. Going over it forces a start, which drops audio when its
     * format is still missing.
     */
    private static final long MAX_PENDING = 48 * 1024 * 1024;

    private final MediaMuxer mux;
    private MediaFormat vFormat;
    private MediaFormat aFormat;
    private boolean wantAudio;   // demotes to false if no format arrives; true initially = "we have audio"
    private boolean started;

    private int vTrack = -1;
    private int aTrack = -1;

    private final List<Object[]> pending = new ArrayList<>(); // {video, byte[], pts, flags}
    private long pendingBytes;
    /**
     * firstUs is the first adjusted timestamp of either track. The last values hold the highest
     * adjusted timestamps, and all stay -1 until a sample arrives.
     */
    private long firstUs = -1, lastVideoUs = -1, lastAudioUs = -1;

    /** Video PTS went backwards by more than 2 ms (reordered frames);
     *  from then on video timestamps are no longer clamped. */
    private boolean reorder;
    /** Set once finish() has run; later writes are dropped. */
    private boolean finished;
    /**
     * These count only samples the muxer accepted; buffered samples are counted when they are
     * flushed.
     */
    int videoFrames;
    long bytes;

    Mp4Sink(FileDescriptor fd, boolean wantAudio) throws IOException {
        mux = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.wantAudio = wantAudio;
    }

    synchronized void setVideoFormat(MediaFormat f) {
        // The first format wins and later calls are ignored, so a second format from the codec
        // cannot change a track once it is set.
        if (vFormat == null) {
            vFormat = f;
            maybeStart(false);
        }
    }

    synchronized void setAudioFormat(MediaFormat f) {
        // Ignored once audio has been dropped by a forced start.
        if (aFormat == null && wantAudio) {
            aFormat = f;
            maybeStart(false);
        }
    }

    synchronized boolean hasAudio() {
        return wantAudio;
    }

    synchronized void write(boolean video, ByteBuffer buf, MediaCodec.BufferInfo info) {
        // Zero-size buffers, such as a bare end-of-stream, and codec-config data, which the
        // track format already carries, are skipped.
        if (finished || info.size <= 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (!video && !wantAudio) {
            return;
        }
        long pts = info.presentationTimeUs;
        if (video) {
            // With the last video at 100000, a frame at 97000 is more than 2 ms back, so reorder
            // is set and the frame keeps its time. A frame at 99000 is within 2 ms and becomes
            // 100001 while reorder is unset.
            if (lastVideoUs >= 0 && pts < lastVideoUs - 2_000) {
                reorder = true;
            }
            // The muxer drops non-monotonic samples with a warning; B-frame
            // encoders occasionally wobble by a tick.
            if (!reorder && pts <= lastVideoUs) {
                pts = lastVideoUs + 1;
            }
            lastVideoUs = Math.max(lastVideoUs, pts);
        } else {
            // Audio is always clamped: a second sample at 20000 after 20000 becomes 20001.
            if (pts <= lastAudioUs) {
                pts = lastAudioUs + 1;
            }
            lastAudioUs = pts;
        }
        if (firstUs < 0) {
            firstUs = pts;
        }

        if (!started) {
            // The bytes are copied out so the buffered entry no longer depends on the caller's
            // ByteBuffer; this moves buf's position and limit.
            byte[] copy = new byte[info.size];
            buf.position(info.offset);
            buf.limit(info.offset + info.size);
            buf.get(copy);
            pending.add(new Object[]{video, copy, pts, info.flags});
            pendingBytes += copy.length;
            // Example: the video format is set, no audio format has arrived and firstUs is 0. A
            // video sample at 3000001 is stale, so the start is forced and audio is dropped.
            boolean stale = video && vFormat != null && aFormat == null
                    && (pts - firstUs) > AUDIO_WAIT_US;
            if (stale || pendingBytes > MAX_PENDING) {
                if (aFormat == null && wantAudio) {
                    Log.w(TAG, "audio format never came: video only");
                }
                maybeStart(true);
            }
            return;
        }
        put(video, buf, info.offset, info.size, pts, info.flags);
    }

    private void put(boolean video, ByteBuffer buf, int off, int size, long pts, int flags) {
        // Audio samples buffered before a forced start that dropped audio reach here with aTrack
        // -1 and are discarded.
        int track = video ? vTrack : aTrack;
        if (track < 0) {
            return;
        }
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        // write() already keeps codec-config data out, so the flags, such as key frame, pass
        // through.
        bi.set(off, size, pts, flags);
        buf.position(off);
        buf.limit(off + size);
        try {
            mux.writeSampleData(track, buf, bi);
            bytes += size;
            if (video) {
                videoFrames++;
            }
        } catch (RuntimeException e) {
            // Swallowed so one bad sample can't stop the recording; logged
            // so the failure is still visible.
            Log.w(TAG, "write failed: " + e);
        }
    }

    private void maybeStart(boolean force) {
        // A video format is always required. Without force, a wanted audio format is waited for.
        // Tracks are added video first, then the buffered samples are flushed in arrival order.
        if (started || vFormat == null) {
            return;
        }
        if (wantAudio && aFormat == null && !force) {
            return;
        }
        if (aFormat == null) {
            wantAudio = false;
        }
        vTrack = mux.addTrack(vFormat);
        if (wantAudio) {
            aTrack = mux.addTrack(aFormat);
        }
        mux.start();
        started = true;
        for (Object[] p : pending) {
            byte[] d = (byte[]) p[1];
            put((Boolean) p[0], ByteBuffer.wrap(d), 0, d.length, (Long) p[2], (Integer) p[3]);
        }
        pending.clear();
        pendingBytes = 0;
    }

    synchronized MediaFormat videoFormat() { return vFormat; }
    synchronized MediaFormat audioFormat() { return aFormat; }

    /** Span of everything fed to the muxer, whether or not it was ever started. */
    synchronized long durationUs() {
        // With firstUs 1000000, last video 4000000 and last audio 4020000, the result is 3020000.
        return firstUs >= 0 ? Math.max(lastVideoUs, lastAudioUs) - firstUs : 0;
    }

    /** True only if the muxer stopped cleanly with video in the output. A short
     *  recording can end while still pending (the audio format may straggle):
     *  force a start so the pending samples are written instead of thrown away. */
    synchronized boolean finish() {
        // A repeated call only reports whether the muxer was started, not the first call's result.
        if (finished) {
            return started;
        }
        finished = true;
        // A late start is tried only when the video format is known and something is buffered.
        if (!started && vFormat != null && !pending.isEmpty()) {
            try {
                maybeStart(true);
            } catch (RuntimeException e) {
                Log.w(TAG, "late start failed: " + e);
            }
        }
        boolean ok = false;
        if (started) {
            try {
                mux.stop();
                // Only a clip with at least one video frame counts.
                ok = videoFrames > 0;
            } catch (RuntimeException e) {
                Log.w(TAG, "muxer stop failed: " + e);
            }
        }
        // Release is attempted whether or not stop succeeded.
        try {
            mux.release();
        } catch (RuntimeException ignored) {
        }
        return ok;
    }
}
