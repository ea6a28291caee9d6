/*
 * Runs the standalone GameLoaderActivity against a local GameServer. It should download pack.zip
 * into files/games/pack1 and start CocosGameActivity with the zip url, game id and resolved game
 * root. A second run should be served from the cache without another request. A blank URL should
 * show the missing-URL error with only a close button.
 */
package org.cocos2dx.gameloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The standalone loading screen. */
@RunWith(RobolectricTestRunner.class)
public class GameLoaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    /** The texts that the status line of the last screen started showed. */
    private List<String> statuses;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        // The archive's files sit under top/, so the game root the loader hands on is
        // games/pack1/top.
        server.files.put("pack.zip", GameServer.zip("top/main.js", "start()", "top/a.txt", "a"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the screen, records each status it shows, and returns the intent it starts. */
    private Intent runLoader(String zipUrl) throws Exception {
        // game_id is fixed to pack1, so both runs in a test share one cache folder.
        Intent intent = new Intent(app, GameLoaderActivity.class)
                .putExtra("zip_url", zipUrl).putExtra("game_id", "pack1");
        ActivityController<GameLoaderActivity> controller =
                Robolectric.buildActivity(GameLoaderActivity.class, intent).create();
        // The recorders are attached after create, when the views exist, and before start and
        // resume.
        statuses = GameServer.recordStatuses(controller.get());
        controller.start().resume();
        GameServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity also consumes the intent, so the next run's peek waits for a new
        // one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void downloadsInstallsAndStartsTheEngineThenReusesTheCache() throws Exception {
        Intent started = runLoader(server.url("pack.zip"));
        File root = new File(app.getFilesDir(), "games/pack1/top");
        assertTrue(new File(root, "a.txt").isFile());
        assertEquals(CocosGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url("pack.zip"), started.getStringExtra("zip_url"));
        assertEquals("pack1", started.getStringExtra("game_id"));
        // Unlike the root in GamePathHolder, this extra carries no trailing slash.
        assertEquals(root.getAbsolutePath(), started.getStringExtra("game_root"));
        // The loader leaves pack1 not marked in use once it has started the engine.
        assertFalse(GameInUseTracker.isInUse("pack1"));
        assertTrue(statuses.toString(), statuses.contains(
                app.getString(R.string.loader_status_downloading_pct, 100)));

        // The same request count after the second run shows the cached game was used without any
        // HTTP request.
        int requests = server.requests.get();
        runLoader(server.url("pack.zip"));
        assertTrue(statuses.toString(),
                statuses.contains(app.getString(R.string.loader_status_cached)));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void blankUrlShowsTheMissingUrlErrorWithoutRetryAndCloseFinishes() throws Exception {
        GameLoaderActivity activity = Robolectric.buildActivity(GameLoaderActivity.class,
                new Intent(app, GameLoaderActivity.class).putExtra("zip_url", "  ")).setup().get();
        GameServer.awaitShown(activity, R.id.error_panel);
        assertEquals(app.getString(R.string.loader_missing_url),
                GameServer.text(activity, R.id.error_message));
        assertFalse(GameServer.shown(activity, R.id.btn_retry));
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
