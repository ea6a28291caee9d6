/*
 * Holds the process-wide cache budget, a maximum count of cached games and a total byte limit, as
 * static values guarded by one lock. A bundle of launch extras goes through extractBudget, which
 * keeps only entries within range. applyFromBundle then passes those entries to the setters, whose
 * floors match extractBudget's, so they never throw for its output. Getters read under the same
 * lock, and resetToDefaults restores 4 games and 512 MB.
 */
package org.cocos2dx.gameloader;

import android.os.Bundle;
import android.util.Log;

public final class GameCacheConfig {
    public static final int DEFAULT_MAX_CACHED_GAMES = 4;
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    public static final long DEFAULT_MAX_TOTAL_BYTES = 512L * 1024L * 1024L;

    private static final String TAG = "GameCacheConfig";
    /**
     * Each read or write takes the lock on its own; applyFromBundle sets the two values in
     * separate locked steps.
     */
    private static final Object LOCK = new Object();
    private static int sMaxCachedGames = DEFAULT_MAX_CACHED_GAMES;
    private static long sMaxTotalBytes = DEFAULT_MAX_TOTAL_BYTES;

    private GameCacheConfig() {}

    /**
     * Applies the cache budget carried in the bundle, if any. A bundle without
     * a valid budget keeps the current one.
     */
    static void applyFromBundle(Bundle extras) {
        Bundle budget = extractBudget(extras);
        // Null means no valid entry, so the current budget is kept unchanged.
        if (budget == null) return;
        if (budget.containsKey("max_cached_games")) {
            setMaxCachedGames(budget.getInt("max_cached_games", -1));
        }
        if (budget.containsKey("max_cache_bytes")) {
            // extractBudget always stores the byte budget as a Long, so this read returns the
            // value that passed its floor.
            setMaxTotalBytes(budget.getLong("max_cache_bytes", -1L));
        }
        Log.i(TAG, "cache budget applied: maxCachedGames=" + getMaxCachedGames()
                + " maxTotalBytes=" + getMaxTotalBytes());
    }

    /**
     * Returns the valid budget entries of the bundle, or null when there are none.
     * The byte budget is read as a Long and, failing that, as an Int; values out of
     * range are dropped.
     */
    static Bundle extractBudget(Bundle extras) {
        if (extras == null) return null;
        Bundle budget = new Bundle();
        if (extras.containsKey("max_cached_games")) {
            int maxCachedGames = extras.getInt("max_cached_games", -1);
            if (maxCachedGames >= 1) {
                budget.putInt("max_cached_games", maxCachedGames);
            }
        }
        if (extras.containsKey("max_cache_bytes")) {
            long maxTotalBytes = extras.getLong("max_cache_bytes", -1L);
            // Reading an Int value as a Long yields the default, so the Int
            // reading is tried next.
            if (maxTotalBytes < 0) {
                maxTotalBytes = extras.getInt("max_cache_bytes", -1);
            }
            // The floor is 1024 × 1024 = 1,048,576 bytes; an Int extra of 500000 is dropped, while
            // 268435456 is kept as a Long.
            if (maxTotalBytes >= 1024L * 1024L) {
                budget.putLong("max_cache_bytes", maxTotalBytes);
            }
        }
        // An empty result is returned as null, so callers only need a null check.
        return budget.size() > 0 ? budget : null;
    }

    public static int getMaxCachedGames() {
        synchronized (LOCK) {
            return sMaxCachedGames;
        }
    }

    public static long getMaxTotalBytes() {
        synchronized (LOCK) {
            return sMaxTotalBytes;
        }
    }

    public static void resetToDefaults() {
        synchronized (LOCK) {
            sMaxCachedGames = DEFAULT_MAX_CACHED_GAMES;
            sMaxTotalBytes = DEFAULT_MAX_TOTAL_BYTES;
        }
    }

    public static void setMaxCachedGames(int maxCachedGames) {
        // The floors here match extractBudget's, so budgets that pass extraction never reach these
        // exceptions.
        if (maxCachedGames < 1) {
            throw new IllegalArgumentException(
                    "maxCachedGames must be >= 1, got " + maxCachedGames);
        }
        synchronized (LOCK) {
            sMaxCachedGames = maxCachedGames;
        }
    }

    public static void setMaxTotalBytes(long maxTotalBytes) {
        if (maxTotalBytes < 1024L * 1024L) {
            throw new IllegalArgumentException(
                    "maxTotalBytes must be >= 1MB, got " + maxTotalBytes);
        }
        synchronized (LOCK) {
            sMaxTotalBytes = maxTotalBytes;
        }
    }
}
