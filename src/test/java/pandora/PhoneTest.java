package pandora;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts pandora.Princess in MicroEmulator with no window, as the phone does, then stops the
 * frame thread so that each test paints its own frames onto an off-screen image.
 */
public abstract class PhoneTest {
    protected Princess midlet;
    protected PrincessGame game;
    protected Image image;
    protected Graphics screen;

    @Before
    public void startPhone() throws Exception {
        Princess.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pandora.Princess"});
        for (int i = 0; i < 500 && (Princess.instance == null || Princess.instance.game == null); i++) {
            Thread.sleep(10);
        }
        midlet = Princess.instance;
        game = midlet.game;
        Thread.sleep(100);
        game.stopThread();
        game.random = new Random(1);
        image = Image.createImage(176, 208);
        screen = image.getGraphics();
        settle();
    }

    @After
    public void stopPhone() {
        game.stopThread();
    }

    /** Waits for the loading thread to reach the state it loads for. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 500 && game.state == PrincessGame.STATE_LOADING; i++) {
            Thread.sleep(10);
        }
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.paint(screen);
        }
    }

    protected void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    protected int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Reads a private field of the game. */
    protected Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main menu's item, as the player picks it with the arrow keys and select. */
    protected void menu(int item) {
        press(-6);
        frames(16);
        game.menuIndex = item;
        press(-5);
    }

    protected void newGame() throws InterruptedException {
        toTitle();
        menu(0);
        settle();
    }

    /** Places a player shot that reaches (x, y) in the next frame. */
    protected Hitbox shot(int x, int y) {
        Hitbox shot = game.playerShots[game.playerShots.length - 1];
        shot.setSize(1, 3);
        shot.setCenterAndStats(x, y + 10, 0, 10);
        shot.rotation = 1;
        return shot;
    }

    /** Paints frames through the logo and splash until the title shows. */
    protected void toTitle() {
        for (int i = 0; i < 200 && game.state != PrincessGame.STATE_TITLE; i++) {
            frames(1);
        }
    }
}
