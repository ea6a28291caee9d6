/*
 * Checks the loader's rules against real files in the Robolectric app's files directory, each test
 * building its own fixture there. Game folders are written by small helpers, then the evictor,
 * cache budget, id resolver, boot fetcher and unzip helper are called directly and the surviving
 * files or return values are compared with fixed expectations. The shared cache budget and in-use
 * mark are reset around every test so that limits set in one test never carry into the next.
 */
package org.cocos2dx.gameloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the loaders rest on: cache eviction, budget, ids, the boot set and zip handling. */
@RunWith(RobolectricTestRunner.class)
public class LoaderRulesTest {
    /**
     * Robolectric gives each run its own sandboxed files directory, so fixtures written here start
     * from an empty tree.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * The cache root that each eviction test passes to the evictor; its direct children are the
     * cached games.
     */
    private final File games = new File(files, "games");

    /**
     * Resets the static budget before each test, so a limit set by an earlier test cannot decide
     * which games survive here.
     */
    @Before
    public void setUp() {
        GameCacheConfig.resetToDefaults();
    }

    @After
    public void tearDown() {
        GameCacheConfig.resetToDefaults();
        // Undoes the in-use mark of the count-cap test even when that test fails, so "b" is not
        // left protected for later tests.
        GameInUseTracker.markIdle("b");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * A game is a folder holding main.js plus a .last_used timestamp; the size is in NUL chars,
     * which UTF-8 writes as one byte each, so size 600 * 1024 gives a 600 KiB file.
     */
    private void game(String id, long lastUsed, int size) throws IOException {
        write(new File(games, id + "/main.js"), new String(new char[size]));
        write(new File(games, id + "/.last_used"), Long.toString(lastUsed));
    }

    /**
     * File.list gives no order, so the names are sorted before being compared with a fixed list.
     */
    private String[] left() {
        String[] names = games.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void countCapEvictsLeastRecentlyUsedButNeverProtectedOrInUse() throws IOException {
        game("a", 1, 1);
        game("b", 2, 1);
        game("c", 3, 1);
        game("d", 4, 1);
        game("e", 5, 1);
        GameCacheConfig.setMaxCachedGames(3);
        GameInUseTracker.markInUse("b");
        // Five games with a cap of three: oldest first, "a" is protected and "b" is in use, so "c"
        // and "d" go, two evictions, leaving a, b, e.
        assertEquals(2, GameCacheEvictor.evictUntilSpaceFree(games, null, "a", 0L));
        assertEquals(Arrays.asList("a", "b", "e"), Arrays.asList(left()));
    }

    @Test
    public void byteBudgetEvictsLeastRecentlyUsed() throws IOException {
        // Two 600 KiB games make 1.2 MiB against a 1 MiB budget; dropping the older one, lastUsed
        // 1, leaves 600 KiB, which fits.
        game("old", 1, 600 * 1024);
        game("new", 2, 600 * 1024);
        GameCacheConfig.setMaxTotalBytes(1024 * 1024);
        GameCacheEvictor.evictUntilSpaceFree(games, null, null, 0L);
        assertEquals(Arrays.asList("new"), Arrays.asList(left()));
    }

    @Test
    public void staleStagingAndIncompleteGamesGoButTheProtectedIdsStagingStays()
            throws IOException {
        // Staging folders of other ids, a folder without main.js and a game wrapped one level down
        // are mixed here; only the protected id's staging and the wrapped game are expected to
        // remain.
        write(new File(games, "x.installing/main.js"), "");
        write(new File(games, "y.old/main.js"), "");
        write(new File(games, "p.installing/main.js"), "");
        write(new File(games, "broken/readme.txt"), "");
        write(new File(games, "wrapped/top/main.js"), "");
        GameCacheEvictor.evictUntilSpaceFree(games, null, "p", 0L);
        assertEquals(Arrays.asList("p.installing", "wrapped"), Arrays.asList(left()));
    }

    @Test
    public void budgetKeepsIntBytesAndDropsValuesUnderTheFloors() {
        Bundle extras = new Bundle();
        // The byte limit is given as an int here and as a long below; both types are expected to
        // be read.
        extras.putInt("max_cached_games", 3);
        extras.putInt("max_cache_bytes", 2 * 1024 * 1024);
        GameCacheConfig.applyFromBundle(extras);
        Bundle low = new Bundle();
        // Zero games and one byte under 1 MiB are both below the floors, so no budget is extracted
        // and applying it leaves the earlier 3 games and 2 MiB unchanged.
        low.putInt("max_cached_games", 0);
        low.putLong("max_cache_bytes", 1024L * 1024L - 1L);
        assertNull(GameCacheConfig.extractBudget(low));
        GameCacheConfig.applyFromBundle(low);
        assertEquals(3, GameCacheConfig.getMaxCachedGames());
        assertEquals(2L * 1024 * 1024, GameCacheConfig.getMaxTotalBytes());
    }

    @Test
    public void gameIdKeepsSafeIdsHashesOthersAndFallsBackToTheFileName() {
        // Letters, digits, underscore, hyphen and dot pass through; a slash forces a 32-hex-digit
        // hash, and so does a bare "..".
        assertEquals("my_game-1.2", GameIdResolver.resolveGameId("http://h/x.zip", "my_game-1.2"));
        String hashed = GameIdResolver.resolveGameId("http://h/x.zip", "my/game");
        assertTrue(hashed, hashed.matches("[0-9a-f]{32}"));
        // A blank id falls back to the URL's file name, dropping the query and the ".ZIP" suffix
        // in any case; a URL ending in ".." yields "game".
        assertEquals("Space-Game", GameIdResolver.resolveGameId("http://h/d/Space-Game.ZIP?v=2", " "));
        assertTrue(GameIdResolver.resolveGameId("http://h/x.zip", "..").matches("[0-9a-f]{32}"));
        assertEquals("game", GameIdResolver.resolveGameId("http://h/d/..", null));
        // GameLoaderActivity must resolve the same ids as GameIdResolver.
        assertTrue(GameLoaderActivity.resolveGameId("http://h/x.zip", "..").matches("[0-9a-f]{32}"));
        assertEquals("game", GameLoaderActivity.resolveGameId("http://h/d/..", null));
    }

    @Test
    public void bootFetchWritesOnlyTheBootSetAndFailsClean() throws Exception {
        GameServer server = new GameServer();
        try {
            server.files.put("b.zip", GameServer.zip("main.js", "m", "project.json", "{}",
                    "src/app.js", "a", "jsb-adapter/engine.js", "e",
                    "assets/main/config.7.json", "{}", "assets/main/index.7.js", "i",
                    "assets/main/import/big.json", "{}", "res/big.png", "png",
                    "a/b/src/deep.js", "d"));
            server.files.put("nomain.zip", GameServer.zip("src/app.js", "a"));
            File dest = new File(files, "boot");
            // The server starts without range support, so the fetch must fail.
            assertFalse(RangeBootFetcher.fetch(server.url("b.zip"), dest, null));

            server.ranges = true;
            // With ranges on, a zip lacking main.js is still refused.
            assertFalse(RangeBootFetcher.fetch(server.url("nomain.zip"), dest, null));
            assertTrue(RangeBootFetcher.fetch(server.url("b.zip"), dest, null));
            for (String boot : new String[] {"main.js", "project.json", "src/app.js",
                    "jsb-adapter/engine.js", "assets/main/config.7.json", "assets/main/index.7.js"}) {
                assertTrue(boot, new File(dest, boot).isFile());
            }
            // Only the boot set is written: import folders, res and a src folder nested under
            // other folders are left out.
            assertFalse(new File(dest, "assets/main/import").exists());
            assertFalse(new File(dest, "res").exists());
            assertFalse(new File(dest, "a").exists());

            // The server now answers range requests with the whole file; the fetch fails and
            // removes the partly written destination.
            server.ignoreRanges = true;
            assertFalse(RangeBootFetcher.fetch(server.url("b.zip"), dest, null));
            assertFalse(dest.exists());

            // A 64-byte alignment extra field, as zipalign writes, puts the data of src/late.js
            // past its span after main.js was written.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("main.js"));
            zip.write('m');
            ZipEntry late = new ZipEntry("src/late.js");
            byte[] extra = new byte[64];
            // Bytes 0 and 1 are the field's id and bytes 2 and 3 its data length, 60, so the
            // 4-byte header plus data fill exactly 64 bytes.
            extra[0] = 0x35;
            extra[1] = (byte) 0xd9;
            extra[2] = 60;
            late.setExtra(extra);
            zip.putNextEntry(late);
            zip.write('l');
            zip.close();
            server.files.put("late.zip", bytes.toByteArray());
            server.ignoreRanges = false;
            assertFalse(RangeBootFetcher.fetch(server.url("late.zip"), dest, null));
            assertFalse(dest.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unzipRefusesEntriesOutsideAndResolvesAWrappingFolder() throws Exception {
        File zip = new File(files, "evil.zip");
        FileOutputStream out = new FileOutputStream(zip);
        out.write(GameServer.zip("../x", "outside"));
        out.close();
        try {
            // An entry named ../x would resolve outside dest; unzip must throw IOException rather
            // than write it.
            ZipDownloadHelper.unzip(zip, new File(files, "dest"), null, null);
            fail("entry ../x unpacked");
        } catch (IOException expected) {
        }
        assertFalse(new File(files, "x").exists());

        File dir = new File(files, "game");
        write(new File(dir, "wrap/main.js"), "");
        write(new File(dir, ".last_used"), "1");
        // A lone subfolder is taken as the game root, even with the .last_used file beside it.
        assertEquals(new File(dir, "wrap"), ZipDownloadHelper.resolveGameRoot(dir));
    }

    @Test
    public void pingFromJsAnswersOnBothActivities() {
        // Each activity answers the JS ping with "pong:" plus its argument.
        assertEquals("pong:x", CocosGameActivity.pingFromJs("x"));
        assertEquals("pong:x", GameLoaderActivity.pingFromJs("x"));
    }
}
