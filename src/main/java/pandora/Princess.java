package pandora;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 主程序类，Creates and manages the lifecycle of the MIDlet.
 */
public class Princess extends MIDlet {
    public PrincessGame game = null;
    static Princess instance;

    public Princess() {
        instance = this;
    }

    /**
     * Called when MIDlet is started.
     * Creates and shows the game canvas if nothing is displayed yet.
     */
    protected void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        // startApp runs again on every resume after pauseApp. These checks build and show the game
        // only on the first call, so a resume keeps the existing canvas and its state.
        if (game == null && current == null) {
            game = new PrincessGame(PrincessGame.SCREEN_WIDTH, PrincessGame.SCREEN_HEIGHT, 40);
            game.setMidlet(this);
            Display.getDisplay(instance).setCurrent(game);
            game.startGame();
        }
    }

    /**
     * Called when MIDlet is paused.
     */
    protected void pauseApp() {
        // pauseApp can arrive before startApp has created the game, hence the null check.
        if (game != null) {
            game.pauseGame();
        }
    }

    /**
     * Called to signal the MIDlet to terminate.
     */
    protected void destroyApp(boolean unconditional) {
        instance = null;
    }
}
