package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    // The MIDlet's canvas makes the GameScreen; the logo, the sound screen and the first
    // cartoon sequence lead to the main menu.
    @Test
    public void theMidletStartsTheGameAndReachesTheMainMenu() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(1, GameScreen.screenState);
    }
}
