/*
 * Runnable that RestartEngineTask posts to the service's main handler; it reads the URL and game
 * id from that task and hands them to launchEngine.
 */
package org.cocos2dx.gameloader;

/** Main-thread step of a restart: launches the engine for the new game. */
final class LaunchEngineTask implements Runnable {
    private final RestartEngineTask task;

    LaunchEngineTask(RestartEngineTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.service.launchEngine(task.zipUrl, task.gameId);
    }
}
