/*
 * Plays the game through its canvas: new-game setup, movement, firing and charged shots, bombs,
 * enemies, scoring, items, death and respawn, the boss and stage chain, the ending, game over and
 * sound, plus AppCanvas key flags, Hitbox collision and elemental damage. Tests build a situation
 * by setting game fields directly, such as moving an enemy or bullet onto a target, or setting
 * stageFrames to 601 with no enemies to bring on the boss. They then paint frames and check the
 * resulting state. The Sound class shown here stays playing from play until stop, so playing()
 * shows whether a sound was started.
 */
package pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends PhoneTest {
    private int placedShots() {
        int count = 0;
        for (int i = 0; i < game.playerShots.length; i++) {
            if (game.playerShots[i].placed) {
                count++;
            }
        }
        return count;
    }

    /**
     * The charged shot is told apart by rotation 10; the base class's shot helper sets rotation 1
     * on the shots it places.
     */
    private Hitbox chargedShot() {
        for (int i = 0; i < game.playerShots.length; i++) {
            if (game.playerShots[i].placed && game.playerShots[i].rotation == 10) {
                return game.playerShots[i];
            }
        }
        return null;
    }

    private boolean playing(int sound) {
        return game.sounds[sound].getState() == Sound.SOUND_PLAYING;
    }

    @Test
    public void newGameLoadsStageOneBehindTheBarWithBanner() throws Exception {
        toTitle();
        menu(0);
        // A new game passes through the loading state, which the loading thread leaves for play.
        assertEquals(PrincessGame.STATE_LOADING, game.state);
        settle();
        assertEquals(PrincessGame.STATE_PLAY, game.state);
        assertEquals(1, game.stage);
        assertEquals(5, game.player.hitPoints);
        assertEquals(3, game.bombs);
        assertEquals(0, game.player.score);
        // The player starts centred across the 176-pixel screen, at x 88.
        assertEquals(88, game.player.getCenterX());
        assertEquals(188, game.player.getCenterY());
        int scroll = game.scrollIndex;
        frames(1);
        // The background scroll index drops by one each frame.
        assertEquals(scroll - 1, game.scrollIndex);
        // the banner's outline
        assertEquals(0x0000CC, pixel(116, 100));
    }

    @Test
    public void arrowsMoveFivePixelsCancelAndStopInsideTheScreen() throws Exception {
        newGame();
        game.keyPressed(-3);
        frames(1);
        // Holding left moves 5 pixels a frame: 88 becomes 83.
        assertEquals(83, game.player.getCenterX());
        game.keyPressed(-4);
        frames(1);
        // Holding right while left is held cancels out, so x stays at 83.
        assertEquals(83, game.player.getCenterX());
        game.keyReleased(-3);
        game.keyReleased(-4);
        game.keyPressed(-2);
        frames(5);
        // Five frames of down would take y from 188 to 213, but the player stops at 203, inside
        // the 208-pixel screen.
        assertEquals(203, game.player.getCenterY());
    }

    @Test
    public void selectAndFiveFireAndAutoFireEveryFourthFrame() throws Exception {
        newGame();
        // This toggles auto fire, which is on in a new game, so only keys fire here; no enemies
        // are left to take the shots.
        game.pauseMenuAction(2);
        game.enemyCount = 0;
        press(-5);
        press(Canvas.KEY_NUM5);
        // Both select and the 5 key fire one shot each.
        assertEquals(2, placedShots());
        assertEquals(88, game.playerShots[0].getCenterX());
        game.weaponLevel = 2;
        press(-5);
        // At weapon level 2 one press fires a pair, 2 pixels either side of the player's x of 88,
        // into slots 2 and 3.
        assertEquals(86, game.playerShots[2].getCenterX());
        assertEquals(90, game.playerShots[3].getCenterX());
        game.weaponLevel = 1;
        game.pauseMenuAction(2);
        game.stageFrames = 1;
        frames(8);
        // With auto fire back on, 8 frames add two shots to the four already out, one every fourth
        // frame.
        assertEquals(6, placedShots());
    }

    @Test
    public void heldFireChargesAShotThatCancelsBulletsAndLapsesAfterSeventyFrames() throws Exception {
        newGame();
        game.pauseMenuAction(2);
        game.enemyCount = 0;
        game.keyPressed(-5);
        game.keyRepeated(-5);
        // keyRepeated marks the key as held, and 20 frames of holding charge a shot that fires on
        // release.
        frames(20);
        game.keyReleased(-5);
        Hitbox charged = chargedShot();
        assertNotNull(charged);
        assertEquals(15, charged.width);
        // Passes with 3 bullets and then 1 set 12 pixels ahead of the charged shot: it cancels the
        // first three and stays out, and is gone after the fourth.
        for (int hits = 3; hits > 0; hits -= 2) {
            assertTrue(charged.placed);
            for (int i = 0; i < hits; i++) {
                game.enemyShots[i].setCenter(charged.getCenterX(), charged.getCenterY() - 12);
            }
            frames(1);
            assertFalse(game.enemyShots[0].placed);
        }
        assertFalse(charged.placed);

        game.keyPressed(-5);
        game.keyRepeated(-5);
        // Held for 71 frames the charge lapses, so the release fires no charged shot.
        frames(71);
        assertFalse(game.charging);
        game.keyReleased(-5);
        assertEquals(null, chargedShot());
    }

    @Test
    public void bombClearsBulletsAndEnemiesForScoreOrDrainsTheBoss() throws Exception {
        newGame();
        game.pauseMenuAction(2);
        Hitbox enemy = game.enemies[0];
        enemy.setCenter(88, 60);
        enemy.score = 300;
        game.enemyShots[0].setCenter(20, 20);
        press(-7);
        // The bomb sound starts on the key press, before any frame is painted.
        assertTrue(playing(PrincessGame.SND_BOMB));
        frames(1);
        assertEquals(2, game.bombs);
        assertFalse(enemy.placed);
        assertFalse(game.enemyShots[0].placed);
        // The bomb clears the enemy and the bullet and awards the enemy's score.
        assertEquals(300, game.player.score);
        frames(15);
        // The bomb lasts 16 frames: one above and 15 here.
        assertFalse(game.bombActive);

        game.enemyCount = 0;
        game.stageFrames = 601;
        frames(1);
        assertTrue(game.bossActive);
        press(-7);
        frames(16);
        assertEquals(1, game.bombs);
        // Against the boss the bomb drains 30 hit points a frame for 16 frames, taking 1000 to
        // 520.
        assertEquals(1000 - 16 * 30, game.boss.hitPoints);
    }

    @Test
    public void enemiesSpawnMoveAndFire() throws Exception {
        newGame();
        boolean moved = false;
        boolean fired = false;
        for (int frame = 0; frame < 200 && !(moved && fired); frame++) {
            // The player is kept invulnerable each frame so a hit cannot end the 200-frame search.
            game.player.invulnerable = true;
            Hitbox enemy = game.enemies[0];
            int y = enemy.y;
            int x = enemy.x;
            boolean placed = enemy.placed;
            frames(1);
            // A move counts only when enemy 0 was placed both before and after the frame.
            moved |= placed && enemy.placed && (enemy.x != x || enemy.y != y);
            for (int i = 0; i < game.enemyShotCount; i++) {
                fired |= game.enemyShots[i].placed;
            }
        }
        assertTrue(moved);
        assertTrue(fired);
    }

    @Test
    public void killScoresCrossingTenThousandAddsALifeAndDropsAnItem() throws Exception {
        newGame();
        Hitbox enemy = game.enemies[0];
        enemy.setCenter(88, 60);
        enemy.hitPoints = 10;
        enemy.score = 50;
        enemy.tag = 0;
        enemy.depth = 6;
        enemy.rotation = PrincessGame.ITEM_GREEN;
        // 9990 plus the enemy's 50 gives 10040, crossing 10000 and adding a sixth life.
        game.player.score = 9990;
        // The shot reaches 88, 63 on the next frame, inside the enemy centred at 88, 60.
        shot(88, 63);
        frames(1);
        assertFalse(enemy.placed);
        assertTrue(playing(PrincessGame.SND_ENEMY_HIT));
        assertEquals(10040, game.player.score);
        assertEquals(6, game.player.hitPoints);
        assertTrue(game.powerUp.placed);
        assertEquals(PrincessGame.ITEM_GREEN, game.powerUp.tag);
    }

    @Test
    public void caughtItemsGiveWeaponAndElementOrABombAndShotItemsCycle() throws Exception {
        newGame();
        game.enemyCount = 3;
        Hitbox item = game.powerUp;
        item.setCenter(88, 100);
        item.tag = PrincessGame.ITEM_GREEN;
        item.depth = 2;
        shot(86, 98);
        frames(1);
        // Shooting an item changes its colour, green to red, rather than removing it.
        assertEquals(PrincessGame.ITEM_RED, item.tag);

        item.setCenter(game.player.getCenterX(), game.player.getCenterY());
        item.tag = PrincessGame.ITEM_BLUE;
        frames(1);
        assertFalse(item.placed);
        assertTrue(playing(PrincessGame.SND_POWER_UP));
        // Catching the blue item raises the weapon from level 1 to 2 and sets the player's element
        // to blue.
        assertEquals(2, game.weaponLevel);
        assertEquals(PrincessGame.ELEMENT_BLUE, game.player.tag);

        item.setCenter(game.player.getCenterX(), game.player.getCenterY());
        item.tag = PrincessGame.ITEM_BOMB;
        frames(1);
        // A bomb item adds one to the three bombs.
        assertEquals(4, game.bombs);
    }

    @Test
    public void aHitCostsOneLifeAndRespawnsInvulnerableWithStartingKit() throws Exception {
        newGame();
        game.enemyCount = 0;
        // After 31 frames the start-of-stage invulnerability has ended.
        frames(31);
        assertFalse(game.player.invulnerable);
        game.weaponLevel = 3;
        game.player.tag = PrincessGame.ELEMENT_BLUE;
        game.bombs = 1;
        for (int i = 0; i < 2; i++) {
            game.enemyShots[i].setCenter(game.player.getCenterX(), game.player.getCenterY() - 2);
        }
        frames(1);
        // Two bullets on the player in the same frame cost a single life, 5 to 4.
        assertEquals(4, game.player.hitPoints);
        assertTrue(game.player.dying);
        assertTrue(playing(PrincessGame.SND_PLAYER_HIT));
        frames(6);
        assertTrue(game.player.placed);
        assertTrue(game.player.invulnerable);
        assertEquals(1, game.weaponLevel);
        assertEquals(PrincessGame.ELEMENT_GREEN, game.player.tag);
        // After 6 frames the player is back with the starting kit, though weapon 3, blue and one
        // bomb were set before the hit.
        assertEquals(3, game.bombs);
        frames(31);
        assertFalse(game.player.invulnerable);
    }

    /**
     * With one hit point left, a shot at the boss's centre defeats it on the next frame.
     */
    private void killBoss() {
        game.boss.hitPoints = 1;
        shot(game.boss.getCenterX(), game.boss.getCenterY());
        frames(1);
    }

    @Test
    public void bossFightFollowsTheStageAndItsDefeatLoadsTheNextStage() throws Exception {
        newGame();
        game.enemyCount = 0;
        game.stageFrames = 601;
        frames(1);
        assertTrue(game.bossActive);
        // The boss's tag is 0 on stage 1.
        assertEquals(0, game.boss.tag);
        frames(1);
        // the danger banner's outline
        assertEquals(0x0000CC, pixel(116, 90));
        boolean volley = false;
        for (int frame = 0; frame < 100 && !volley; frame++) {
            game.player.invulnerable = true;
            frames(1);
            volley = game.enemyShots[0].placed;
        }
        assertTrue(volley);
        int score = game.player.score;
        killBoss();
        assertTrue(game.boss.dying);
        // Defeating the boss is worth 3000 points.
        assertEquals(score + 3000, game.player.score);
        frames(39);
        // The boss's death takes 39 frames, then the next stage loads.
        assertEquals(PrincessGame.STATE_LOADING, game.state);
        settle();
        assertEquals(2, game.stage);
        assertEquals(PrincessGame.STATE_PLAY, game.state);
        for (int stage = 2; stage <= 5; stage++) {
            game.stageFrames = 601;
            game.enemyCount = 0;
            frames(1);
            killBoss();
            frames(39);
            settle();
        }
        // Defeating the bosses of stages 2 to 5 in turn leads to the ending rather than a sixth
        // stage.
        assertEquals(PrincessGame.STATE_ENDING, game.state);
        frames(102);
        settle();
        // The ending runs for 102 frames before returning to the title.
        assertEquals(PrincessGame.STATE_TITLE, game.state);
    }

    @Test
    public void endingLeftWithAKeyKeepsTheHighScoreScreenDrawable() throws Exception {
        toTitle();
        game.stage = 6;
        assertTrue(game.saveGame());
        menu(1);
        // A save holding stage 6 loads straight into the ending.
        assertEquals(PrincessGame.STATE_ENDING, game.state);
        frames(20);
        press(-5);
        // Select after 20 frames of the ending is ignored; one frame more and select leaves to the
        // title.
        assertEquals(PrincessGame.STATE_ENDING, game.state);
        frames(1);
        press(-5);
        settle();
        assertEquals(PrincessGame.STATE_TITLE, game.state);
        menu(3);
        assertEquals(PrincessGame.STATE_HIGH_SCORES, game.state);
        // This frame paints the high-score screen reached after leaving the ending; the test
        // passes only if painting it does not throw.
        frames(1);
    }

    @Test
    public void losingTheLastLifeShowsGameOverAndStoresTheScore() throws Exception {
        newGame();
        game.enemyCount = 0;
        frames(31);
        game.player.hitPoints = 1;
        game.player.score = 1234;
        game.enemyShots[0].setCenter(game.player.getCenterX(), game.player.getCenterY() - 2);
        frames(7);
        // Seven frames after losing the last life the game is over.
        assertTrue(game.gameOver);
        frames(9);
        assertEquals(PrincessGame.STATE_GAME_OVER, game.state);
        assertEquals(1234, game.highScores[0]);
        RecordStore store = RecordStore.openRecordStore("princess", false);
        // The score is stored as a big-endian int at the start of record 1 of the princess store.
        assertEquals(1234, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        frames(1);
        settle();
        assertEquals(PrincessGame.STATE_TITLE, game.state);
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
        toTitle();
        // pauseMenuAction(3) toggles sound, off here, so opening the menu plays no confirm sound.
        game.pauseMenuAction(3);
        press(-6);
        assertFalse(playing(PrincessGame.SND_CONFIRM));
        game.pauseMenuAction(3);
        frames(16);
        press(-2);
        // With sound back on, moving the selection plays the select sound.
        assertTrue(playing(PrincessGame.SND_SELECT));
    }

    @Test
    public void touchingEdgesCollide() {
        Hitbox a = new Hitbox(10, 10);
        Hitbox b = new Hitbox(4, 4);
        b.x = 10;
        // b at x 10 meets a's right edge, which counts as a hit from either side.
        assertTrue(Hitbox.collides(a, b));
        assertTrue(Hitbox.collides(b, a));
        b.x = 11;
        assertFalse(Hitbox.collides(a, b));
        b.x = 0;
        b.y = -5;
        // b at y -5 is 4 high and ends one pixel short of a's top, like the x 11 case.
        assertFalse(Hitbox.collides(b, a));
    }

    @Test
    public void keysDispatchAsHeldPressedAndReleasedAndBindKeyMapsFlagsToSlots() {
        final int[] seen = new int[3];
        // The anonymous canvas ORs every flag each callback receives into seen, so the checks see
        // all calls made so far.
        AppCanvas canvas = new AppCanvas(176, 208, 40) {
            public void tick() {
            }

            public void paint(Graphics g) {
            }

            public void onKeysHeld(int flags) {
                seen[0] |= flags;
            }

            public void onKeysPressed(int flags) {
                seen[1] |= flags;
            }

            public void onKeysReleased(int flags) {
                seen[2] |= flags;
            }
        };
        canvas.keyPressed(-1);
        canvas.keyPressed(-7);
        canvas.keyReleased(-1);
        assertEquals(AppCanvas.KEY_FLAG_UP | AppCanvas.KEY_FLAG_SOFT_RIGHT, seen[0]);
        assertEquals(AppCanvas.KEY_FLAG_UP | AppCanvas.KEY_FLAG_SOFT_RIGHT, seen[1]);
        // Both keys were reported as held and pressed, and only up as released.
        assertEquals(AppCanvas.KEY_FLAG_UP, seen[2]);
        canvas.keyRepeated(-7);
        // A repeat leaves held exactly the keys still down, here the right soft key.
        assertEquals(AppCanvas.KEY_FLAG_SOFT_RIGHT, canvas.getHeldKeys());
        assertTrue(canvas.bindKey(Canvas.KEY_NUM5, AppCanvas.KEY_FLAG_SELECT));
        canvas.keyPressed(Canvas.KEY_NUM5);
        // Once 5 is bound to the select flag, pressing it adds select to the held keys.
        assertEquals(AppCanvas.KEY_FLAG_SOFT_RIGHT | AppCanvas.KEY_FLAG_SELECT, canvas.getHeldKeys());
        // Binding 5 again with 3 as the flag is refused.
        assertFalse(canvas.bindKey(Canvas.KEY_NUM5, 3));
    }

    @Test
    public void shotsOfTheStagesWeakElementDoDoubleDamage() throws Exception {
        newGame();
        game.pauseMenuAction(2);
        game.player.tag = PrincessGame.ELEMENT_RED;
        press(-5);
        // On stage 1 red and green shots both do 20 damage, since slot 1 holds a green shot from a
        // level-2 pair.
        assertEquals(20, game.playerShots[0].damage);
        game.player.tag = PrincessGame.ELEMENT_GREEN;
        game.weaponLevel = 2;
        press(-5);
        assertEquals(20, game.playerShots[1].damage);
        game.stage = 3;
        press(-5);
        // Once stage is 3, green shots do 40, so green is the element stage 3 takes double damage
        // from.
        assertEquals(40, game.playerShots[3].damage);
    }
}
