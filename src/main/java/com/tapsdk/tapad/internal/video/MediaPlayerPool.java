package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.ArrayDeque;

/**
 * A process-wide pool of idle MediaPlayers, so a new video does not wait for a player to be made.
 * Players come back reset; at most {@link #MAX_IDLE} are kept, the rest are released.
 */
public final class MediaPlayerPool {

    static final int MAX_IDLE = 3;

    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    private final ArrayDeque<MediaPlayer> idle = new ArrayDeque<>();
    private int created;
    private int reused;
    private int released;

    private MediaPlayerPool() {
    }

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /** Fills the pool up to {@code count} idle players (never past {@link #MAX_IDLE}). */
    public synchronized void warmUp(int count) {
        int target = Math.min(count, MAX_IDLE);
        while (idle.size() < target) {
            idle.push(new MediaPlayer());
            created++;
        }
    }

    /** An idle player, or null when the pool is empty. */
    public synchronized MediaPlayer acquire() {
        MediaPlayer player = idle.poll();
        if (player != null) {
            reused++;
        }
        return player;
    }

    /** Resets the player and keeps it, or releases it when the pool is full. */
    public void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        player.reset();
        synchronized (this) {
            if (idle.size() < MAX_IDLE && !idle.contains(player)) {
                idle.push(player);
                return;
            }
        }
        forceRelease(player);
    }

    /** Releases the player for good, whatever state it is in. */
    public void forceRelease(MediaPlayer player) {
        if (player == null) {
            return;
        }
        synchronized (this) {
            idle.remove(player);
            released++;
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
            // a player in a broken native state may refuse release; it is dropped either way
        }
    }

    public synchronized Stats getStats() {
        return new Stats(idle.size(), created, reused, released);
    }

    public static final class Stats {
        public final int idle;
        public final int created;
        public final int reused;
        public final int released;

        Stats(int idle, int created, int reused, int released) {
            this.idle = idle;
            this.created = created;
            this.reused = reused;
            this.released = released;
        }

        @Override
        public String toString() {
            return "MediaPlayerPool{idle=" + idle + ", created=" + created + ", reused=" + reused
                    + ", released=" + released + "}";
        }
    }
}
