/*
 * Drives one running game through its screens with simulated key presses and checks the screen
 * state, cursor and other fields the game exposes after each step. The tests share that game and
 * run in name order. Tests a and b reach the main menu, and the middle tests open each main-menu
 * entry and the round's pause menu. Test i calls the canvas key handlers directly. Test z stops
 * the game loop, so its name keeps it last. The helpers move the cursor or screen to a known place
 * and assert that it got there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game a JVM: a and b take the start once; every later test begins and ends on the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    /**
     * Presses DOWN at most eight times, stopping once the cursor is on index. Eight presses cover
     * a full lap of the main menu (entries 0 to 7) and of the round's menu (0 to 6); both wrap, as
     * tests d and g show.
     */
    private static void toEntry(int index) throws InterruptedException {
        for (int i = 0; i < 8 && game.cursorIndex != index; i++) {
            press(DOWN);
        }
        // Fails here if the entry was never reached, rather than pressing on from the wrong entry.
        assertEquals(index, game.cursorIndex);
    }

    /**
     * Keeps running frames one at a time until the wall-clock time has passed, so the game
     * advances during the wait and measures it against its own clocks.
     */
    private static void waitMs(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frames(1);
        }
    }

    // Main menu -> new game -> tip -> pre-round help -> the round.
    private static void toRound() throws InterruptedException {
        toEntry(0);
        press(FIRE);
        // Waits up to 5000 ms for state 14, the pre-round help, while the tip screen loads the
        // level.
        assertTrue(waitFor(14, 5000));
        press(SOFT1);
        assertEquals(10, GameScreen.screenState);
    }

    /**
     * Presses SOFT2 while the round (state 10) still shows, at most twice. It then requires the
     * round's menu: state 1 with menuMode 1, where the main menu has menuMode 0 (test b).
     */
    private static void toRoundMenu() throws InterruptedException {
        for (int i = 0; i < 2 && GameScreen.screenState == 10; i++) {
            press(SOFT2);
        }
        assertEquals(1, GameScreen.screenState);
        assertEquals(1, game.menuMode);
    }

    @Test
    public void a_logoHoldsKeysFiveSecondsThenTheIntroEndsOnTheSoundScreen() throws Exception {
        start();
        // A key during the logo is not taken: the state is still 0 right after the press.
        press(FIRE);
        assertEquals(0, GameScreen.screenState);
        assertTrue(waitFor(4, 20000));
        // The sound screen comes no sooner than 5000 ms after the game's startTime.
        assertTrue(System.currentTimeMillis() - game.startTime >= 5000);
    }

    @Test
    public void b_cartoonPlaysEveryStepThroughToTheMainMenu() throws Exception {
        press(SOFT1);
        assertEquals(26, GameScreen.screenState);
        int seen = 0;
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.screenState == 26 && System.currentTimeMillis() < end) {
            // Each step sets its own bit, so 0xFF means steps 0 to 7 were each seen at least once;
            // step 3, for example, sets 0x08.
            seen |= 1 << game.sequenceStep;
            frames(1);
            // Steps 2 to 7 hold for seconds measured from stateStart: moved back to skip the wait.
            game.stateStart -= 150;
        }
        assertEquals(0xFF, seen);
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, game.menuMode);
        assertNull(game.introTitle);
    }

    @Test
    public void c_soundScreenSetsTheVolumeAndReturnsToTheMenu() throws Exception {
        toEntry(3);
        press(FIRE);
        assertEquals(4, GameScreen.screenState);
        // Four UP presses bring the volume to 0, and at 0 the music is off.
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        assertEquals(0, Dialog.volumeLevel);
        assertFalse(GameScreen.musicOn);
        // DOWN raises the level by 25 and turns the music back on; RIGHT raises it by another 25.
        press(DOWN);
        assertEquals(25, Dialog.volumeLevel);
        assertTrue(GameScreen.musicOn);
        press(RIGHT);
        assertEquals(50, Dialog.volumeLevel);
        press(SOFT2);
        assertEquals(1, GameScreen.screenState);
        // Back on the menu, the cursor is on entry 4 rather than the sound entry 3.
        assertEquals(4, game.cursorIndex);
    }

    @Test
    public void d_mainMenuCursorWrapsAndEntriesOpenTheirScreens() throws Exception {
        toEntry(0);
        // UP from entry 0 wraps to the last entry, 7, and DOWN from 7 wraps back to 0.
        press(UP);
        assertEquals(7, game.cursorIndex);
        press(DOWN);
        assertEquals(0, game.cursorIndex);
        // Continue: the day list.
        toEntry(1);
        press(FIRE);
        assertEquals(17, GameScreen.screenState);
        press(SOFT2);
        assertEquals(1, GameScreen.screenState);
        // The last day stays locked until the game is finished: a notice, answered back to the menu.
        toEntry(2);
        press(FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(989, game.dialogIcon);
        press(FIRE);
        assertEquals(1, GameScreen.screenState);
        // Exit asks first: the right soft key stays.
        toEntry(7);
        press(FIRE);
        assertEquals(13, GameScreen.screenState);
        press(SOFT2);
        assertEquals(1, GameScreen.screenState);
    }

    @Test
    public void e_helpAboutAndContactShowTheirTextsScrollAndGoBack() throws Exception {
        String[] texts = {game.helpText, game.titleText, game.contactText};
        // Indexed by mode: entries 4, 5 and 6 open states 5, 7 and 6, each with textMode equal to
        // mode and showing the matching text.
        int[] states = {5, 7, 6};
        for (int mode = 0; mode < 3; mode++) {
            toEntry(4 + mode);
            press(FIRE);
            assertEquals(states[mode], GameScreen.screenState);
            assertEquals(mode, game.textMode);
            assertSame(texts[mode], game.currentText);
            if (mode == 0) {
                // Whether the help overflows its panel depends on the machine's font (a CJK font
                // or placeholder marks); shown twice over, it is longer than the panel with any.
                game.currentText = game.helpText + game.helpText;
                frames(1);
            }
            // The game's own measure of the drawn text, against the bound down scrolls to.
            boolean longer = game.contentHeight > (ImageUtil.screenHeight + Resource.findSprite('>').getHeight()) / 2;
            assertEquals(mode == 0, longer);
            press(DOWN);
            press(DOWN);
            press(UP);
            // When the text can scroll, two DOWNs and one UP leave scrollX at -3; a text that fits
            // does not move.
            assertEquals(longer ? -3 : 0, game.scrollX);
            press(SOFT2);
            assertEquals(1, GameScreen.screenState);
        }
    }

    @Test
    public void f_hidingTheRoundPausesItAndAKeyResumesWithTheClockHeld() throws Exception {
        toRound();
        long clock = GameScreen.startClock;
        // The canvas loop is given no scene (GameDriver); hideNotify reads it as the host's loop set it.
        MainCanvas.currentScene = game;
        // hideNotify pauses the round into state 27, and the state stays there through the 300 ms
        // wait.
        MainCanvas.getInstance().hideNotify();
        MainCanvas.currentScene = null;
        assertEquals(27, GameScreen.screenState);
        waitMs(300);
        assertEquals(27, GameScreen.screenState);
        press(LEFT);
        assertEquals(10, GameScreen.screenState);
        // Resuming moves startClock forward by at least the time paused, so the paused time is not
        // counted against the day. pauseStart goes back to -1.
        assertTrue(GameScreen.startClock - clock >= 300);
        assertEquals(-1L, game.pauseStart);
    }

    @Test
    public void g_roundMenuBackAndResumeHoldTheDaysClock() throws Exception {
        toRoundMenu();
        press(UP);
        // The round's menu wraps too: UP from entry 0 goes to 6.
        assertEquals(6, game.cursorIndex);
        press(DOWN);
        assertEquals(0, game.cursorIndex);
        long clock = GameScreen.startClock;
        waitMs(300);
        press(SOFT2);
        assertEquals(10, GameScreen.screenState);
        // Leaving the menu with SOFT2 likewise moves startClock forward by the time spent in it.
        assertTrue(GameScreen.startClock - clock >= 300);
        toRoundMenu();
        clock = GameScreen.startClock;
        // Entry 5 resumes the round on FIRE, and the clock is held in the same way.
        toEntry(5);
        waitMs(300);
        press(FIRE);
        assertEquals(10, GameScreen.screenState);
        assertTrue(GameScreen.startClock - clock >= 300);
    }

    @Test
    public void h_roundMenuHelpAndSoundGoBackToTheRoundAndQuitEndsTheDay() throws Exception {
        toRoundMenu();
        toEntry(3);
        press(FIRE);
        assertEquals(5, GameScreen.screenState);
        // Help opened from the round returns to the round on SOFT2, not to the main menu.
        assertEquals(0, game.textMode);
        press(SOFT2);
        assertEquals(10, GameScreen.screenState);
        toRoundMenu();
        toEntry(4);
        press(FIRE);
        assertEquals(4, GameScreen.screenState);
        // On a sound screen opened from the round, SOFT1 goes back to the round.
        press(SOFT1);
        assertEquals(10, GameScreen.screenState);
        toRoundMenu();
        toEntry(6);
        press(FIRE);
        assertEquals(25, GameScreen.screenState);
        assertEquals(204, game.dialogIcon);
        press(FIRE);
        // Confirming the quit dialog ends the day: the main menu (menuMode 0) with no level
        // loaded.
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, game.menuMode);
        assertNull(game.level);
    }

    // The phone's keys set their bits: a direction after a number key the scene has not taken
    // yet, also with numberKeysAsActions off, and its release clears the held bit.
    @Test
    public void i_aDirectionKeyIsMappedAfterAnUntakenNumberKey() throws Exception {
        MainCanvas canvas = MainCanvas.getInstance();
        // The phone's key code for the game action DOWN, so the press goes through the canvas's
        // own mapping.
        int down = canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        Config.numberKeysAsActions = false;
        try {
            canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM1);
            canvas.keyPressed(down);
            // Both the pressed and the held bits carry 0x10 from key 1 and DOWN's bit together.
            assertEquals(0x10 | DOWN, MainCanvas.pressedKeys);
            assertEquals(0x10 | DOWN, MainCanvas.heldKeys);
            canvas.keyReleased(down);
            canvas.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM1);
            assertEquals(0, MainCanvas.heldKeys);
        } finally {
            // Sets the flag back to true and clears every key bit, so later presses start from no
            // keys.
            Config.numberKeysAsActions = true;
            MainCanvas.clearKeys();
        }
    }

    @Test
    public void z_exitScreenLeftSoftKeyStopsTheGameLoop() throws Exception {
        toEntry(7);
        press(FIRE);
        assertEquals(13, GameScreen.screenState);
        press(SOFT1);
        // running is private to MainCanvas and is read by reflection; SOFT1 on the exit screen
        // must have set it to false.
        java.lang.reflect.Field running = MainCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse(running.getBoolean(MainCanvas.getInstance()));
    }
}
