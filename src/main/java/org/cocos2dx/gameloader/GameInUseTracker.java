package org.cocos2dx.gameloader;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-gameId lock objects plus an in-use set. The in-use set lets the
 * evictor skip a game that is marked in use, even if its directory is
 * older in the LRU order.
 */
abstract class GameInUseTracker {

    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    private static final Set<String> inUse =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Returns the shared lock object for the given game id.
     */
    static Object lockFor(String gameId) {
        // putIfAbsent makes concurrent callers for one id receive the same lock object; the spare
        // created object is discarded.
        Object created = new Object();
        Object existing = locks.putIfAbsent(gameId, created);
        return existing != null ? existing : created;
    }

    /** True if the game id is currently marked in use. */
    static boolean isInUse(String gameId) {
        return gameId != null && inUse.contains(gameId);
    }

    /** Marks the game id as in use. */
    static void markInUse(String gameId) {
        if (gameId != null) {
            inUse.add(gameId);
        }
    }

    /** Clears the in-use mark of the game id. */
    static void markIdle(String gameId) {
        if (gameId != null) {
            inUse.remove(gameId);
        }
    }
}
