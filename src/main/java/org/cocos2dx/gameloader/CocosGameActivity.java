/*
 * Hosts the Cocos2d-x engine behind a loading overlay while a bound loader service fetches the
 * game, and starts the game only after the service reports where its files are. onCreate reads and
 * trims the launch extras, installs the overlay and binds the service. The connection callback
 * sends a load request whose replyTo is pushMessenger, and the service's progress, ready and error
 * replies arrive on pushHandler on the main thread. A ready reply stores the game root in
 * GamePathHolder and calls nativeStartGame on the GL thread. The overlay is then dropped on the
 * first frame report or after a ten-second backstop, and later launch intents go to the service as
 * switch requests unless they resolve to the running game, or load here when the launch had none.
 */
package org.cocos2dx.gameloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The Cocos2d-x game host. It shows a loading overlay over the engine while
 * the loader service fetches the game; the game is started once the service
 * reports the game root, and the overlay is dropped on the engine's first frame.
 */
public class CocosGameActivity extends Cocos2dxActivity {

    private static final String TAG = "CocosGameActivity";
    /**
     * Main-looper handler, so overlay drops requested from the GL thread or from the static
     * first-frame callback run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long OVERLAY_FADE_MS = 200L;
    private static final long CHROME_FADE_MS = 150L;

    /**
     * How long after starting the game the overlay waits for the first frame
     * before it is dropped anyway.
     */
    private static final long FIRST_FRAME_TIMEOUT_MS = 10_000L;

    /**
     * Weak, so the static first-frame callback cannot keep a destroyed activity alive; it is set
     * in onCreate and cleared in onDestroy, and a null referent makes onEngineFirstFrame a no-op.
     */
    private static volatile WeakReference<CocosGameActivity> sInstance =
            new WeakReference<>(null);
    private String zipUrl;
    private String requestedGameId;
    /**
     * Resolved id of the running game, compared by onNewIntent to ignore requests for the same
     * game; it is null while no usable zip URL was given.
     */
    private String activeGameId;
    /**
     * Null until the service connects and again after a failed send or a disconnect; while null,
     * sendToService drops every command.
     */
    private Messenger serviceMessenger;
    private boolean serviceBound;
    /**
     * Null once hidden, or when mFrameLayout was missing; every overlay update checks it, so
     * nulling it stops all later updates.
     */
    private View overlay;
    private ProgressBar progressBar;
    private TextView statusView;
    private TextView percentView;
    private TextView subtitleView;
    private TextView gameNameView;
    private View progressPanel;
    private View errorPanel;
    private TextView errorMessageView;
    private View btnRetry;
    private View btnClose;
    private View contentView;
    private View decorTop;
    private View backdrop;
    /**
     * Makes revealContent one-shot, so the chrome fades in only on the first progress, error or
     * retry.
     */
    private boolean contentRevealed;
    /**
     * Makes onReady one-shot for the activity's life; retryLoad does not reset it.
     */
    private boolean gamePhaseReleased;
    /**
     * Set by onError and cleared by retryLoad; it keeps the backstop from removing an overlay that
     * shows an error.
     */
    private boolean loadFailed;
    /**
     * Set first in onDestroy so that replies still queued on pushHandler are ignored.
     */
    private boolean engineGone;
    /**
     * Volatile because it is set from the first-frame callback, read by the main-thread backstop
     * and reset by retryLoad.
     */
    private volatile boolean firstFrameSeen;

