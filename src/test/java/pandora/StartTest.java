/*
 * Checks start-up on the headless phone: 31 frames of logo, 41 of splash, then the title, where
 * press(-6) opens the main menu.
 */
package pandora;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void loadsThroughLogoAndSplashToTitleAndOpensMainMenu() {
        assertEquals(PrincessGame.STATE_LOGO, game.state);
        frames(31);
        assertEquals(PrincessGame.STATE_SPLASH, game.state);
        frames(41);
        assertEquals(PrincessGame.STATE_TITLE, game.state);
        press(-6);
        assertEquals(PrincessGame.STATE_MAIN_MENU, game.state);
    }
}
