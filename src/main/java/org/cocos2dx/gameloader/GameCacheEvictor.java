/*
 * Keeps a directory of downloaded game folders within limits by deleting whole games.
 * evictUntilSpaceFree holds a class-wide lock while it works. It first clears leftover .installing
 * and .old folders and folders that fail the game check, then lists the remaining valid games with
 * their last-use time and size. It deletes one eligible game at a time until the count cap, the
 * byte cap and the free-space reserve are all met, or no candidate is left. touchLastUsed writes
 * the timestamp that readLastUsed later parses, so touching a game moves it to the back of the
 * eviction order.
 */
package org.cocos2dx.gameloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * LRU cache evictor for downloaded games. Keeps the on-disk game cache
 * behind both a count cap and a byte budget, never evicting the protected
 * game id or a game in use, and evicts least-recently-used games until a
 * reserve amount of free space is available.
 */
abstract class GameCacheEvictor {

    private static final String TAG = "GameCacheEvictor";

    /**
     * Marker file inside each game folder that holds the last-use time as decimal epoch
     * milliseconds.
     */
    private static final String LAST_USED_FILE = ".last_used";

    private static final String SUFFIX_INSTALLING = ".installing";

    private static final String SUFFIX_OLD = ".old";

    /**
     * One monitor shared by every eviction pass in the process, so two threads cannot list and
     * delete the same folders at once.
     */
    private static final Object lock = new Object();

    /** Free space always kept on top of the requested reserve. */
    private static final long DEFAULT_RESERVE_BYTES = 64L * 1024L * 1024L;

    /** Cached game directory + metadata for selection. */
    private static final class CacheEntry {
        String gameId;
        long sizeBytes;
        long lastUsed;
    }