    /**
     * Implemented natively; called only on the GL thread, after onReady has stored the game root.
     */
    private static native void nativeStartGame();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "PERF: onCreate enter");
        // Registered before anything else so that the static first-frame callback can reach this
        // instance.
        sInstance = new WeakReference<>(this);
        Intent intent = getIntent();
        // trimToNull turns a missing or whitespace-only extra into null, so later checks only need
        // to test for null.
        zipUrl = intent != null ? trimToNull(intent.getStringExtra("zip_url")) : null;
        requestedGameId = intent != null
                ? trimToNull(intent.getStringExtra("game_id"))
                : null;
        // Resolved only when there is a URL; with no URL activeGameId stays null until a later
        // launch intent brings one.
        activeGameId = zipUrl != null
                ? GameIdResolver.resolveGameId(zipUrl, requestedGameId)
                : null;
        // Clears any game root left from an earlier launch before super.onCreate sets up the
        // engine; onReady stores the new one.
        GamePathHolder.clear();
        super.onCreate(savedInstanceState);
        Log.i(TAG, "PERF: super.onCreate done (Activity base + loadLibrary + GLSurfaceView)");
        // Must follow super.onCreate, because the overlay is added to mFrameLayout and
        // installOverlay skips itself when that is null.
        installOverlay();
        // A rejected URL shows the error without a retry button and binds nothing, so no load is
        // requested until a later launch intent brings a usable URL.
        if (!isZipUrlAllowed(zipUrl)) {
            Log.e(TAG, "rejected launch: missing or non-http(s) zip_url");
            showError(getString(R.string.loader_missing_url), false);
            return;
        }
        Log.i(TAG, "game launch game_id=" + activeGameId);
        // The load request itself is sent from onServiceConnected, because serviceMessenger is
        // null until then.
        bindLoaderService();
    }

    @Override
    protected void onDestroy() {
        engineGone = true;
        sInstance = new WeakReference<>(null);
        // Message 4 carries no data and is sent before unbinding, while the messenger may still be
        // set; if it is not, sendToService drops it.
        sendToService(Message.obtain(null, 4));
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.w(TAG, "unbind failed", e);
            }
            serviceBound = false;
        }
        serviceMessenger = null;
        super.onDestroy();
        // Ends the whole process, engine included.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that forwardCacheBudget, which reads getIntent, forwards
        // the new intent's budget extras.
        setIntent(intent);
        if (intent == null) {
            return;
        }
        String newZipUrl = trimToNull(intent.getStringExtra("zip_url"));
        String newGameId = trimToNull(intent.getStringExtra("game_id"));
        // An unusable URL is only logged here, unlike in onCreate, where it shows the error panel.
        if (!isZipUrlAllowed(newZipUrl)) {
            Log.w(TAG, "ignoring launch request without a usable zip_url");
            return;
        }
        String newResolved = GameIdResolver.resolveGameId(newZipUrl, newGameId);
        // onCreate rejected its URL and bound nothing, so this intent is loaded as the launch.
        if (!isZipUrlAllowed(zipUrl)) {
            zipUrl = newZipUrl;
            requestedGameId = newGameId;
            activeGameId = newResolved;
            bindLoaderService();
            return;
        }
        // Both ids go through GameIdResolver, so a request that resolves to the id already running
        // sends nothing to the service.
        if (activeGameId != null && activeGameId.equals(newResolved)) {
            Log.i(TAG, "same game already running, ignoring switch request");
            return;
        }
        Log.i(TAG, "switch requested: " + activeGameId + " -> " + newResolved);
        // The new game is the running one from now on, so a later request for the previous game
        // switches back.
        activeGameId = newResolved;
        // The switch message (what 2) carries the raw game_id and no replyTo; zipUrl and
        // requestedGameId are left as they were, so a later retry still uses the original launch
        // values.
        Message msg = Message.obtain(null, 2);
        Bundle b = new Bundle();
        b.putString("zip_url", newZipUrl);
        b.putString("game_id", newGameId);
        forwardCacheBudget(b);
        msg.setData(b);
        sendToService(msg);
    }

    /** Called when the engine reports its first frame; drops the overlay. */
    public static void onEngineFirstFrame() {
        // Read once into a local, so an onDestroy that clears sInstance cannot null the instance
        // between the check and the call.
        CocosGameActivity self = sInstance.get();
        if (self == null) {
            return;
        }
        self.dropCoverOnFirstFrame();
    }

    /** Drops the overlay the first time a frame is reported. */
    private void dropCoverOnFirstFrame() {
        // Later frame reports return here, and the flag also tells the backstop not to fire.
        if (firstFrameSeen) {
            return;
        }
        firstFrameSeen = true;
        Log.i(TAG, "PERF: engine first frame, dropping overlay");
        // hideOverlay touches views, so it is posted to the main looper whatever thread reported
        // the frame.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        });
    }

    /** Delayed drop, armed when the game phase is released. */
    private void armFirstFrameBackstop() {
        // Fires FIRST_FRAME_TIMEOUT_MS after nativeStartGame; it does nothing if a frame arrived
        // or an error is showing, and hideOverlay returns early if the overlay is already gone.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!firstFrameSeen && !loadFailed) {
                    Log.w(TAG, "no first frame within "
                            + FIRST_FRAME_TIMEOUT_MS + "ms, dropping overlay anyway");
                    hideOverlay();
                }
            }
        }, FIRST_FRAME_TIMEOUT_MS);
    }

    /** Fades the overlay out and removes it from its parent. */
    private void hideOverlay() {
        final View view = overlay;
        if (view == null) {
            return;
        }
        // Nulled before the fade starts, so a second call returns early and onProgress, setStatus
        // and showError stop updating the overlay at once.
        overlay = null;
        view.animate().alpha(0f).setDuration(OVERLAY_FADE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Removes the view only when its parent is a FrameLayout, which is what
                // installOverlay added it to.
                if (view.getParent() instanceof FrameLayout) {
                    ((FrameLayout) view.getParent()).removeView(view);
                }
            }
        }).start();
    }

    /** Copies the cache budget extras of the launch intent into the bundle. */
    private void forwardCacheBudget(Bundle out) {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("max_cached_games")) {
            int count = intent.getIntExtra("max_cached_games", -1);
            // A game count below 1 is not forwarded, so the service gets no entry for it.
            if (count >= 1) {
                out.putInt("max_cached_games", count);
            }
        }
        if (intent.hasExtra("max_cache_bytes")) {
            // The byte budget is read as a long first; when that yields no positive value it is
            // read as an int and forwarded as an int, and non-positive values are dropped.
            long bytes = intent.getLongExtra("max_cache_bytes", -1L);
            if (bytes > 0) {
                out.putLong("max_cache_bytes", bytes);
            } else {
                int intBytes = intent.getIntExtra("max_cache_bytes", -1);
                if (intBytes > 0) {
                    out.putInt("max_cache_bytes", intBytes);
                }
            }
        }
    }

    @Override
    public boolean isTaskRoot() {
        // Always returns true, whatever this activity's real position in its task.
        return true;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // RGB 565, no alpha, 16-bit depth and 8-bit stencil.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    private void bindLoaderService() {
        Intent intent = new Intent(this, GameLoaderService.class);
        try {
            // Started as well as bound, so under Android's rules the service keeps running after
            // unbinding until it is stopped; a failure is only logged and the overlay stays up
            // with no progress.
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "cannot reach loader service", e);
        }
    }

    private void requestLoad() {
        // The load request (what 1) sets replyTo to pushMessenger so the service can send the 101
        // to 103 replies back; it carries the raw requestedGameId, not the resolved one.
        Message msg = Message.obtain(null, 1);
        msg.replyTo = pushMessenger;
        Bundle b = new Bundle();
        b.putString("zip_url", zipUrl);
        b.putString("game_id", requestedGameId);
        forwardCacheBudget(b);
        msg.setData(b);
        sendToService(msg);
    }

    private void retryLoad() {
        // Without a usable URL the retry button only closes the activity.
        if (!isZipUrlAllowed(zipUrl)) {
            finish();
            return;
        }
        // Both flags are reset so that the backstop and the first-frame drop work again for the
        // new attempt.
        loadFailed = false;
        firstFrameSeen = false;
        // The retry request (what 3) carries the same bundle and replyTo as the load request.
        Message msg = Message.obtain(null, 3);
        msg.replyTo = pushMessenger;
        Bundle b = new Bundle();
        b.putString("zip_url", zipUrl);
        b.putString("game_id", requestedGameId);
        forwardCacheBudget(b);
        msg.setData(b);
        sendToService(msg);
        // Puts the overlay back in its progress state at 0% until the service reports again.
        if (overlay != null) {
            revealContent();
            if (errorPanel != null) {
                errorPanel.setVisibility(View.GONE);
            }
            if (progressPanel != null) {
                progressPanel.setVisibility(View.VISIBLE);
            }
            if (subtitleView != null) {
                subtitleView.setText(R.string.loader_subtitle);
            }
            if (btnClose != null) {
                btnClose.setVisibility(View.GONE);
            }
            setStatus(getString(R.string.loader_status_default), 0);
        }
    }

    private void onProgress(int percent, String statusText) {
        // Progress that arrives after the overlay was dropped is ignored.
        if (overlay == null) {
            return;
        }
        revealContent();
        // Any progress hides the error panel, so a progress reply after an error switches the
        // overlay back to the progress view.
        if (errorPanel != null) {
            errorPanel.setVisibility(View.GONE);
        }
        if (progressPanel != null) {
            progressPanel.setVisibility(View.VISIBLE);
        }
        // With no message from the service, the downloading text is shown; a missing percent
        // arrives as -1, which setStatus shows as indeterminate.
        String text = statusText != null
                ? statusText
                : getString(R.string.loader_status_downloading);
        setStatus(text, percent);
    }

    private void onReady(String path, String gameId) {
        if (gamePhaseReleased) {
            Log.i(TAG, "ready ignored: gate already released");
            return;
        }
        // An empty path returns without setting the gate, so a later ready reply with a real path
        // can still start the game.
        if (path == null || path.length() == 0) {
            return;
        }
        // Set before anything is queued, so a duplicate ready reply is ignored even if it arrives
        // before the GL thread runs.
        gamePhaseReleased = true;
        // Stored before the GL-thread call is queued, so the root is in place when nativeStartGame
        // runs.
        GamePathHolder.setGameRoot(path);
        Log.i(TAG, "releasing gate game_id=" + gameId + " root=" + path);
        setStatus(getString(R.string.loader_status_launching), 100);
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "PERF: call nativeStartGame");
                nativeStartGame();
                // The backstop is armed only after the start call, so its ten seconds count from
                // the game start.
                armFirstFrameBackstop();
            }
        });
    }

    private void onError(String message) {
        Log.w(TAG, "load error: " + message);
        loadFailed = true;
        // Retry is offered only when the launch URL is usable, because retryLoad would just close
        // otherwise.
        showError(message, isZipUrlAllowed(zipUrl));
    }

    private void installOverlay() {
        if (mFrameLayout == null) {
            Log.w(TAG, "mFrameLayout unavailable, overlay skipped");
            return;
        }
        // Inflated against mFrameLayout for its layout params, but not attached; it is then added
        // explicitly at full size on top of the engine view.
        overlay = LayoutInflater.from(this).inflate(
                R.layout.activity_game_loader, mFrameLayout, false);
        // Clickable and focusable, so touches and key focus stop at the overlay rather than
        // reaching the GL view beneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        mFrameLayout.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        progressBar = overlay.findViewById(R.id.progress);
        statusView = overlay.findViewById(R.id.status);
        percentView = overlay.findViewById(R.id.percent);
        subtitleView = overlay.findViewById(R.id.subtitle);
        gameNameView = overlay.findViewById(R.id.game_name);
        progressPanel = overlay.findViewById(R.id.progress_panel);
        errorPanel = overlay.findViewById(R.id.error_panel);
        errorMessageView = overlay.findViewById(R.id.error_message);
        btnRetry = overlay.findViewById(R.id.btn_retry);
        btnClose = overlay.findViewById(R.id.btn_close);
        contentView = overlay.findViewById(R.id.content);
        decorTop = overlay.findViewById(R.id.decor_top);
        backdrop = overlay.findViewById(R.id.backdrop);
        // The name line shows the raw requested id and stays as laid out when none was given.
        if (gameNameView != null && requestedGameId != null) {
            gameNameView.setText(requestedGameId);
        }
        if (subtitleView != null) {
            subtitleView.setText(R.string.loader_subtitle);
        }
        // Both panels start hidden; the first progress or error reply shows one of them and fades
        // in the chrome.
        if (progressPanel != null) {
            progressPanel.setVisibility(View.GONE);
        }
        if (errorPanel != null) {
            errorPanel.setVisibility(View.GONE);
        }
        if (btnClose != null) {
            btnClose.setVisibility(View.GONE);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (btnRetry != null) {
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();
                }
            });
        }
    }

    /** Fades in the overlay's backdrop, decoration and content, once. */
    private void revealContent() {
        if (contentRevealed) {
            return;
        }
        contentRevealed = true;
        fadeIn(backdrop);
        fadeIn(decorTop);
        fadeIn(contentView);
    }

    private static void fadeIn(View v) {
        if (v == null) {
            return;
        }
        // Keeps the alpha from the layout as the fade target, and a view laid out at 0 fades to 1;
        // for example, a backdrop at 0.6 fades from 0 to 0.6 over 150 ms.
        float target = v.getAlpha() > 0f ? v.getAlpha() : 1f;
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(target).setDuration(CHROME_FADE_MS).start();
    }

    private void showError(final String message, final boolean canRetry) {
        if (overlay == null) {
            return;
        }
        // The work is posted and the overlay is checked again when it runs, since hideOverlay may
        // have nulled it in between.
        overlay.post(new Runnable() {
            @Override
            public void run() {
                if (overlay == null) {
                    return;
                }
                revealContent();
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
                    btnRetry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
                }
                if (btnClose != null) {
                    btnClose.setVisibility(View.VISIBLE);
                }
                // Focus goes to retry when it is shown, otherwise to close, so the panel can be
                // used without touch.
                View focusTarget = canRetry && btnRetry != null
                        && btnRetry.getVisibility() == View.VISIBLE
                        ? btnRetry : btnClose;
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                }
            }
        });
    }

    private void setStatus(final String text, final int percent) {
        if (overlay == null) {
            return;
        }
        overlay.post(new Runnable() {
            @Override
            public void run() {
                if (overlay == null) {
                    return;
                }
                if (statusView != null) {
                    statusView.setText(text);
                }
                if (progressBar == null) {
                    return;
                }
                // A negative percent means the amount is unknown, so the bar becomes indeterminate
                // and placeholder text replaces the number; for 42, the bar is set to 42 and the
                // text to "42%".
                if (percent < 0) {
                    progressBar.setIndeterminate(true);
                    if (percentView != null) {
                        percentView.setText("\u2026");
                    }
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                    if (percentView != null) {
                        percentView.setText(percent + "%");
                    }
                }
            }
        });
    }

    private void sendToService(Message msg) {
        if (serviceMessenger == null) {
            Log.w(TAG, "loader service unavailable, dropping command " + msg.what);
            return;
        }
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot reach loader service", e);
            // After a failed send both fields are cleared, so later commands are dropped and
            // onDestroy skips unbinding; rebinding happens only in onServiceDisconnected.
            serviceMessenger = null;
            serviceBound = false;
        }
    }

    /**
     * Bound to the main looper, so every service reply runs on the UI thread and can touch views
     * directly.
     */
    private final Handler pushHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (engineGone) {
                return;
            }
            Bundle b = msg.getData();
            if (b == null) {
                return;
            }
            // 101 carries percent and message, 102 carries game_root and game_id, and 103 carries
            // message; any other code goes to the default Handler handling.
            switch (msg.what) {
                case 101:
                    onProgress(b.getInt("percent", -1), b.getString("message"));
                    break;
                case 102:
                    onReady(b.getString("game_root"),
                            b.getString("game_id"));
                    break;
                case 103:
                    onError(b.getString("message"));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Passed as replyTo in the load and retry requests; the switch request does not set it.
     */
    private final Messenger pushMessenger = new Messenger(pushHandler);

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            serviceBound = true;
            Log.i(TAG, "loader service connected");
            // Every connection, including one after a rebind, sends a fresh load request, so
            // loading starts over after the service reconnects.
            requestLoad();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            serviceBound = false;
            Log.w(TAG, "loader service disconnected, rebinding");
            // Rebinds straight away; the new onServiceConnected then repeats the load request.
            bindLoaderService();
        }
    };

    /** Accepts only non-empty URLs with an http or https scheme. */
    private static boolean isZipUrlAllowed(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        try {
            String scheme = Uri.parse(url).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, " a " becomes "a", while null, "" and "  " all become null.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * JS sanity check: pingFromJs("x") returns "pong:x".
     */
    public static String pingFromJs(String input) {
        Log.i(TAG, "pingFromJs: " + (input != null ? input : ""));
        return "pong:" + (input != null ? input : "");
    }
}
