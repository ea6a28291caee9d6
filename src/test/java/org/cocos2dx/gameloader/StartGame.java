/*
 * The start: plays Android's part for one launch under Robolectric and prints each change of the
 * screen. Run it as
 *   mvn -q test -Dtest=StartGame -Dzip_url=URL [-Dgame_id=ID] [-Dmax_cached_games=N]
 *       [-Dmax_cache_bytes=N] [-Dscreen=loader] [-Dswitch_zip_url=URL2]
 * Its name keeps it out of the test suite.
 */
package org.cocos2dx.gameloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /**
     * Robolectric's application, whose shadow records the activities started from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen printed last, so show prints only when something changes.
     */
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        // Properties become launch extras: the game limit as an int and the byte limit as a long.
        Intent intent = GameServer.intent(System.getProperty("zip_url"),
                System.getProperty("game_id"));
        String maxGames = System.getProperty("max_cached_games");
        if (maxGames != null) {
            intent.putExtra("max_cached_games", Integer.parseInt(maxGames));
        }
        String maxBytes = System.getProperty("max_cache_bytes");
        if (maxBytes != null) {
            intent.putExtra("max_cache_bytes", Long.parseLong(maxBytes));
        }
        // In loader mode, GameLoaderActivity runs first and its started intent then drives
        // CocosGameActivity; if it shows an error the run stops.
        if ("loader".equals(System.getProperty("screen"))) {
            System.out.println("== GameLoaderActivity");
            if (!follow(open(GameLoaderActivity.class,
                    intent.setClass(app, GameLoaderActivity.class)).get())) {
                return;
            }
            // getNextStartedActivity removes the intent from the queue, so the later peek for a
            // restart sees only new starts.
            intent = shadowOf(app).getNextStartedActivity();
            System.out.println("it starts CocosGameActivity with " + intent.getExtras());
        }
        ActivityController<CocosGameActivity> game = playGame(intent);
        String switchUrl = System.getProperty("switch_zip_url");
        if (game == null || switchUrl == null) {
            return;
        }
        System.out.println("== a new launch intent for " + switchUrl);
        // The new launch intent goes to the running game; the loop waits up to 5 s of real time,
        // stepping the looper, for something to be started.
        game.newIntent(GameServer.intent(switchUrl, null));
        long deadline = System.currentTimeMillis() + 5000L;
        while (shadowOf(app).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("nothing was started in 5 s: the same game goes on");
                return;
            }
            step();
        }
        Intent restart = shadowOf(app).getNextStartedActivity();
        System.out.println("the service restarts the engine with " + restart.getExtras());
        // The old activity is torn down before the restart intent is played, as happens when one
        // activity replaces another.
        game.pause().stop().destroy();
        playGame(restart);
    }

    /** Starts CocosGameActivity and follows it to the game's start; null on an error. */
    private ActivityController<CocosGameActivity> playGame(Intent intent) throws Exception {
        System.out.println("== CocosGameActivity");
        GameServer.bindRealService();
        ActivityController<CocosGameActivity> controller = open(CocosGameActivity.class, intent);
        if (!follow(controller.get())) {
            return null;
        }
        // follow returned true without an error, so the root is set unless another activity was
        // started instead.
        File root = new File(GamePathHolder.getGameRoot());
        System.out.println("game started, root " + GamePathHolder.getGameRoot());
        List<String> files = list(root, "");
        System.out.println("files " + files);
        // The first listing is taken at game start; the second, after joinLoads, is printed only
        // when background loading added or changed files.
        GameServer.joinLoads();
        List<String> installed = list(root, "");
        if (!files.equals(installed)) {
            System.out.println("installed in full, files " + installed);
        }
        return controller;
    }

    /**
     * Starts the activity, printing each change of its screen from its creation on: a change is
     * printed once the task that made it has run.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // The activity is only created here so the text watcher is attached before start and
        // resume, whose changes it must also catch.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        final Activity activity = controller.get();
        final Handler main = new Handler(Looper.getMainLooper());
        GameServer.watchTexts(activity, new Runnable() {
            @Override
            public void run() {
                // Posting at the front of the queue makes the print run before any other pending
                // task, so the screen printed is the one that task left.
                main.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        show(activity);
                    }
                });
            }
        });
        return controller.start().postCreate(null).resume().visible();
    }

    /** Runs the main looper until the game starts, another activity is started or an error shows. */
    private boolean follow(Activity activity) throws Exception {
        while (true) {
            // Due tasks are drained first; error and finish checks happen only once the looper is
            // idle, so a brief state in between is not taken as an end.
            boolean ran = step();
            show(activity);
            if (ran) {
                continue;
            }
            // An error is checked before success, so a shown error panel wins even if a root is
            // already set.
            if (GameServer.shown(activity, R.id.error_panel)) {
                return false;
            }
            if (GamePathHolder.getGameRoot().length() > 0
                    || shadowOf(app).peekNextStartedActivity() != null) {
                return true;
            }
        }
    }

    /**
     * Runs one task of the main looper when one is due and returns true; else lets the looper's
     * clock follow real time.
     */
    private static boolean step() throws InterruptedException {
        // The cast relies on the paused looper mode, where tasks run only when asked to.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        if (!looper.isIdle()) {
            looper.runOneTask();
            return true;
        }
        // Sleeping 10 ms and advancing the fake clock by the same amount lets delayed posts fall
        // due at real-time pace while network threads work.
        Thread.sleep(10);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        return false;
    }

    /** Prints the screen when it differs from the last one printed. */
    private void show(Activity activity) {
        // The line starts with the title and subtitle; status and percent are added only when the
        // progress panel shows, then error text and the buttons shown.
        StringBuilder screen = new StringBuilder("  [" + GameServer.text(activity, R.id.game_name)
                + " | " + GameServer.text(activity, R.id.subtitle) + "] ");
        if (GameServer.shown(activity, R.id.progress_panel)) {
            screen.append(GameServer.text(activity, R.id.status)).append("  ")
                    .append(GameServer.text(activity, R.id.percent));
        }
        if (GameServer.shown(activity, R.id.error_panel)) {
            screen.append("error: ").append(GameServer.text(activity, R.id.error_message));
        }
        if (GameServer.shown(activity, R.id.btn_retry)) {
            screen.append(" [Retry]");
        }
        if (GameServer.shown(activity, R.id.btn_close)) {
            screen.append(" [Close]");
        }
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.println(lastScreen);
        }
    }

    private static List<String> list(File dir, String prefix) {
        List<String> names = new ArrayList<String>();
        // listFiles gives null for a missing folder, which then lists as empty.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Nested files are named by their path under the root, each with its size in
                    // bytes.
                    names.addAll(list(child, prefix + child.getName() + "/"));
                } else {
                    names.add(prefix + child.getName() + " (" + child.length() + " B)");
                }
            }
        }
        // Sorting makes two listings of the same tree equal whatever order listFiles returns.
        Collections.sort(names);
        return names;
    }
}