    /**
     * Deletes every .installing or .old folder except the two belonging to protectGameId. It also
     * deletes any other folder whose resolved root fails isValidGame. Plain files are left alone,
     * and a null listing makes this a no-op.
     */
    private static void removeStaleDirs(File root, String protectGameId) {
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            String name = child.getName();
            if (name.endsWith(SUFFIX_INSTALLING) || name.endsWith(SUFFIX_OLD)) {
                // Example: with protectGameId "g1", the folders "g1.installing" and "g1.old"
                // survive while "g2.old" is deleted.
                if (protectGameId != null
                        && (name.equals(protectGameId + SUFFIX_INSTALLING)
                        || name.equals(protectGameId + SUFFIX_OLD))) {
                    continue;
                }
                Log.i(TAG, "Remove stale dir " + name);
                ZipDownloadHelper.deleteRecursively(child);
                continue;
            }
            // The protected game's own folder is kept even when it does not yet pass the validity
            // check.
            if (protectGameId != null && protectGameId.equals(name)) {
                continue;
            }
            File gameRoot = ZipDownloadHelper.resolveGameRoot(child);
            if (ZipDownloadHelper.isValidGame(gameRoot)) {
                continue;
            }
            Log.i(TAG, "Remove incomplete game cache " + name);
            ZipDownloadHelper.deleteRecursively(child);
        }
    }

    /**
     * Removes every artifact for one id: the extracted folder, its .installing and .old siblings
     * and, when a download folder is given, the .zip and .zip.part archives. The results of
     * File.delete are ignored, so missing files are skipped without error.
     */
    private static void deleteGameFiles(File gameRoot, File downloadDir,
                                        String gameId) {
        ZipDownloadHelper.deleteRecursively(new File(gameRoot, gameId));
        ZipDownloadHelper.deleteRecursively(new File(gameRoot, gameId + SUFFIX_INSTALLING));
        ZipDownloadHelper.deleteRecursively(new File(gameRoot, gameId + SUFFIX_OLD));
        if (downloadDir != null) {
            new File(downloadDir, gameId + ".zip").delete();
            new File(downloadDir, gameId + ".zip.part").delete();
        }
    }

    /**
     * Returns the number of games evicted. Never evicts protectGameId.
     */
    static int evictUntilSpaceFree(File gameRoot, File downloadDir,
                                   String protectGameId, long reserveBytes) {
        // A null root does no work and reports zero evictions.
        if (gameRoot == null) {
            return 0;
        }
        synchronized (lock) {
            // Creates the root first, so the listings below see a directory instead of getting
            // null.
            gameRoot.mkdirs();
            // Junk is cleared before any real game is judged, so the disk space it frees counts
            // toward the reserve before a valid game is sacrificed.
            removeStaleDirs(gameRoot, protectGameId);
            int evicted = 0;
            List<CacheEntry> entries = listEvictableGames(gameRoot);
            // Re-checked after each deletion: the count and byte totals come from the in-memory
            // list, while free space is queried from disk again.
            while (needsEviction(gameRoot, entries, reserveBytes)) {
                CacheEntry victim = pickLeastRecentlyUsed(entries, protectGameId);
                // Null means every remaining entry is protected or in use. Breaking here stops the
                // loop from spinning while needsEviction stays true.
                if (victim == null) {
                    Log.w(TAG, "Need space but no evictable game left"
                            + " (protect=" + protectGameId + ")");
                    break;
                }
                Log.i(TAG, "Evict LRU game_id=" + victim.gameId
                        + " size=" + victim.sizeBytes
                        + " lastUsed=" + victim.lastUsed);
                deleteGameFiles(gameRoot, downloadDir, victim.gameId);
                // Dropping the victim from the list lowers both the count and the byte total for
                // the next check.
                entries.remove(victim);
                evicted++;
            }
            if (evicted > 0) {
                Log.i(TAG, "Evicted " + evicted + " game(s); remain="
                        + entries.size() + " totalBytes=" + totalBytes(entries));
            }
            return evicted;
        }
    }

    /**
     * Collects only valid, non-temporary game folders and sorts them oldest first by lastUsed.
     */
    private static List<CacheEntry> listEvictableGames(File gameRoot) {
        List<CacheEntry> entries = new ArrayList<>();
        File[] children = gameRoot.listFiles();
        if (children == null) {
            return entries;
        }
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            String name = child.getName();
            if (name.endsWith(SUFFIX_INSTALLING) || name.endsWith(SUFFIX_OLD)) {
                continue;
            }
            File gameDir = ZipDownloadHelper.resolveGameRoot(child);
            if (!ZipDownloadHelper.isValidGame(gameDir)) {
                continue;
            }
            CacheEntry entry = new CacheEntry();
            entry.gameId = name;
            entry.lastUsed = readLastUsed(child);
            entry.sizeBytes = directorySize(child);
            entries.add(entry);
        }
        // Oldest first.
        Collections.sort(entries, new Comparator<CacheEntry>() {
            public int compare(CacheEntry a, CacheEntry b) {
                if (a.lastUsed < b.lastUsed) {
                    return -1;
                }
                if (a.lastUsed > b.lastUsed) {
                    return 1;
                }
                return 0;
            }
        });
        return entries;
    }

    /**
     * Linear scan that skips the protected id and any id in GameInUseTracker's in-use set. The
     * smallest lastUsed wins, and on a tie the larger size wins. Example: A(100, 5 MB), B(100, 20
     * MB), C(50, in use) gives B, because C is skipped and B is the larger of the tie.
     */
    private static CacheEntry pickLeastRecentlyUsed(List<CacheEntry> entries, String protectGameId) {
        CacheEntry victim = null;
        for (int i = 0; i < entries.size(); i++) {
            CacheEntry entry = entries.get(i);
            if (protectGameId != null && protectGameId.equals(entry.gameId)) {
                continue;
            }
            if (GameInUseTracker.isInUse(entry.gameId)) {
                continue;
            }
            if (victim == null) {
                victim = entry;
                continue;
            }
            if (entry.lastUsed < victim.lastUsed) {
                victim = entry;
            } else if (entry.lastUsed == victim.lastUsed
                    && entry.sizeBytes > victim.sizeBytes) {
                // Tie-breaker: prefer evicting the larger game first.
                victim = entry;
            }
        }
        return victim;
    }

    /**
     * Reads up to 32 bytes of the marker as a decimal timestamp. If the marker is empty, cannot be
     * parsed or cannot be read, it uses the marker's modification time instead. With no marker at
     * all, it uses the folder's modification time.
     */
    private static long readLastUsed(File gameDir) {
        File lastUsed = new File(gameDir, LAST_USED_FILE);
        if (lastUsed.isFile()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(lastUsed);
                byte[] buffer = new byte[32];
                int read = in.read(buffer);
                if (read > 0) {
                    String text = new String(buffer, 0, read, Charset.forName("UTF-8")).trim();
                    return Long.parseLong(text);
                }
            } catch (Exception ignored) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Reached when the marker was empty or reading or parsing threw.
            return lastUsed.lastModified();
        }
        return gameDir.lastModified();
    }

    /**
     * Any one of three conditions triggers eviction. Example: reserveBytes of 10 MB makes required
     * 74 MB, so with 70 MB free a game is evicted even when both caps are met. A negative reserve
     * is clamped to zero, so at least 64 MB is always demanded.
     */
    private static boolean needsEviction(File gameRoot, List<CacheEntry> entries, long reserveBytes) {
        if (entries.size() > GameCacheConfig.getMaxCachedGames()) {
            return true;
        }
        // Counts only the listed valid games, not archives in the download folder or folders
        // already removed as stale.
        long totalBytes = totalBytes(entries);
        if (totalBytes > GameCacheConfig.getMaxTotalBytes()) {
            return true;
        }
        long required = Math.max(0L, reserveBytes) + DEFAULT_RESERVE_BYTES;
        return ZipDownloadHelper.getAvailableBytes(gameRoot) < required;
    }

    private static long totalBytes(List<CacheEntry> entries) {
        long total = 0L;
        for (int i = 0; i < entries.size(); i++) {
            total += entries.get(i).sizeBytes;
        }
        return total;
    }

    /**
     * Creates the folder if needed and overwrites the marker with the current time. If the write
     * fails, it stamps the marker's modification time instead, which readLastUsed falls back on
     * when the content cannot be parsed.
     */
    static void touchLastUsed(File gameDir) {
        if (gameDir == null) {
            return;
        }
        gameDir.mkdirs();
        File lastUsed = new File(gameDir, LAST_USED_FILE);
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(
                    new FileOutputStream(lastUsed), Charset.forName("UTF-8"));
            out.write(Long.toString(System.currentTimeMillis()));
            out.flush();
        } catch (Exception writeFailure) {
            Log.w(TAG, "touch failed: " + gameDir, writeFailure);
            lastUsed.setLastModified(System.currentTimeMillis());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Recursively sums file lengths, including the marker file. A path that is null or does not
     * exist counts as 0.
     */
    private static long directorySize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0L;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0L;
        File[] children = dir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                size += directorySize(children[i]);
            }
        }
        return size;
    }
}
