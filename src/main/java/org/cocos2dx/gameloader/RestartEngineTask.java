/*
 * RestartEngineTask's run calls ProcessHelper.killGameProcess first and then checks the current
 * thread's interrupt flag. Only when that flag is clear does it post a LaunchEngineTask to the
 * service's main handler, and that task reads zipUrl and gameId back from this object.
 */
package org.cocos2dx.gameloader;

import android.util.Log;

/**
 * Engine restart for a different game: the engine process is killed, then the
 * engine is launched for the new game on the main thread unless this thread
 * was interrupted.
 */
final class RestartEngineTask implements Runnable {
    final GameLoaderService service;
    final String zipUrl;
    final String gameId;

    RestartEngineTask(GameLoaderService service, String zipUrl, String gameId) {
        this.service = service;
        this.zipUrl = zipUrl;
        this.gameId = gameId;
    }

    @Override
    public void run() {
        Log.i("GameLoaderService", "restarting engine process for a different game");
        ProcessHelper.killGameProcess(service);
        // An interrupt on this thread cancels the launch; isInterrupted reads the flag without
        // clearing it.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        service.mainHandler.post(new LaunchEngineTask(this));
    }
}
