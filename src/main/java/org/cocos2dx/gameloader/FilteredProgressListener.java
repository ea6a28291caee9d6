/*
 * Adapts download progress callbacks to the service: a silent load never reports, and callbacks
 * from a load id that is no longer active are dropped. Only the current, visible load reaches
 * pushProgress, with its message reformatted by formatDownloadProgress.
 */
package org.cocos2dx.gameloader;

/** Forwards a load's progress unless the load is silent or no longer active. */
final class FilteredProgressListener implements ZipDownloadHelper.ProgressListener {
    private final GameLoaderService service;
    private final boolean silent;
    private final int loadId;

    FilteredProgressListener(GameLoaderService service, boolean silent, int loadId) {
        this.service = service;
        this.silent = silent;
        this.loadId = loadId;
    }

    @Override
    public void onProgress(int percent, String message) {
        if (silent || !service.isLoadActive(loadId)) return;
        service.pushProgress(percent, service.formatDownloadProgress(percent, message));
    }
}
