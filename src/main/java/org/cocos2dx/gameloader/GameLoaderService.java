/*
 * Loads games for CocosGameActivity in the main process and talks to it by Messenger. Requests:
 * 1 load and 3 retry (replyTo set), 2 switch to another game (no replyTo), 4 the activity is going
 * away. Replies: 101 progress (percent, message), 102 ready (game_root, game_id), 103 error
 * (message). Each load runs on a worker thread under an id of its own; starting another load or
 * ending this one makes the id stale, which cancels the load and silences its replies.
 */
package org.cocos2dx.gameloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class GameLoaderService extends Service {

    private static final String TAG = "GameLoaderService";

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Set and cleared on the main thread, read by the workers when they reply. */
    private volatile Messenger client;
    private volatile int currentLoadId;
    /** The game this service last marked in use. */
    private volatile String gameInUse;
    private Thread restartThread;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1:
                case 3:
                    GameCacheConfig.applyFromBundle(data);
                    client = msg.replyTo;
                    startLoad(data.getString("zip_url"), data.getString("game_id"));
                    break;
                case 2:
                    GameCacheConfig.applyFromBundle(data);
                    endLoad();
                    if (restartThread != null) {
                        restartThread.interrupt();
                    }
                    restartThread = new Thread(new RestartEngineTask(GameLoaderService.this,
                            data.getString("zip_url"), data.getString("game_id")), "engine-restart");
                    restartThread.start();
                    break;
                case 4:
                    endLoad();
                    GameInUseTracker.markIdle(gameInUse);
                    client = null;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    boolean isLoadActive(int loadId) {
        return loadId == currentLoadId;
    }

    void pushProgress(int percent, String message) {
        Bundle data = new Bundle();
        data.putInt("percent", percent);
        data.putString("message", message);
        reply(101, data);
    }

    String formatDownloadProgress(int percent, String message) {
        return GameLoaderActivity.formatDownloadProgress(this, percent, message);
    }

    void launchEngine(String zipUrl, String gameId) {
        Intent intent = new Intent(this, CocosGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("zip_url", zipUrl);
        intent.putExtra("game_id", gameId);
        startActivity(intent);
    }

    /** Makes the current load's id stale; its worker stops at its next cancel check. */
    private void endLoad() {
        currentLoadId++;
    }

    private void startLoad(final String zipUrl, final String requestedGameId) {
        endLoad();
        final int loadId = currentLoadId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runLoad(loadId, zipUrl, requestedGameId);
            }
        }, "game-load-" + loadId).start();
    }

    private void runLoad(final int loadId, String zipUrl, String requestedGameId) {
        String id = GameIdResolver.resolveGameId(zipUrl, requestedGameId);
        File gamesDir = new File(getFilesDir(), "games");
        File gameDir = new File(gamesDir, id);
        File cacheDir = getCacheDir();
        File zip = new File(cacheDir, id + ".zip");
        File installing = new File(gamesDir, id + ".installing");
        ZipDownloadHelper.CancelCheck check = new ZipDownloadHelper.CancelCheck() {
            @Override
            public boolean isCancelled() {
                return !isLoadActive(loadId);
            }
        };
        synchronized (GameInUseTracker.lockFor(id)) {
            if (!isLoadActive(loadId)) {
                return;
            }
            String previous = gameInUse;
            if (previous != null && !previous.equals(id)) {
                GameInUseTracker.markIdle(previous);
            }
            GameInUseTracker.markInUse(id);
            gameInUse = id;
            File bootSet = null;
            try {
                File cachedRoot = ZipDownloadHelper.resolveGameRoot(gameDir);
                if (ZipDownloadHelper.isValidGame(cachedRoot)) {
                    Log.i(TAG, "Reuse cached game_id=" + id);
                    GameCacheEvictor.touchLastUsed(gameDir);
                    replyReady(loadId, cachedRoot, id);
                    return;
                }
                GameCacheEvictor.evictUntilSpaceFree(gamesDir, cacheDir, id, 0L);
                // What the boot fetch writes is a partial game until the whole zip is moved in.
                bootSet = gameDir;
                // With the boot set in place the game starts now and the rest of the load is silent.
                boolean silent = RangeBootFetcher.fetch(zipUrl, gameDir, check);
                if (silent) {
                    replyReady(loadId, ZipDownloadHelper.resolveGameRoot(gameDir), id);
                }
                ZipDownloadHelper.download(zipUrl, zip,
                        new FilteredProgressListener(this, silent, loadId), check);
                GameCacheEvictor.evictUntilSpaceFree(gamesDir, cacheDir, id, zip.length() * 3L);
                ZipDownloadHelper.unzip(zip, installing, silent ? null
                        : new LoadProgressListener(this, loadId,
                        getString(R.string.loader_status_unzipping)), check);
                if (!ZipDownloadHelper.isValidGame(ZipDownloadHelper.resolveGameRoot(installing))) {
                    throw new IllegalStateException(getString(R.string.loader_error_no_main_js));
                }
                ZipDownloadHelper.checkCancelled(check);
                ZipDownloadHelper.moveDir(installing, gameDir);
                bootSet = null;
                GameCacheEvictor.touchLastUsed(gameDir);
                GameCacheEvictor.evictUntilSpaceFree(gamesDir, cacheDir, id, 0L);
                Log.i(TAG, "installed game_id=" + id);
                if (!silent) {
                    replyReady(loadId, ZipDownloadHelper.resolveGameRoot(gameDir), id);
                }
            } catch (CancelledException e) {
                Log.i(TAG, "Load cancelled game_id=" + id);
            } catch (Exception e) {
                Log.e(TAG, "Load failed game_id=" + id, e);
                if (isLoadActive(loadId)) {
                    Bundle data = new Bundle();
                    data.putString("message", GameLoaderActivity.humanizeError(this, e));
                    reply(103, data);
                }
            } finally {
                zip.delete();
                new File(zip.getPath() + ".part").delete();
                ZipDownloadHelper.deleteRecursively(installing);
                if (bootSet != null) {
                    // Like a failed boot fetch, leave no partial game for the next launch to reuse.
                    ZipDownloadHelper.deleteRecursively(bootSet);
                }
            }
        }
    }

    private void replyReady(int loadId, File root, String gameId) {
        if (!isLoadActive(loadId)) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("game_root", root.getAbsolutePath());
        data.putString("game_id", gameId);
        reply(102, data);
    }

    private void reply(int what, Bundle data) {
        Messenger target = client;
        if (target == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            target.send(msg);
        } catch (RemoteException e) {
            Log.w(TAG, "client unreachable, dropping reply " + what, e);
        }
    }
}
