/*
 * Downloads a game zip named by the launching intent, unpacks it into a per-game folder under the
 * app's files directory and then opens CocosGameActivity on the folder that holds main.js; a
 * folder that already holds main.js is reused without downloading. onCreate resolves a directory
 * id and a display name, and startLoad runs runPipeline on a worker thread. The worker reaches the
 * UI only by posting Runnables to mainHandler. Each load carries a generation number from
 * loadGeneration, and the cancelled flag, the thread interrupt and that number together let a
 * newer load, Back, Close or onDestroy make older work stop and drop its UI updates.
 */
package org.cocos2dx.gameloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GameLoaderActivity extends Activity {

    private static final String TAG = "GameLoaderActivity";

    private ProgressBar progressBar;
    private TextView statusView;
    private TextView percentView;
    private TextView gameNameView;
    private TextView subtitleView;
    private View progressPanel;
    private View errorPanel;
    private TextView errorMessageView;
    private View btnRetry;
    private View btnClose;

    private String zipUrl;
    private String gameId;

    /**
     * Bound to the main looper because runPipeline runs on the worker thread, so every view change
     * from the worker is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by cancelLoad and, briefly, by startLoad; read by each posted UI runnable and by every
     * cancel check.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Bumped by each startLoad and cancelLoad; a load keeps the number it started with and counts
     * as stale once the counter has moved past it.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger(0);
    /**
     * Holds only the latest worker; earlier workers are interrupted but never joined, so several
     * can briefly overlap.
     */
    private Thread workerThread;
    /**
     * Written from both the worker and the main thread, hence volatile.
     */
    private volatile boolean loading;

    private String appString(int resId) {
        return getApplicationContext().getString(resId);
    }

    private String appString(int resId, Object... args) {
        return getApplicationContext().getString(resId, args);
    }

    /**
     * Static, so it needs no activity instance; null is treated as empty, so null returns "pong:"
     * and "abc" returns "pong:abc".
     */
    public static String pingFromJs(String value) {
        if (value == null) {
            value = "";
        }
        Log.i(TAG, "pingFromJs: " + value);
        return "pong:" + value;
    }

    /**
     * 取消：只 interrupt，不 join。
     */
    private void cancelLoad() {
        cancelled.set(true);
        // Bumping the generation makes the running load stale even if a later startLoad clears the
        // cancelled flag again.
        loadGeneration.incrementAndGet();
        if (workerThread != null) {
            workerThread.interrupt();
        }
        loading = false;
    }

    /**
     * A load counts as cancelled when the shared flag is set, when the calling thread is
     * interrupted, or when a newer generation exists; the interrupt test reads whichever thread
     * calls isCancelled.
     */
    private ZipDownloadHelper.CancelCheck cancelCheckerFor(final int generation) {
        return new ZipDownloadHelper.CancelCheck() {
            @Override
            public boolean isCancelled() {
                return cancelled.get()
                        || Thread.currentThread().isInterrupted()
                        || generation != loadGeneration.get();
            }
        };
    }

    /**
     * Takes the last path segment of the URL, drops a trailing ".zip" in any letter case and
     * filters the characters; for example the path "/pkgs/demo-1.2.ZIP" becomes "demo-1.2".
     */
    private static String fileNameFromUrl(final String url) {
        String name = "game";
        try {
            // A URL that URI.create rejects, such as one containing a space, throws here and the
            // catch keeps "game".
            String path = URI.create(url).getPath();
            if (path != null && path.length() > 0) {
                int slash = path.lastIndexOf('/');
                name = slash >= 0 ? path.substring(slash + 1) : path;
            }
        } catch (Exception ignored) {
        }
        // The lowercase copy is used only for the suffix test, so the kept name keeps its original
        // letter case.
        String lower = name.toLowerCase();
        if (lower.endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        name = sanitizeGameId(name);
        // Falls back to "game" when sanitizing leaves nothing or only dots, so the id is never
        // empty and never names a parent folder.
        return name.length() > 0 && !GameIdResolver.isOnlyDots(name) ? name : "game";
    }

    /**
     * Each digest byte is masked to 0..255 and padded to two hex digits, so a byte of -1 gives
     * "ff" and a byte of 10 gives "0a".
     */
    private static String md5Hex(final String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(digest[i] & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            // Reached only if MD5 or UTF-8 is not available; the filtered text is then used, or
            // "game_" plus the absolute hash code when filtering leaves nothing usable.
            String id = sanitizeGameId(text);
            return id.length() > 0 && !GameIdResolver.isOnlyDots(id)
                    ? id : ("game_" + Math.abs(text.hashCode()));
        }
    }

    /**
     * 有 game_id 且只含合法字符、又不全是点则直接用；含非法字符则用其 MD5；没有则用 URL 中的文件名。
     */
    static String resolveGameId(final String url, final String extraGameIdOrNull) {
        if (extraGameIdOrNull != null) {
            // The id is trimmed first, so " abc " counts as the valid id "abc"; "my game" filters
            // to "mygame", the lengths 7 and 6 differ, and it is hashed.
            String id = extraGameIdOrNull.trim();
            if (id.length() > 0) {
                String safe = sanitizeGameId(id);
                // The id is used as given only when sanitizing removed nothing and it is not only
                // dots; any dropped character means the id is hashed, so different raw ids do not
                // collapse to the same directory name.
                if (safe.length() == id.length() && safe.length() > 0
                        && !GameIdResolver.isOnlyDots(safe)) {
                    return safe;
                }
                // Ids containing characters outside letters, digits, '_', '-' and '.', or made only
                // of dots, become a 32-character lowercase hex MD5 of the trimmed id.
                return md5Hex(id);
            }
        }
        // Used when the extra is absent or only whitespace.
        return fileNameFromUrl(url);
    }

    /**
     * 有 game_id 则用去空白后的值；否则用 URL 中的文件名。
     */
    static String resolveDisplayName(final String url, final String extraGameIdOrNull) {
        // Unlike resolveGameId, this shows the trimmed id even when it holds characters that would
        // make the directory name a hash.
        if (extraGameIdOrNull != null) {
            String id = extraGameIdOrNull.trim();
            if (id.length() > 0) {
                return id;
            }
        }
        return fileNameFromUrl(url);
    }

    /**
     * Returns null when the folder is missing or is not a directory; a folder counts as ready only
     * when main.js exists in the root that ZipDownloadHelper.resolveGameRoot returns for it.
     */
    private static File findReadyGameRoot(final File gameDir) {
        if (gameDir == null || !gameDir.isDirectory()) {
            return null;
        }
        File root = ZipDownloadHelper.resolveGameRoot(gameDir);
        if (new File(root, "main.js").exists()) {
            return root;
        }
        return null;
    }

    /**
     * A negative percent means the total is unknown, so the listener's own line is shown, or the
     * generic downloading text when that line is null; 42 gives the percentage string with 42.
     */
    static String formatDownloadProgress(Context context, final int percent, final String line) {
        if (percent >= 0) {
            return context.getString(R.string.loader_status_downloading_pct, percent);
        }
        return line != null ? line : context.getString(R.string.loader_status_downloading);
    }

    /**
     * The message prefixes are checked before the exception type, so an IOException whose message
     * starts with "insufficient_space:" gets the no-space text; the three java.net types are
     * themselves IOException subclasses, so the last test covers them too.
     */
    static String humanizeError(Context context, final Exception e) {
        String msg = e.getMessage();
        if (msg != null && msg.startsWith("insufficient_space:")) {
            return context.getString(R.string.loader_error_no_space);
        }
        if (msg != null && msg.startsWith("HTTP ")) {
            return context.getString(R.string.loader_error_network, msg);
        }
        if (e instanceof java.net.UnknownHostException
                || e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.ConnectException
                || e instanceof IOException) {
            if (msg == null) msg = e.getClass().getSimpleName();
            return context.getString(R.string.loader_error_network, msg);
        }
        return msg == null ? e.toString() : msg;
    }

    /**
     * Called from both the worker and the main thread; any one of cancellation, a newer generation
     * or a finishing activity ends the load.
     */
    private boolean isLoadActive(final int generation) {
        return !cancelled.get()
                && generation == loadGeneration.get()
                && !isFinishing();
    }

    private void launchEngine(final String gameRoot, final String loadedGameId, final int generation) {
        // Posted before the launch runnable on the same handler, so the launching text is queued
        // first.
        setStatus(appString(R.string.loader_status_launching), 100);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The id lock handed off by runPipeline is released here whether or not the load
                // was cancelled between posting and running, or later loads of this id would block.
                loading = false;
                GameInUseTracker.markIdle(loadedGameId);
                // Checked again on the main thread, since a cancel can land after the worker
                // posted this runnable.
                if (!isLoadActive(generation)) {
                    return;
                }
                Intent intent = new Intent(GameLoaderActivity.this, CocosGameActivity.class);
                intent.putExtra("zip_url", zipUrl);
                intent.putExtra("game_root", gameRoot);
                intent.putExtra("game_id", loadedGameId);
                startActivity(intent);
                // Finishing removes the loader, so Back from the game does not return to it.
                finish();
            }
        });
    }

    private void runPipeline(final String url, final String id, final int generation) {
        ZipDownloadHelper.CancelCheck cancelChecker = cancelCheckerFor(generation);
        // The unpacked game lives in files/games/<id>, while the zip is downloaded into the cache
        // directory.
        File gamesDir = new File(getFilesDir(), "games");
        File gameDir = new File(gamesDir, id);
        File downloadTmp = getCacheDir();

        final Object idLock = GameInUseTracker.lockFor(id);
        // Marked in use for the whole pipeline; the outer finally clears the mark unless
        // launchEngine has taken it over.
        GameInUseTracker.markInUse(id);
        // 交给 launchEngine 后由它负责释放锁
        boolean keepIdLockForHandoff = false;
        try {
            // Workers holding the object lockFor returns for this id run this block one at a time,
            // so a retry's worker can wait here while an interrupted older worker unwinds.
            synchronized (idLock) {
            // Checked again after getting the lock, because the wait may have outlasted this load.
            if (!isLoadActive(generation)) {
                loading = false;
                return;
            }
            try {
                gamesDir.mkdirs();

                File cachedRoot = findReadyGameRoot(gameDir);
                if (cachedRoot != null) {
                    // On a cache hit the folder's last-used mark is refreshed and no download
                    // happens.
                    GameCacheEvictor.touchLastUsed(gameDir);
                    Log.i(TAG, "Reuse cached game_id=" + id
                            + " root=" + cachedRoot.getAbsolutePath());
                    setStatus(appString(R.string.loader_status_cached), 100);
                    launchEngine(cachedRoot.getAbsolutePath(), id, generation);
                    keepIdLockForHandoff = true;
                    return;
                }

                ZipDownloadHelper.checkCancelled(cancelChecker);
                // The first eviction asks for zero extra bytes because the zip size is not yet
                // known.
                GameCacheEvictor.evictUntilSpaceFree(gamesDir, downloadTmp, id, 0L);

                File downloadZip = new File(downloadTmp, id + ".zip");
                // Unzipping goes into games/<id>.installing and is moved into place afterwards, so
                // a partial unzip never sits at the folder findReadyGameRoot checks.
                File gameTmp = new File(gamesDir, id + ".installing");
                boolean installed = false;
                try {
                    setStatus(appString(R.string.loader_status_downloading), 0);
                    ZipDownloadHelper.download(url, downloadZip, new ZipDownloadHelper.ProgressListener() {
                        @Override
                        public void onProgress(final int percent, final String line) {
                            if (!isLoadActive(generation)) {
                                return;
                            }
                            setStatus(formatDownloadProgress(GameLoaderActivity.this, percent, line), percent);
                        }
                    }, cancelChecker);

                    // The download can return after a cancel that its checker did not catch, so
                    // the load stops here before unzipping.
                    if (!isLoadActive(generation)) {
                        loading = false;
                        return;
                    }

                    // Passes three times the zip size as the room needed, for example 120,000,000
                    // bytes for a 40,000,000-byte zip.
                    GameCacheEvictor.evictUntilSpaceFree(gamesDir, downloadTmp, id, downloadZip.length() * 3L);

                    setStatus(appString(R.string.loader_status_unzipping), 0);
                    ZipDownloadHelper.unzip(downloadZip, gameTmp, new ZipDownloadHelper.ProgressListener() {
                        @Override
                        public void onProgress(final int percent, final String line) {
                            if (!isLoadActive(generation)) {
                                return;
                            }
                            setStatus(appString(R.string.loader_status_unzipping), percent);
                        }
                    }, cancelChecker);

                    // main.js is checked in the staging folder before the move, so an archive
                    // without it never becomes the game folder.
                    File installedRoot = ZipDownloadHelper.resolveGameRoot(gameTmp);
                    if (!new File(installedRoot, "main.js").exists()) {
                        throw new IllegalStateException(appString(R.string.loader_error_no_main_js));
                    }

                    // This is the last cancel check; once moveDir succeeds, installed stops the
                    // finally from deleting the staging folder.
                    ZipDownloadHelper.checkCancelled(cancelChecker);
                    ZipDownloadHelper.moveDir(gameTmp, gameDir);
                    installed = true;
                    GameCacheEvictor.touchLastUsed(gameDir);

                    GameCacheEvictor.evictUntilSpaceFree(gamesDir, downloadTmp, id, 0L);

                    // The root is resolved again because the path found inside the staging folder
                    // no longer applies after the move.
                    File root = ZipDownloadHelper.resolveGameRoot(gameDir);
                    if (!new File(root, "main.js").exists()) {
                        throw new IllegalStateException(appString(R.string.loader_error_no_main_js));
                    }

                    Log.i(TAG, "game_id=" + id + " root=" + root.getAbsolutePath());
                    launchEngine(root.getAbsolutePath(), id, generation);
                    keepIdLockForHandoff = true;
                } finally {
                    // The finally deletes the zip and its ".part" sibling on success, failure and
                    // cancel alike; the staging folder is removed only when it was never moved.
                    downloadZip.delete();
                    new File(downloadZip.getAbsolutePath() + ".part").delete();
                    if (!installed && gameTmp.exists()) {
                        ZipDownloadHelper.deleteRecursively(gameTmp);
                    }
                }
            } catch (CancelledException e) {
                // Cancellation reported through the checker ends the load quietly, without error
                // UI.
                Log.i(TAG, "Load cancelled game_id=" + id);
                loading = false;
            } catch (Exception e) {
                // Interrupting the worker can make IO throw ordinary exceptions, so any failure is
                // treated as a cancel when the checker reports one.
                if (cancelChecker.isCancelled()) {
                    Log.i(TAG, "Load cancelled (interrupted IO) game_id=" + id);
                    loading = false;
                } else {
                    Log.e(TAG, "Load failed", e);
                    loading = false;
                    // An error is shown only for the current load, so a stale worker cannot
                    // overwrite a newer load's screen.
                    if (isLoadActive(generation)) {
                        showError(humanizeError(GameLoaderActivity.this, e), true);
                    }
                }
            }
            }
        } finally {
            if (!keepIdLockForHandoff) {
                // Released here unless launchEngine took over the mark, which it clears in its
                // posted runnable.
                GameInUseTracker.markIdle(id);
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits, '_', '-' and '.', so non-ASCII letters are dropped as
     * well, and "Dé mo!" becomes "Dmo"; dots survive, so callers test for dot-only results.
     */
    private static String sanitizeGameId(final String raw) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A negative percent makes the bar indeterminate and shows "…" in place of a number; updates
     * are dropped once cancelled or finishing.
     */
    private void setStatus(final String line, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || cancelled.get()) {
                    return;
                }
                if (statusView != null) {
                    statusView.setText(line);
                }
                if (progressBar != null) {
                    if (percent < 0) {
                        progressBar.setIndeterminate(true);
                        if (percentView != null) {
                            percentView.setText("…");
                        }
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(percent);
                        if (percentView != null) {
                            percentView.setText(percent + "%");
                        }
                    }
                }
            }
        });
    }

    /**
     * Switches from the progress panel to the error panel; the retry button is shown only when
     * allowRetry is true.
     */
    private void showError(final String message, final boolean allowRetry) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || cancelled.get()) {
                    return;
                }
                loading = false;
                if (subtitleView != null) {
                    subtitleView.setText(R.string.loader_error_title);
                }
                if (progressPanel != null) {
                    progressPanel.setVisibility(View.GONE);
                }
                if (errorPanel != null) {
                    errorPanel.setVisibility(View.VISIBLE);
                }
                if (errorMessageView != null) {
                    errorMessageView.setText(message != null ? message : "");
                }
                if (btnRetry != null) {
                    btnRetry.setVisibility(allowRetry ? View.VISIBLE : View.GONE);
                }
                // Focus goes to retry when it is shown, otherwise to close, and the request is
                // deferred with View.post so it runs after the visibility changes above.
                final View focusTarget = allowRetry && btnRetry != null
                        && btnRetry.getVisibility() == View.VISIBLE
                        ? btnRetry : btnClose;
                if (focusTarget != null) {
                    focusTarget.post(new Runnable() {
                        @Override
                        public void run() {
                            focusTarget.requestFocus();
                        }
                    });
                }
            }
        });
    }

    /**
     * Does not check the cancelled flag, because startLoad clears that flag before posting this;
     * the nested setStatus posts again, so the status text follows the panel switch.
     */
    private void showLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (subtitleView != null) {
                    subtitleView.setText(R.string.loader_subtitle);
                }
                if (progressPanel != null) {
                    progressPanel.setVisibility(View.VISIBLE);
                }
                if (errorPanel != null) {
                    errorPanel.setVisibility(View.GONE);
                }
                setStatus(getString(R.string.loader_status_default), 0);
            }
        });
    }

    private void startLoad() {
        // Needs a URL and an id from onCreate; a retry reuses both.
        if (zipUrl == null || zipUrl.length() == 0 || gameId == null) {
            return;
        }

        // The flag is raised and the old worker interrupted before the new generation is taken, so
        // the old worker sees the cancel at once; after the flag is cleared, the newer generation
        // alone keeps it stale.
        cancelled.set(true);
        if (workerThread != null) {
            workerThread.interrupt();
        }

        final int generation = loadGeneration.incrementAndGet();
        cancelled.set(false);
        showLoading();
        loading = true;

        final String url = zipUrl;
        final String id = gameId;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runPipeline(url, id, generation);
            }
        }, "game-zip-loader");
        workerThread.start();
    }

    private void requestCancelAndFinish() {
        cancelLoad();
        finish();
    }

    /**
     * Back cancels the load and closes the loader.
     */
    @Override
    public void onBackPressed() {
        requestCancelAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_loader);

        progressBar = findViewById(R.id.progress);
        statusView = findViewById(R.id.status);
        percentView = findViewById(R.id.percent);
        gameNameView = findViewById(R.id.game_name);
        subtitleView = findViewById(R.id.subtitle);
        progressPanel = findViewById(R.id.progress_panel);
        errorPanel = findViewById(R.id.error_panel);
        errorMessageView = findViewById(R.id.error_message);
        btnRetry = findViewById(R.id.btn_retry);
        btnClose = findViewById(R.id.btn_close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCancelAndFinish();
            }
        });
        // Retry starts a new generation with the same URL and id.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoad();
            }
        });

        // Cache settings are applied before the first load so its first eviction already uses
        // them.
        GameCacheConfig.applyFromBundle(getIntent() != null ? getIntent().getExtras() : null);

        // The URL and the optional game_id come from intent extras; a missing intent leaves both
        // null.
        zipUrl = getIntent() != null ? getIntent().getStringExtra("zip_url") : null;
        String extraGameId = getIntent() != null ? getIntent().getStringExtra("game_id") : null;

        // A URL that is blank after trimming shows the missing-URL error with no retry button.
        if (zipUrl != null && zipUrl.trim().length() != 0) {
            zipUrl = zipUrl.trim();
            gameId = resolveGameId(zipUrl, extraGameId);
            String displayName = resolveDisplayName(zipUrl, extraGameId);
            if (gameNameView != null) {
                gameNameView.setText(displayName);
            }
            startLoad();
        } else {
            if (gameNameView != null) {
                gameNameView.setText("");
            }
            showError(getString(R.string.loader_missing_url), false);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes the worker stop and every posted UI runnable return early;
        // launchEngine's runnable still clears the in-use mark before its check.
        cancelLoad();
        super.onDestroy();
    }
}
