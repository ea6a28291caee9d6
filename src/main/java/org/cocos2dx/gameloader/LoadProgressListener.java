/*
 * Passes download progress to the service under one message fixed at construction, ignoring the
 * helper's step text. The load id is checked on every callback, so a replaced load stops reporting
 * at once.
 */
package org.cocos2dx.gameloader;

/** Forwards progress with a fixed message, dropping callbacks from a load that is no longer active. */
final class LoadProgressListener implements ZipDownloadHelper.ProgressListener {
    private final GameLoaderService service;
    private final int loadId;
    private final String message;

    LoadProgressListener(GameLoaderService service, int loadId, String message) {
        this.service = service;
        this.loadId = loadId;
        this.message = message;
    }

    @Override
    public void onProgress(int percent, String step) {
        if (service.isLoadActive(loadId)) {
            service.pushProgress(percent, message);
        }
    }
}
