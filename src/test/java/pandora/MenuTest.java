/*
 * Drives the title, main menu, pause menu, help and about forms, saving and loading, and the
 * high-score table through key presses and painted frames on the headless phone that PhoneTest
 * starts. Each test first reaches the title or a new game through the base class, then alternates
 * press calls with frames. Settings and progress are checked through game fields and through the
 * record stores the game writes. A fresh PrincessGame is built to show that stored values are read
 * back at start.
 */
package pandora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends PhoneTest {
    /**
     * Opens the princess store without creating it, so this throws if the game has not written it
     * yet; returns the first byte of the record and closes the store again.
     */
    private byte setting(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("princess", false);
        byte value = store.getRecord(record)[0];
        store.closeRecordStore();
        return value;
    }

    /** Waits for the display to show a screen of the given type. */
    private Displayable shown(Class<?> type) throws InterruptedException {
        // Polls every 10 ms for up to 200 tries, about two seconds, then returns whatever is
        // current even if the wait ran out, so the caller's cast or assertion reports the timeout.
        for (int i = 0; i < 200 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(10);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Shows the form that the current state opens, then takes its back command. */
    private void openAndLeaveForm(String title) throws Exception {
        frames(1);
        ResultForm form = (ResultForm) shown(ResultForm.class);
        assertEquals(title, form.getTitle());
        // Calls commandAction directly as if the user chose back; the game canvas must then be
        // current again with its frame thread running.
        form.commandAction(form.backCommand, form);
        assertSame(game, shown(PrincessGame.class));
        assertTrue((Boolean) field(AppCanvas.class, game, "running"));
        // The restarted thread is stopped again, with a pause for it to end, so later frames come
        // only from the test's own paint calls.
        game.stopThread();
        Thread.sleep(100);
    }

    @Test
    public void mainMenuCyclesRunsItemsAndReturnsToTheTitle() throws Exception {
        toTitle();
        press(-6);
        frames(16);
        press(-1);
        // Up from the opening selection lands on the last item, so the selection wraps at the top.
        assertEquals(PrincessGame.MENU_LAST, game.menuIndex);
        for (int i = 0; i < 4; i++) {
            frames(1);
            press(-2);
        }
        // Down wraps at the bottom as well: if the last item is 5, the exit that menu(5) runs,
        // four downs step through 0, 1, 2, 3.
        assertEquals(3, game.menuIndex);
        frames(1);
        press(-6);
        assertEquals(PrincessGame.STATE_HIGH_SCORES, game.state);
        press(-5);
        assertEquals(PrincessGame.STATE_MAIN_MENU, game.state);
        frames(16);
        // -7 leaves the main menu for the title; the same key resumes play from the pause menu
        // below.
        press(-7);
        assertEquals(PrincessGame.STATE_TITLE, game.state);
        press(-6);
        // Left idle, the main menu is still open after 90 frames and gives way to the title on the
        // next one.
        frames(90);
        assertEquals(PrincessGame.STATE_MAIN_MENU, game.state);
        frames(1);
        assertEquals(PrincessGame.STATE_TITLE, game.state);
    }

    @Test
    public void pauseMenuResumesSavesTogglesSettingsHelpsAndLeaves() throws Exception {
        newGame();
        press(-6);
        assertEquals(PrincessGame.STATE_PAUSE, game.state);
        press(-7);
        assertEquals(PrincessGame.STATE_PLAY, game.state);
        // Pausing the MIDlet from outside opens the same pause menu as the key does.
        midlet.pauseApp();
        assertEquals(PrincessGame.STATE_PAUSE, game.state);
        press(-5);
        assertEquals(PrincessGame.STATE_PLAY, game.state);

        press(-6);
        // One step down in the pause menu saves; the save writes seven records into the
        // princessProcess store.
        press(-2);
        press(-5);
        assertEquals(7, RecordStore.openRecordStore("princessProcess", false).getNumRecords());
        // The next two items toggle auto fire and sound, and each toggle writes its byte to
        // records 5 and 6 of the princess store at once.
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        assertEquals(0, setting(5));
        assertEquals(0, setting(6));
        // A new game object reads the stored settings while it is built, so both come back off.
        PrincessGame next = new PrincessGame(176, 208, 40);
        assertFalse((Boolean) field(PrincessGame.class, next, "autoFire"));
        assertFalse((Boolean) field(PrincessGame.class, next, "soundEnabled"));

        press(-2);
        press(-5);
        assertEquals(PrincessGame.STATE_HELP, game.state);
        openAndLeaveForm("帮助");
        assertEquals(PrincessGame.STATE_PAUSE, game.state);
        // Up and select from here leave the game; the title only shows after the loading thread
        // settles.
        press(-1);
        press(-5);
        settle();
        assertEquals(PrincessGame.STATE_TITLE, game.state);
    }

    @Test
    public void loadGameRestoresTheSavedProgressOrStartsANewGame() throws Exception {
        toTitle();
        // With nothing saved yet, loading starts stage 1 like a new game.
        menu(1);
        settle();
        assertEquals(PrincessGame.STATE_PLAY, game.state);
        assertEquals(1, game.stage);

        game.stage = 2;
        game.player.hitPoints = 4;
        game.player.score = 1234;
        game.bombs = 1;
        game.weaponLevel = 3;
        assertTrue(game.saveGame());
        // Pause item 5 leaves to the title, where the main menu can load the save.
        game.pauseMenuAction(5);
        settle();
        menu(1);
        settle();
        assertEquals(PrincessGame.STATE_PLAY, game.state);
        assertEquals(2, game.stage);
        assertEquals(4, game.player.hitPoints);
        assertEquals(1234, game.player.score);
        assertEquals(1, game.bombs);
        assertEquals(3, game.weaponLevel);
        // A save made mid-stage restores the stage but no boss, and no enemies already placed.
        assertFalse(game.bossActive);
        for (int i = 0; i < game.enemyCount; i++) {
            assertFalse(game.enemies[i].placed);
        }

        game.enemyCount = 0;
        // With no enemies left, frame 601 of the stage brings the boss, so this save is made
        // during a boss fight and the load resumes it.
        game.stageFrames = 601;
        frames(1);
        assertTrue(game.saveGame());
        game.pauseMenuAction(5);
        settle();
        menu(1);
        settle();
        assertTrue(game.bossActive);
        assertTrue(game.boss.placed);

        // A later stage where only the last slot holds an enemy is no boss fight.
        game.bossActive = false;
        game.enemyCount = 3;
        game.boss.reset();
        game.enemies[2].placed = true;
        assertTrue(game.saveGame());
        game.pauseMenuAction(5);
        settle();
        menu(1);
        settle();
        assertFalse(game.bossActive);
    }

    @Test
    public void helpAndAboutFormsReturnToTheScreenTheyLeft() throws Exception {
        toTitle();
        menu(2);
        assertEquals(PrincessGame.STATE_HELP, game.state);
        openAndLeaveForm("帮助");
        assertEquals(PrincessGame.STATE_MAIN_MENU, game.state);
        // menu() opens the main menu with the key the title takes, so the game is put back on the
        // title first.
        game.changeState(PrincessGame.STATE_TITLE);
        menu(4);
        openAndLeaveForm("关于");
        assertEquals(PrincessGame.STATE_MAIN_MENU, game.state);
    }

    @Test
    public void highScoresKeepTheFourHighestAcrossRestarts() throws Exception {
        toTitle();
        game.saveScore(500, false);
        game.saveScore(100, false);
        game.saveScore(300, false);
        game.saveScore(300, false);
        // a tie ranks below the score already there, so an equal lowest score is not written
        assertFalse(game.saveScore(100, false));
        // The table stays sorted from high to low and holds four entries, so 100 was dropped and
        // the second 300 sits after the first.
        assertArrayEquals(new int[] {500, 300, 300, 100}, game.highScores);
        // A new game object reads the same table from storage.
        assertArrayEquals(game.highScores, new PrincessGame(176, 208, 40).highScores);
        menu(3);
        frames(1);
        // Down leaves the high-score screen for the main menu, as select does in the first test.
        press(-2);
        assertEquals(PrincessGame.STATE_MAIN_MENU, game.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toTitle();
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        menu(5);
        // The exit item ends the MIDlet, so the bridge no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
