/*
 * Launches CocosGameActivity under Robolectric with the real GameLoaderService behind its
 * bindService, against a local HTTP server that serves zips from memory. Each test checks what a
 * launch leaves behind: the game root in GamePathHolder, the files under files/games/<id>, the
 * status and error texts, and the server's request count. Latches on the server hold back a
 * whole-file or mid-file Range answer, so a test can leave or switch while a load is still
 * running. joinLoads then waits for the "game-load-" workers before the disk is checked.
 */
package org.cocos2dx.gameloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** CocosGameActivity and GameLoaderService as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class GameLoadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        server.files.put("g1.zip", GameServer.zip("main.js", "start()", "res/a.txt", "a"));
        // GameCacheConfig is static and the service rewrites it from each request's extras, so
        // resetting it here keeps one test's budget out of the next.
        GameCacheConfig.resetToDefaults();
    }

    @After
    public void tearDown() throws Exception {
        // Loads are joined before the server stops, so no worker from this test is still running
        // when the next test starts.
        GameServer.joinLoads();
        server.stop();
    }

    private File gameDir(String id) {
        return new File(app.getFilesDir(), "games/" + id);
    }

    private Callable<Boolean> gameStarted() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // These tests take a non-empty root in GamePathHolder as the sign that the game
                // has started.
                return GamePathHolder.getGameRoot().length() > 0;
            }
        };
    }

    @Test
    public void firstLaunchDownloadsAndStartsThenSecondLaunchUsesCache() throws Exception {
        ActivityController<CocosGameActivity> controller =
                GameServer.launch(GameServer.intent(server.url("g1.zip"), "g1"));
        final CocosGameActivity activity = controller.get();
        List<String> statuses = GameServer.recordStatuses(activity);
        GameServer.await(gameStarted());
        assertEquals("g1", GameServer.text(activity, R.id.game_name));
        assertTrue(statuses.toString(), statuses.contains(
                app.getString(R.string.loader_status_downloading_pct, 100)));
        // g1.zip has main.js at its top, so the root is the game folder itself, and the holder
        // keeps it with a trailing slash.
        assertEquals(gameDir("g1").getAbsolutePath() + "/", GamePathHolder.getGameRoot());
        assertTrue(new File(gameDir("g1"), "res/a.txt").isFile());
        // The service's finally block deletes the downloaded zip and its ".part" file whether or
        // not the install succeeded.
        assertFalse(new File(app.getCacheDir(), "g1.zip").exists());

        // The progress panel outlives the setting of the game root and is only removed after the
        // engine reports its first frame.
        assertTrue(GameServer.shown(activity, R.id.progress_panel));
        CocosGameActivity.onEngineFirstFrame();
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.progress_panel) == null;
            }
        });
        controller.pause().stop().destroy();

        // An unchanged request count means the second launch found a valid main.js under games/g1
        // and replied ready without any HTTP request.
        int requests = server.requests.get();
        GameServer.launch(GameServer.intent(server.url("g1.zip"), "g1"));
        GameServer.await(gameStarted());
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void rangeServerReleasesBootSetBeforeTheWholeZip() throws Exception {
        // With ranges on, the service fetches a boot set by Range requests while fullGate holds
        // back the whole-file GET, so the game must start from the boot set alone.
        server.ranges = true;
        server.fullGate = new CountDownLatch(1);
        server.files.put("g2.zip", GameServer.zip("game/main.js", "start()",
                "game/project.json", "{}", "game/src/settings.js", "s",
                "game/assets/main/config.1.json", "{}", "game/assets/main/index.1.js", "i",
                "game/assets/main/native/big.bin", "big"));
        // No game_id is passed, and the test expects the files to land under games/g2, named after
        // the zip.
        GameServer.launch(GameServer.intent(server.url("g2.zip"), null));
        GameServer.await(gameStarted());
        final File root = new File(gameDir("g2"), "game");
        // The archive wraps everything in game/, so the root resolves to that single folder.
        assertEquals(root.getAbsolutePath() + "/", GamePathHolder.getGameRoot());
        assertTrue(new File(root, "assets/main/index.1.js").isFile());
        // big.bin is left out of the boot set and only arrives with the whole zip.
        assertFalse(new File(root, "assets/main/native/big.bin").exists());

        // Opening the gate lets the silent whole download finish, and its unzip is then moved over
        // the boot set, so big.bin appears without a new launch.
        server.fullGate.countDown();
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(root, "assets/main/native/big.bin").isFile();
            }
        });
    }

    @Test
    public void leavingDuringTheSilentLoadRemovesTheBootSetSoTheNextLaunchLoadsAgain()
            throws Exception {
        server.ranges = true;
        server.fullGate = new CountDownLatch(1);
        server.files.put("g3.zip", GameServer.zip("main.js", "start()", "big.bin", "big"));
        ActivityController<CocosGameActivity> controller =
                GameServer.launch(GameServer.intent(server.url("g3.zip"), null));
        GameServer.await(gameStarted());
        assertFalse(new File(gameDir("g3"), "big.bin").exists());
        controller.pause().stop().destroy();
        // The service's handler runs on the main looper, so idling the looper delivers the leave
        // request and makes the load's id stale before the gate opens.
        shadowOf(Looper.getMainLooper()).idle();
        server.fullGate.countDown();
        GameServer.joinLoads();
        // The released GET is cancelled at its first read check, and because the boot set was
        // never replaced, the finally block deletes games/g3.
        assertFalse(gameDir("g3").exists());

        // Nothing valid is cached now, so this launch boot-fetches again and, with the gate
        // already open, installs the whole game, big.bin included.
        GameServer.launch(GameServer.intent(server.url("g3.zip"), null));
        GameServer.await(gameStarted());
        GameServer.joinLoads();
        assertTrue(new File(gameDir("g3"), "big.bin").isFile());
    }

    @Test
    public void leavingDuringTheBootFetchLeavesNoPartialGame() throws Exception {
        server.ranges = true;
        // rangeGate holds back only a Range request that covers neither the start nor the tail of
        // the file.
        server.rangeGate = new CountDownLatch(1);
        StringBuilder noise = new StringBuilder();
        Random random = new Random(1);
        // Seed 1 gives the same noise on every run, and random printable characters (codes 32 to
        // 126) compress poorly, so the entry stays large inside the zip.
        while (noise.length() < 400 * 1024) {
            noise.append((char) (' ' + random.nextInt(95)));
        }
        // The noise keeps src/late.js out of main.js's span, so it comes in a second request.
        server.files.put("g4.zip", GameServer.zip("main.js", "start()",
                "res/noise.txt", noise.toString(), "src/late.js", "l"));
        ActivityController<CocosGameActivity> controller =
                GameServer.launch(GameServer.intent(server.url("g4.zip"), null));
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // main.js on disk while the mid-file request is held back shows that the boot
                // fetch is part way through.
                return new File(gameDir("g4"), "main.js").isFile();
            }
        });
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.rangeGate.countDown();
        GameServer.joinLoads();
        // bootSet points at games/g4 before the boot fetch begins, so a cancel inside the fetch
        // still lets the finally block delete the partial game.
        assertFalse(gameDir("g4").exists());
    }

    @Test
    public void httpErrorShowsRetryAndRetryLoads() throws Exception {
        CocosGameActivity activity =
                GameServer.launch(GameServer.intent(server.url("late.zip"), null)).get();
        GameServer.awaitShown(activity, R.id.error_panel);
        // The download's "HTTP 404" reaches the screen inside the network-error text.
        assertEquals(app.getString(R.string.loader_error_network, "HTTP 404"),
                GameServer.text(activity, R.id.error_message));
        assertTrue(GameServer.shown(activity, R.id.btn_retry));

        // The server looks files up on each request, so the retry now gets g1's bytes and installs
        // them under the id late.
        server.files.put("late.zip", server.files.get("g1.zip"));
        activity.findViewById(R.id.btn_retry).performClick();
        GameServer.await(gameStarted());
        assertTrue(new File(gameDir("late"), "main.js").isFile());
    }

    @Test
    public void zipWithoutMainJsShowsItsError() throws Exception {
        server.files.put("empty.zip", GameServer.zip("readme.txt", "no game"));
        CocosGameActivity activity =
                GameServer.launch(GameServer.intent(server.url("empty.zip"), null)).get();
        GameServer.awaitShown(activity, R.id.error_panel);
        assertEquals(app.getString(R.string.loader_error_no_main_js),
                GameServer.text(activity, R.id.error_message));
        // The zip fails the main.js check in its ".installing" folder before any move, and the
        // finally block deletes that folder and the game folder, so nothing remains.
        assertFalse(gameDir("empty").exists());
    }

    @Test
    public void switchStartsTheOtherGameAndTheSameGameSendsNothing() throws Exception {
        ActivityController<CocosGameActivity> controller =
                GameServer.launch(GameServer.intent(server.url("g1.zip"), null));
        GameServer.await(gameStarted());

        // The test expects the padded " g1 " to count as the game already running, so this intent
        // starts nothing; only the other.zip intent below makes the service start an activity.
        controller.newIntent(GameServer.intent(server.url("g1.zip"), " g1 "));
        controller.newIntent(GameServer.intent(server.url("other.zip"), "g3"));
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The service starts the engine from its "engine-restart" thread, so the test
                // polls for the started activity.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CocosGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url("other.zip"), started.getStringExtra("zip_url"));
        assertEquals("g3", started.getStringExtra("game_id"));
        // Exactly one activity was started for the two intents.
        assertNull(shadowOf(app).getNextStartedActivity());

        // After the switch to g3, asking for g1 again is also expected to start the engine with
        // g1's url.
        controller.newIntent(GameServer.intent(server.url("g1.zip"), null));
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals(server.url("g1.zip"),
                shadowOf(app).getNextStartedActivity().getStringExtra("zip_url"));
    }

    @Test
    public void leavingEndsTheLoadAndMarksTheGameIdle() throws Exception {
        server.fullGate = new CountDownLatch(1);
        ActivityController<CocosGameActivity> controller =
                GameServer.launch(GameServer.intent(server.url("g1.zip"), null));
        // The worker marks the game in use under its lock before the cache check, so this holds
        // while fullGate still holds back the download.
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameInUseTracker.isInUse("g1");
            }
        });
        controller.pause().stop().destroy();
        // The leave request marks idle the game the service last put in use.
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !GameInUseTracker.isInUse("g1");
            }
        });
        server.fullGate.countDown();
        GameServer.joinLoads();
        // Once released, the stale load is cancelled, so no main.js of g1 is installed.
        assertFalse(new File(gameDir("g1"), "main.js").exists());
    }

    @Test
    public void missingOrNonHttpUrlShowsErrorWithoutRetryBindsNothingAndCloses() throws Exception {
        CocosGameActivity activity =
                GameServer.launch(GameServer.intent("ftp://host/g.zip", null)).get();
        GameServer.awaitShown(activity, R.id.error_panel);
        assertEquals(app.getString(R.string.loader_missing_url),
                GameServer.text(activity, R.id.error_message));
        assertFalse(GameServer.shown(activity, R.id.btn_retry));
        // An empty list of bound connections shows the bad URL is rejected before the service is
        // bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void budgetExtrasReachTheService() throws Exception {
        Intent intent = GameServer.intent(server.url("g1.zip"), null)
                .putExtra("max_cached_games", 2)
                .putExtra("max_cache_bytes", 3 * 1024 * 1024);
        GameServer.launch(intent);
        GameServer.await(gameStarted());
        // The extras travel with the load request and the service applies them; the int 3 * 1024 *
        // 1024 = 3145728 comes back as a long byte budget.
        assertEquals(2, GameCacheConfig.getMaxCachedGames());
        assertEquals(3L * 1024 * 1024, GameCacheConfig.getMaxTotalBytes());
    }
}
