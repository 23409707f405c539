package pandora;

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
        screen = Image.createImage(176, 208).getGraphics();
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

    /** Paints frames through the logo and splash until the title shows. */
    protected void toTitle() {
        for (int i = 0; i < 200 && game.state != PrincessGame.STATE_TITLE; i++) {
            frames(1);
        }
    }
}
