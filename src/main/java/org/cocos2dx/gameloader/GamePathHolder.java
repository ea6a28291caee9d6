/*
 * Holds one process-wide game root path, which is empty when unset or normalized to end with '/',
 * plus the intent action and extra key names for a load request.
 */
package org.cocos2dx.gameloader;

public final class GamePathHolder {

    public static final String ACTION_LOAD_GAME = "com.qcode.cocosstore.action.LOAD_GAME";
    public static final String EXTRA_ZIP_URL = "zip_url";
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_MAX_CACHED_GAMES = "max_cached_games";
    public static final String EXTRA_MAX_CACHE_BYTES = "max_cache_bytes";

    private static volatile String sGameRoot = "";

    private GamePathHolder() {
    }

    /**
     * Null or empty input clears the root. For example, "/data/games" is stored as "/data/games/".
     */
    public static void setGameRoot(String gameRoot) {
        if (gameRoot == null || gameRoot.length() == 0) {
            sGameRoot = "";
            return;
        }
        if (!gameRoot.endsWith("/")) {
            gameRoot = gameRoot + "/";
        }
        sGameRoot = gameRoot;
    }

    public static String getGameRoot() {
        return sGameRoot != null ? sGameRoot : "";
    }

    public static void clear() {
        sGameRoot = "";
    }
}
